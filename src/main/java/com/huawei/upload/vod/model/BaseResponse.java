package com.huawei.upload.vod.model;

import com.google.gson.annotations.SerializedName;

/**
 * Common part of every VOD answer: status 0 for success and 1 for an error, the HTTP code, the error code and
 * message of an error body, and the X-Request-Id header.
 */
public class BaseResponse {

    /**
     * 0 on success, 1 on an error.
     */
    private int status;

    private int httpCode;

    /**
     * Gson fills these two from the error_code and error_msg keys of an error body.
     */
    @SerializedName("error_code")
    private String errorCode;

    @SerializedName("error_msg")
    private String errorMsg;

    /**
     * Has no serialized name, so Gson would read it only from a "xRequestId" key. The header value
     * is set through the setter.
     */
    private String xRequestId;

    /**
     * A no-argument constructor lets Gson create the object directly.
     */
    public BaseResponse() {
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public void setHttpCode(int httpCode) {
        this.httpCode = httpCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public String getxRequestId() {
        return xRequestId;
    }

    public void setxRequestId(String xRequestId) {
        this.xRequestId = xRequestId;
    }
}
