package com.obs.services.model;

/**
 * Stand-in (stubs/) for the OBS SDK's object metadata; only the content type is used.
 */
public class ObjectMetadata {

    private String contentType;

    public String getContentType() {
        return contentType;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }
}
