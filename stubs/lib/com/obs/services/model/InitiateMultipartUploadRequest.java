/*
 * Holds bucket and key; metadata stays null until set.
 */
package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's request to start a multipart upload.
 */
public class InitiateMultipartUploadRequest {

    private String bucketName;

    private String objectKey;

    private ObjectMetadata metadata;

    public InitiateMultipartUploadRequest(String bucketName, String objectKey) {
        this.bucketName = bucketName;
        this.objectKey = objectKey;
    }

    public String getBucketName() {
        return bucketName;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public ObjectMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(ObjectMetadata metadata) {
        this.metadata = metadata;
    }
}
