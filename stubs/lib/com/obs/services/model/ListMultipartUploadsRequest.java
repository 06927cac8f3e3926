/*
 * Keeps its constructor values but, unlike the OBS SDK's class, offers no getters to read them.
 */
package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's request to list a bucket's unfinished multipart uploads.
 */
public class ListMultipartUploadsRequest {

    private String bucketName;

    private String prefix;

    private String delimiter;

    private Integer maxUploads;

    private String keyMarker;

    private String uploadIdMarker;

    public ListMultipartUploadsRequest(String bucketName) {
        this.bucketName = bucketName;
    }

    public ListMultipartUploadsRequest(String bucketName, Integer maxUploads) {
        this.bucketName = bucketName;
        this.maxUploads = maxUploads;
    }

    public ListMultipartUploadsRequest(String bucketName, String prefix, String delimiter, Integer maxUploads,
                                       String keyMarker, String uploadIdMarker) {
        this.bucketName = bucketName;
        this.prefix = prefix;
        this.delimiter = delimiter;
        this.maxUploads = maxUploads;
        this.keyMarker = keyMarker;
        this.uploadIdMarker = uploadIdMarker;
    }
}
