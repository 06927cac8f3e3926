package com.huawei.upload.common.obs.model;

import com.obs.services.model.CompleteMultipartUploadRequest;
import com.obs.services.model.PartEtag;

import java.util.List;

/**
 * Complete-multipart-upload request that also carries an access key id, expiry and signature, so the
 * call is authorized with those temporary values instead of the client's own credentials.
 */
public class ObsCompleteMultipartUploadRequest extends CompleteMultipartUploadRequest {

    /**
     * Set only by the constructor; no setters, and null is not checked.
     */
    private String aWSAccessKeyId;

    private String expires;

    private String signature;

    /**
     * VodObsClient sends these three as the AWSAccessKeyId, Expires and Signature query
     * parameters. The part ETags go out in the list's order.
     */
    public ObsCompleteMultipartUploadRequest(String bucketName, String objectKey, String uploadId, List<PartEtag> partEtags,
                                             String aWSAccessKeyId, String expires, String signature) {
        super(bucketName, objectKey, uploadId, partEtags);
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
