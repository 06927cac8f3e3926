/*
 * Runs a Retrofit call synchronously and turns the result into a BaseResponse subtype. An error
 * body gives status 1 and a successful body gives status 0; both carry the HTTP code and the
 * X-request-id header. A body that is not JSON becomes a blank instance holding
 * REQUEST_BODY_ILLEGAL and the raw text. An I/O failure becomes a VodException.
 */
package com.huawei.upload.vod.service;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.util.ErrorEnum;
import com.huawei.upload.vod.model.BaseResponse;

import java.io.IOException;

import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;
import retrofit2.Response;

public class BaseService {
    Gson gson = new Gson();

    //将服务端响应的body和header做合并返回
    public <T extends BaseResponse> T requestToVod(Call<ResponseBody> call, Class<T> tClass) {
        T rsp = null;
        String bodyStr = null;
        Response<ResponseBody> response;
        try {
            // execute() blocks the calling thread until the reply arrives.
            response = call.execute();
            // Retrofit sets errorBody only for non-2xx replies, so this branch handles failures.
            if (response.errorBody() != null) {
                try {
                    bodyStr = response.errorBody().string();
                    // An error body that is not JSON still gives a response carrying the raw text
                    // as the message; an empty one gives an empty response.
                    rsp = gson.fromJson(StringUtils.isBlank(bodyStr) ? "{}" : bodyStr, tClass);
                } catch (JsonSyntaxException ex) {
                    try {
                        // newInstance needs an accessible no-argument constructor; if it fails,
                        // the method returns null.
                        rsp = tClass.newInstance();
                        rsp.setErrorCode(ErrorEnum.REQUEST_BODY_ILLEGAL.getCode());
                        rsp.setErrorMsg(bodyStr);
                    } catch (Exception e) {
                        return null;
                    }
                }
                if (rsp != null) {
                    rsp.setStatus(1);
                    rsp.setHttpCode(response.code());
                    // A message parsed from the JSON is kept; otherwise the raw error text is
                    // used.
                    if (StringUtils.isEmpty(rsp.getErrorMsg())) {
                        rsp.setErrorMsg(bodyStr);
                    }
                }
            } else {
                try {
                    // A reply with no body makes string() throw NullPointerException, which is
                    // caught below and yields a blank instance.
                    bodyStr = response.body().string();
                    //对字符串做转义替换
                    bodyStr = bodyStr.replaceAll("&amp;", "&").replaceAll("&quot;", "\"")
                            .replaceAll("&#39;", "'").replaceAll("&lt;", "<")
                            .replaceAll("&gt;", ">");
                } catch (NullPointerException ex) {
                    try {
                        rsp = tClass.newInstance();
                    } catch (Exception e) {
                        return null;
                    }
                }
                // An empty body skips parsing and keeps rsp as it is.
                if (!StringUtils.isEmpty(bodyStr)) {
                    try {
                        rsp = gson.fromJson(bodyStr, tClass);
                    } catch (JsonSyntaxException ex) {
                        try {
                            rsp = tClass.newInstance();
                            rsp.setStatus(0);
                            rsp.setHttpCode(response.code());
                            rsp.setErrorCode(ErrorEnum.REQUEST_BODY_ILLEGAL.getCode());
                            rsp.setErrorMsg(bodyStr);
                        } catch (Exception e) {
                            return null;
                        }
                    }
                }
                if (rsp != null) {
                    rsp.setStatus(0);
                    rsp.setHttpCode(response.code());
                }
            }
            if (rsp != null) {
                // OkHttp looks up headers case-insensitively, so "X-Request-Id" also matches.
                rsp.setxRequestId(response.headers().get("X-request-id"));
            }
            return rsp;
        } catch (IOException ex) {
            // The I/O message is appended, for example "...: timeout".
            throw new VodException(ErrorEnum.SERVER_INTERNAL_ERROR.getCode(), ErrorEnum.SERVER_INTERNAL_ERROR.getMsg() + " : " + ex.getMessage());
        }
    }

    public Gson getGson() {
        return this.gson;
    }
}
