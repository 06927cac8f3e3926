package com.huawei.upload.common.exception;

import com.huawei.upload.common.util.ErrorEnum;

/**
 * Thrown when a setting or request parameter is refused before any request is made.
 */
public class ValidatorException extends VodException {

    public ValidatorException(String errorCode, String errorMsg) {
        super(errorCode, errorMsg);
    }

    /**
     * Never returns; every call throws with the PARAMETER_ILLEGAL code.
     */
    public static void throwsException(String errorMsg) {
        throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), errorMsg);
    }
}
