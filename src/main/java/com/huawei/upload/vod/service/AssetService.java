/*
 * Lazily created single service that asks VOD for temporary asset authority. It builds the query
 * map from the request, creates an unsigned call only so AuthService can compute authorization
 * from it, rebuilds the same call with the Authorization and date headers, and parses the reply
 * through requestToVod.
 */
package com.huawei.upload.vod.service;

import com.huawei.upload.common.auth.AuthService;
import com.huawei.upload.common.util.RetrofitUtil;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.model.AssetAuthorityReq;
import com.huawei.upload.vod.model.AssetAuthorityRsp;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class AssetService extends BaseService {
    private static AssetService instance = null;
    private static final int HTTPS_FAIL=400;

    private AssetService() {
    }

    public static AssetService getInstance() {
        if (null == instance) {
            instance = new AssetService();
        }
        return instance;
    }

    public AssetAuthorityRsp queryAssetAuthority(AssetAuthorityReq req, VodClient vodClient) {
        Call<ResponseBody> call = null;
        Map<String,String> queryMap = req.buildQueryMap();
        // buildQueryMap() turned an absent part number into 0; this puts the "not given" marker
        // back before the request goes to AuthService.
        if(req.getPartNumber()==0){
            req.setPartNumber(Integer.MIN_VALUE);
        }
        call = RetrofitUtil.getAssetApi(vodClient.getVodConfig().getRequestUrl(), vodClient.getClientConfig())
                .queryAssetTempAuthority(vodClient.getVodConfig().getProjectId(), null, null, queryMap);

        //基于首次构造的请求计算鉴权信息，再带上鉴权头重新构造请求
        AuthService.AuthorizationObj authorizationObj= AuthService.getAuthorization(vodClient, call, req);
        // The same queryMap is reused, so the call that is sent carries the parameters the
        // authorization was computed from.
        call = RetrofitUtil.getAssetApi(vodClient.getVodConfig().getRequestUrl(), vodClient.getClientConfig())
                .queryAssetTempAuthority(vodClient.getVodConfig().getProjectId(), authorizationObj.getAuthorization(),
                authorizationObj.getxSdkDate(), queryMap);

        return requestToVod(call, AssetAuthorityRsp.class);
    }


}
