package com.huawei.upload.common.obs.model;

import com.obs.services.model.UploadPartRequest;

/**
 * Upload-part request that also carries an access key id, expiry and signature, so the
 * call is authorized with those temporary values instead of the client's own credentials.
 */
public class ObsUploadPartRequest extends UploadPartRequest {

    /**
     * Set only by the constructor; stored as given, without checks.
     */
    private String aWSAccessKeyId;

    private String expires;

    private String signature;

    /**
     * File, offset, part size, part number and upload id come through the inherited setters.
     * VodObsClient reads all of them.
     */
    public ObsUploadPartRequest(String bucketName, String objectKey, String aWSAccessKeyId, String expires, String signature) {
        super(bucketName, objectKey);
        this.aWSAccessKeyId = aWSAccessKeyId;
        this.expires = expires;
        this.signature = signature;
    }

    public String getaWSAccessKeyId() {
        return aWSAccessKeyId;
    }

    public String getExpires() {
        return expires;
    }

    public String getSignature() {
        return signature;
    }
}
