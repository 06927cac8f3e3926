/*
 * Holds everything needed to sign one VOD API call with an access key and secret key: the target
 * URL, the HTTP method, an optional body, the keys and the query parameters. A caller fills it
 * through the setters, calls validate to reject a missing URL, method, ak or sk, then calls
 * setContent to turn the body into the stream held by the parent DefaultRequest. The filled
 * request is then handed to a signer.
 */
package com.huawei.upload.common.auth;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.http.HttpMethodName;
import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.util.ErrorEnum;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.IdentityHashMap;
import java.util.Map;

public class AuthAkSkRequest<T> extends DefaultRequest<T> {

    public static final String serviceName = "vod";


    private String requestUrl;
    private String requestBody;

    /**
     * Kept here rather than in the parent, and returned by the overriding getHttpMethod below.
     */
    private HttpMethodName httpMethod;
    private Map<String, String> headers;

    private String ak;

    /**
     * Throws VodException with the PARAMETER_ILLEGAL code plus the name of the first missing
     * field; checks run in the order url, method, ak, sk, so only one is reported. Body and
     * headers may stay null.
     */
    public void validate() throws VodException {
        if (requestUrl == null) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),
                    ErrorEnum.PARAMETER_ILLEGAL.getMsg() + "requestUrl is null");
        }
        if (httpMethod == null) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),
                    ErrorEnum.PARAMETER_ILLEGAL.getMsg() + "http Method is null");
        }
        if (ak == null) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),
                    ErrorEnum.PARAMETER_ILLEGAL.getMsg() + "ak is null");
        }
        if (sk == null) {
            throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(),
                    ErrorEnum.PARAMETER_ILLEGAL.getMsg() + "sk is null");
        }
    }

    public String getRequestUrl() {
        return requestUrl;
    }

    public void setRequestUrl(String requestUrl) {
        this.requestUrl = requestUrl;
    }

    public String getRequestBody() {
        return requestBody;
    }

    public void setRequestBody(String requestBody) {
        this.requestBody = requestBody;
    }

    /**
     * Content is set only for PUT or POST with a non-null body, using the method the parent's
     * getHttpMethod reports; every other case passes null, replacing any earlier content. getBytes
     * uses the platform default charset.
     */
    public void setContent() {
        InputStream content = null;
        if ((super.getHttpMethod() == HttpMethodName.PUT || super.getHttpMethod() == HttpMethodName.POST)
                && requestBody != null) {
            content = new ByteArrayInputStream(requestBody.getBytes());
        }
        super.setContent(content);

    }

    @Override
    public HttpMethodName getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(HttpMethodName httpMethod) {
        this.httpMethod = httpMethod;
    }

    public Map<String, String> getRequestHeaders() {
        return headers;
    }

    public void setRequestHeaders(Map<String, String> requestHeaders) {
        this.headers = requestHeaders;
    }

    public String getAk() {
        return ak;
    }

    public void setAk(String ak) {
        this.ak = ak;
    }

    public String getSk() {
        return sk;
    }

    public void setSk(String sk) {
        this.sk = sk;
    }

    private String sk;

    /**
     * IdentityHashMap compares keys by reference, so two parameters with the same name, parsed as
     * separate String objects, are both kept: a=1&a=2 gives two entries.
     */
    private Map<String, String> parameters = new IdentityHashMap<>();

    public Map<String, String> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, String> parameters) {
        this.parameters = parameters;
    }
}
