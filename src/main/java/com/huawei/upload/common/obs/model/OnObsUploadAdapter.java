/*
 * Implements every callback of the upload listener with an empty body, so a caller can subclass it
 * and override just the events it needs.
 */
package com.huawei.upload.common.obs.model;

import com.huawei.upload.vod.service.ObsService;
import com.obs.services.model.PartEtag;

public class OnObsUploadAdapter implements ObsService.OnPartEtagUploadedListener {
    @Override
    public void onInitMultiUploadPart(String uploadId) {

    }

    @Override
    public void onUploadEachPart(PartEtag partETag, String uploadId, int progress) {

    }

    @Override
    public void onCompleteMultiUpload(String uploadId) {

    }

    @Override
    public void onError(Throwable throwable) {

    }
}
