package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's part as listed by ListParts.
 */
public class Multipart {

    private Integer partNumber;

    private String etag;

    public Multipart(Integer partNumber, String etag) {
        this.partNumber = partNumber;
        this.etag = etag;
    }

    public Integer getPartNumber() {
        return partNumber;
    }

    public String getEtag() {
        return etag;
    }
}
