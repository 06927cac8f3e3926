/*
 * Only stores what it is given: timeouts start at 0 rather than the OBS SDK's non-zero defaults,
 * and setHttpsOnly keeps a value that nothing here reads.
 */
package com.obs.services;

/**
 * Stand-in (stubs/) for the OBS SDK's client settings: endpoint, timeouts in milliseconds and an HTTP proxy.
 */
public class ObsConfiguration {

    private String endPoint;

    private int socketTimeout;

    private int connectionTimeout;

    private boolean httpsOnly;

    private String proxyHost;

    private int proxyPort;

    private String proxyUserName;

    private String proxyPassword;

    public String getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(String endPoint) {
        this.endPoint = endPoint;
    }

    public int getSocketTimeout() {
        return socketTimeout;
    }

    public void setSocketTimeout(int socketTimeout) {
        this.socketTimeout = socketTimeout;
    }

    public int getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(int connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setHttpsOnly(boolean httpsOnly) {
        this.httpsOnly = httpsOnly;
    }

    /**
     * The domain is for NTLM proxies, which this stand-in does not serve.
     */
    public void setHttpProxy(String proxyAddr, int proxyPort, String userName, String password, String domain) {
        this.proxyHost = proxyAddr;
        this.proxyPort = proxyPort;
        this.proxyUserName = userName;
        this.proxyPassword = password;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }
}
