package com.huawei.upload.common.exception;

/**
 * Thrown when a request to VOD or OBS cannot be made or is refused; errorCode is one of ErrorEnum's codes or the
 * code that the server answered.
 */
public class VodException extends RuntimeException {

    private String errorCode;

    public VodException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
    }

    /**
     * With this constructor getErrorCode() returns null, so callers reading the code must allow
     * for that.
     */
    public VodException(String errorMsg) {
        super(errorMsg);
    }

    public String getErrorCode() {
        return errorCode;
    }
}
