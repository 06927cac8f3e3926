package com.cloud.sdk;

import com.cloud.sdk.http.HttpMethodName;

import java.io.InputStream;
import java.net.URI;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in (stubs/) for the cloud SDK's request to be signed: endpoint, method, query parameters, headers and
 * body, with the members that this project calls.
 */
public class DefaultRequest<T> {

    private URI endpoint;

    /**
     * Never set here, unlike the SDK's class, which has setHttpMethod.
     */
    private HttpMethodName httpMethod;

    private Map<String, String> parameters = new HashMap<>();

    private Map<String, String> headers = new LinkedHashMap<>();

    private InputStream content;

    public URI getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(URI endpoint) {
        this.endpoint = endpoint;
    }

    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    public InputStream getContent() {
        return content;
    }

    public void setContent(InputStream content) {
        this.content = content;
    }
}
