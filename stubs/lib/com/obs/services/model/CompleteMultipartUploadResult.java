package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's answer to completing a multipart upload.
 */
public class CompleteMultipartUploadResult {

    private String objectKey;

    private String etag;

    public CompleteMultipartUploadResult(String objectKey, String etag) {
        this.objectKey = objectKey;
        this.etag = etag;
    }

    public String getObjectKey() {
        return objectKey;
    }

    public String getEtag() {
        return etag;
    }
}
