package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's answer to uploading one part.
 */
public class UploadPartResult {

    private int partNumber;

    private String etag;

    public UploadPartResult(int partNumber, String etag) {
        this.partNumber = partNumber;
        this.etag = etag;
    }

    public int getPartNumber() {
        return partNumber;
    }

    public String getEtag() {
        return etag;
    }
}
