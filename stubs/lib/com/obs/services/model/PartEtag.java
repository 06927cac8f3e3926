package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's part number and ETag of an uploaded part.
 */
public class PartEtag {

    private String etag;

    private Integer partNumber;

    public PartEtag(String etag, Integer partNumber) {
        this.etag = etag;
        this.partNumber = partNumber;
    }

    public String getEtag() {
        return etag;
    }

    public Integer getPartNumber() {
        return partNumber;
    }
}
