package com.huawei.upload.vod.api;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

/**
 * {@link AssetApi} Interface of asset upload.
 */
public interface AssetApi {

    /**
     * Request to get upload asset's temporary token
     */
    @GET("/v1.0/{project_id}/asset/authority")
    Call<ResponseBody> queryAssetTempAuthority(@Path("project_id") String projectId,
                                               @Header("Authorization") String authorization,
                                               @Header("X-sdk-date") String date,
                                               @QueryMap Map<String, String> mapQuery);

}
