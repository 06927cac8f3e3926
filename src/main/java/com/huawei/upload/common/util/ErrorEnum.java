/*
 * Pairs each error code string with a default message; callers pass getCode() into exceptions
 * together with their own, more specific message text.
 */
package com.huawei.upload.common.util;

public enum ErrorEnum {

    PARAMETER_ILLEGAL("VOD.100011001", "Request parameters is invalid"),
    REQUEST_BODY_ILLEGAL("VOD.100011002", "Request  is invalid"),
    ENCRYPT_FAIL("VOD.100021003", "encrypt url failed"),
    SERVER_INTERNAL_ERROR("VOD.100021005", "Connect to VOD Fail,please check request url.");

    private String code;

    private String msg;

    /**
     * Common prefix shared by every code above.
     */
    public static final String VOD = "VOD.";

    ErrorEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
