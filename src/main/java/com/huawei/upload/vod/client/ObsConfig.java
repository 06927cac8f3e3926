/*
 * Holds the OBS endpoint and the multipart settings, part size and concurrency; each setter raises
 * values below its floor up to that floor.
 */
package com.huawei.upload.vod.client;

import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.util.ErrorEnum;

import org.apache.commons.lang3.StringUtils;

public class ObsConfig {

    private String endPoint;

    private int partSize = 5;

    /**
     * upload thread count
     */
    private int concurrencyLevel = 0;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public String getRequestUrl() {
        if (!endPoint.startsWith("http")) {
            return "https://" + endPoint;
        } else {
            return endPoint;
        }
    }

    public void obsValidate() {
        if (StringUtils.isEmpty(endPoint)) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure the endPoint of OBS");
        }
    }

    public int getPartSize() {
        return partSize;
    }

    /**
     * Values below 5 are raised to 5; for example setPartSize(2) stores 5, the same as the
     * default.
     */
    public void setPartSize(int partSize) {
        if (partSize < 5)
            partSize = 5;
        this.partSize = partSize;
    }

    public int getConcurrencyLevel() {
        return concurrencyLevel;
    }

    /**
     * Negative values are stored as 0, which is also the default.
     */
    public void setConcurrencyLevel(int concurrencyLevel) {
        if (concurrencyLevel < 0)
            concurrencyLevel = 0;
        this.concurrencyLevel = concurrencyLevel;
    }
}
