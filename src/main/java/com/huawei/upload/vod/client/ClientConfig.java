/*
 * Holds the HTTP proxy host, port and optional basic credentials that RetrofitUtil reads through
 * the getters when it builds the VOD client; validate checks only the host and the port.
 */
package com.huawei.upload.vod.client;

import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.util.ErrorEnum;

import org.apache.commons.lang3.StringUtils;

/**
 * HTTP proxy that carries the calls to VOD and OBS; user name and password are optional.
 */
public class ClientConfig {

    private String proxyHost;

    private int proxyPort;

    private String proxyUserName;

    private String proxyPassword;

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(String proxyUserName) {
        this.proxyUserName = proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(String proxyPassword) {
        this.proxyPassword = proxyPassword;
    }

    /**
     * Throws ValidatorException at the first failed check; the user name and password are not
     * checked.
     */
    public void validate() {
        if (StringUtils.isEmpty(proxyHost)) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Please configure the proxy host");
        }
        // The range is inclusive, so 8080 and 65535 pass while the default 0 fails; setProxyPort
        // must be called before validate can succeed.
        if (proxyPort < 1 || proxyPort > 65535) {
            throw new ValidatorException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Proxy port must be between 1 and 65535");
        }
    }
}
