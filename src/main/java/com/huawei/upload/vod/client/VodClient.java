/*
 * Entry point that bundles the VOD, client and OBS configurations and hands itself to the asset
 * and OBS service singletons, which carry out the requests. Each constructor stores the configs
 * first and then validates them, so a misconfigured client throws instead of being returned. The
 * upload methods cover a one-call multipart upload and variants that report to a listener or take
 * prior part ETags and an upload ID. They also cover the separate list, upload-part and complete
 * steps.
 */
package com.huawei.upload.vod.client;

import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.common.util.ErrorEnum;
import com.huawei.upload.vod.model.AssetAuthorityReq;
import com.huawei.upload.vod.model.AssetAuthorityRsp;
import com.huawei.upload.vod.service.AssetService;
import com.huawei.upload.vod.service.ObsService;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.ListPartsResult;
import com.obs.services.model.PartEtag;
import com.obs.services.model.UploadPartResult;

import java.util.List;

/**
 * Vod Client
 */
public class VodClient {

    private VodConfig vodConfig;

    private ClientConfig clientConfig;

    private ObsConfig obsConfig;

    /**
     * Leaves the client configuration null.
     */
    public VodClient(VodConfig vodConfig, ObsConfig obsConfig) {
        this.vodConfig = vodConfig;
        this.obsConfig = obsConfig;
        // The null check on vodConfig runs before vodConfig.validate(), so a missing config raises
        // a VodException with a clear message instead of a NullPointerException.
        validate();
        vodConfig.validate();
        obsConfig.obsValidate();
    }

    public VodClient(VodConfig vodConfig, ClientConfig clientConfig, ObsConfig obsConfig) {
        this.vodConfig = vodConfig;
        this.clientConfig = clientConfig;
        this.obsConfig = obsConfig;
        validate();
        vodConfig.validate();
        clientConfig.validate();
        obsConfig.obsValidate();
    }

    public VodConfig getVodConfig() {
        return vodConfig;
    }

    /**
     * The checks run after the field is assigned, so a config that fails them is still set on the
     * client when the call throws.
     */
    public void setVodConfig(VodConfig vodConfig) {
        this.vodConfig = vodConfig;
        validate();
        vodConfig.validate();
    }

    public void validate() throws VodException {
        if (null == vodConfig) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure VodConfig");
        }
    }

    public ClientConfig getClientConfig() {
        return clientConfig;
    }

    public void setClientConfig(ClientConfig clientConfig) {
        this.clientConfig = clientConfig;
        clientConfig.validate();
    }

    public ObsConfig getObsConfig() {
        return obsConfig;
    }

    /**
     * Unlike the other setters, this one runs no validation.
     */
    public void setObsConfig(ObsConfig obsConfig) {
        this.obsConfig = obsConfig;
    }

    public AssetAuthorityRsp queryAssetAuthority(AssetAuthorityReq request) {
        return AssetService.getInstance().queryAssetAuthority(request, this);
    }

    public CompleteMultipartUploadResult multipartUploadFile(FileMeta fileMeta) {
        return ObsService.getInstance().multipartUpload(fileMeta, this);
    }

    /**
     * Passes the listener, the given part ETags and the upload ID through unchanged to the OBS
     * service.
     */
    public CompleteMultipartUploadResult multipartUploadFile(FileMeta fileMeta, final ObsService.OnPartEtagUploadedListener listener, final List<PartEtag> partEtags, final String uploadId) {
        return ObsService.getInstance().multipartUpload(fileMeta, this, listener, partEtags, uploadId);
    }

    public CompleteMultipartUploadResult multipartUploadFile(FileMeta fileMeta, final ObsService.OnPartEtagUploadedListener listener) {
        return ObsService.getInstance().multipartUpload(fileMeta, this, listener);
    }

    /**
     * These step methods pass this client so the service can read its configs, and they let any
     * exception from the service through.
     */
    public ListPartsResult listParts(FileMeta fileMeta) throws Exception {
        return ObsService.getInstance().listParts(fileMeta,this);
    }

    public UploadPartResult uploadPart(FileMeta fileMeta) throws Exception {
        return ObsService.getInstance().uploadPart(fileMeta,this);
    }

    public CompleteMultipartUploadResult completeMultipartUpload(final FileMeta fileMeta, final List<PartEtag> copyPartEtags) throws Exception {
        return ObsService.getInstance().completeMultipartUpload(fileMeta,this,copyPartEtags);
    }
}
