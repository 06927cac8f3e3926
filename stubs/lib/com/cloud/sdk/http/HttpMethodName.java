package com.cloud.sdk.http;

/**
 * Stand-in (stubs/) for the cloud SDK's HTTP method names.
 */
public enum HttpMethodName {
    GET, POST, PUT, DELETE, HEAD, PATCH
}
