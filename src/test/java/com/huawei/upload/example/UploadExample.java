package com.huawei.upload.example;

import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.common.obs.model.OnObsUploadAdapter;
import com.huawei.upload.vod.client.ObsConfig;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.client.VodConfig;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.PartEtag;

import java.io.File;

/**
 * Uploads a file in 5 MB parts: arguments are the VOD and OBS address (the stand-in's, such as
 * http://127.0.0.1:8090), the file, and optionally AK and SK (the stand-in's defaults otherwise).
 * The object goes to bucket "bucket" under the file's name.
 */
public class UploadExample {

    public static void main(String[] args) {
        VodConfig vodConfig = new VodConfig();
        // These defaults match those of StandInServer.main.
        vodConfig.setAk(args.length > 2 ? args[2] : "standin-ak");
        vodConfig.setSk(args.length > 3 ? args[3] : "standin-sk");
        vodConfig.setProjectId("project");
        // args[0] and args[1] are required; without them the array index fails.
        vodConfig.setEndPoint(args[0]);
        ObsConfig obsConfig = new ObsConfig();
        obsConfig.setEndPoint(args[0]);
        VodClient vodClient = new VodClient(vodConfig, obsConfig);

        File file = new File(args[1]);
        // No content type is given. The object key is the file name.
        FileMeta meta = new FileMeta(file.getPath(), "bucket", file.getName());
        CompleteMultipartUploadResult result = vodClient.multipartUploadFile(meta, new OnObsUploadAdapter() {
            @Override
            public void onUploadEachPart(PartEtag partETag, String uploadId, int progress) {
                System.out.println("part " + partETag.getPartNumber() + " uploaded, " + progress + "%");
            }

            @Override
            public void onError(Throwable throwable) {
                System.out.println("upload failed: " + throwable);
            }
        }, null, null);
        // On failure the result is null and onError has already reported why.
        if (result != null) {
            System.out.println("uploaded " + result.getObjectKey() + ", ETag " + result.getEtag());
        }
    }
}
