/*
 * Carries bucket, key, upload id and the part list exactly as passed.
 */
package com.obs.services.model;

import java.util.List;

/**
 * Stand-in (stubs/) for the OBS SDK's request to join the uploaded parts into the object.
 */
public class CompleteMultipartUploadRequest {

    private String bucketName;

    private String objectKey;

    private String uploadId;

    private List<PartEtag> partEtag;

    public CompleteMultipartUploadRequest(String bucketName, String objectKey, String uploadId, List<PartEtag> partEtag) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
        this.uploadId = uploadId;
        this.partEtag = partEtag;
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

    public List<PartEtag> getPartEtag() {
        return partEtag;
    }
}
