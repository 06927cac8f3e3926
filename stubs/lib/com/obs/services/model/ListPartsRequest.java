package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's request to list the parts of a multipart upload.
 */
public class ListPartsRequest {

    private String bucketName;

    private String objectKey;

    private String uploadId;

    public ListPartsRequest(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getUploadId() {
        return uploadId;
    }

    public void setUploadId(String uploadId) {
        this.uploadId = uploadId;
    }
}
