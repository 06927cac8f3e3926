/*
 * Extends the OBS SDK request for listing a bucket's in-progress multipart uploads with three
 * extra strings: aWSAccessKeyId, an expiry and a signature. Each constructor hands the bucket and
 * listing options to the superclass and then stores those three values. The getters and setters
 * expose them to whatever code builds the request.
 */
package com.huawei.upload.common.obs.model;

import com.obs.services.model.ListMultipartUploadsRequest;

public class ObsListMultipartUploadsRequest extends ListMultipartUploadsRequest {

    private String aWSAccessKeyId;

    private String expires;

    private String signature;

    public ObsListMultipartUploadsRequest(String bucketName, String aWSAccessKeyId, String expires, String signature) {
        super(bucketName);
        this.aWSAccessKeyId = aWSAccessKeyId;
        this.expires = expires;
        this.signature = signature;
    }

    /**
     * Adds a limit on how many uploads one listing returns.
     */
    public ObsListMultipartUploadsRequest(String bucketName, Integer maxUploads,String aWSAccessKeyId, String expires, String signature) {
        super(bucketName, maxUploads);
        this.aWSAccessKeyId = aWSAccessKeyId;
        this.expires = expires;
        this.signature = signature;
    }

    /**
     * Takes the full set of listing options, including the key and upload ID markers that continue
     * a listing from a given point.
     */
    public ObsListMultipartUploadsRequest(String bucketName, String prefix, String delimiter, Integer maxUploads,
                                          String keyMarker, String uploadIdMarker,String aWSAccessKeyId, String expires, String signature) {
        super(bucketName, prefix, delimiter, maxUploads, keyMarker, uploadIdMarker);
        this.aWSAccessKeyId = aWSAccessKeyId;
        this.expires = expires;
        this.signature = signature;
    }

    public String getaWSAccessKeyId() {
        return aWSAccessKeyId;
    }

    public void setaWSAccessKeyId(String aWSAccessKeyId) {
        this.aWSAccessKeyId = aWSAccessKeyId;
    }

    public String getExpires() {
        return expires;
    }

    public void setExpires(String expires) {
        this.expires = expires;
    }

    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
