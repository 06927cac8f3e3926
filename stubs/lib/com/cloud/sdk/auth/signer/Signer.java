package com.cloud.sdk.auth.signer;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.auth.credentials.BasicCredentials;

/**
 * Stand-in (stubs/) for the cloud SDK's signer: adds the signature headers to the request.
 */
public interface Signer {

    void sign(DefaultRequest<?> request, BasicCredentials credentials);
}
