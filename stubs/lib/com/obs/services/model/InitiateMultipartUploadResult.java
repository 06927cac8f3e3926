package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's answer to starting a multipart upload.
 */
public class InitiateMultipartUploadResult {

    private String uploadId;

    public InitiateMultipartUploadResult(String uploadId) {
        this.uploadId = uploadId;
    }

    public String getUploadId() {
        return uploadId;
    }
}
