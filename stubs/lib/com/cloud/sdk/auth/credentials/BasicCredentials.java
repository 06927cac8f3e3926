package com.cloud.sdk.auth.credentials;

/**
 * Stand-in (stubs/) for the cloud SDK's access key / secret key pair.
 */
public class BasicCredentials {

    private final String accessKeyId;

    private final String secretKey;

    public BasicCredentials(String accessKeyId, String secretKey) {
        this.accessKeyId = accessKeyId;
        this.secretKey = secretKey;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
