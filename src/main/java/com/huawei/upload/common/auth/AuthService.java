/*
 * Produces the signature headers for a VOD HTTP call. getAuthorization takes a Retrofit call and
 * its request object, and copies the keys from the client's config, the HTTP method, the URL and,
 * for PUT or POST, a JSON body into an AuthAkSkRequest. createAkSkAuthHeaders then validates that
 * request, splits the URL's query string into decoded parameters, sets the body stream and signs
 * with McsSigner, returning the request's headers. The Authorization and X-Sdk-Date values are
 * lifted out of those headers, together with the config's token, into an AuthorizationObj.
 */
package com.huawei.upload.common.auth;

import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.Signer;
import com.cloud.sdk.http.HttpMethodName;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.model.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.IdentityHashMap;
import java.util.Map;

import okhttp3.Request;
import okhttp3.ResponseBody;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Call;

public class AuthService {

    public static final String Authorization = "Authorization";

    public static final String XSdkDate = "X-Sdk-Date";

    /**
     * Created on the first call to getInstance and reused afterwards.
     */
    private static AuthService instance = null;

    /**
     * HTML escaping is off, so characters such as <, > and & in request bodies are written
     * literally rather than as unicode escapes.
     */
    private static Gson gson = new GsonBuilder().disableHtmlEscaping().create();


    private AuthService() {

    }

    public static AuthService getInstance() {
        if (null == instance) {
            instance = new AuthService();
        }
        return instance;
    }



    /**
     * Returns null for a null request. validate runs first, so a missing url, method, ak or sk
     * throws VodException before any signing. Any exception from URL parsing or query splitting is
     * printed and signing continues with whatever endpoint and parameters were set before it.
     */
    public <T> Map<String, String> createAkSkAuthHeaders(AuthAkSkRequest<T> authAkSkRequest) {
        if (authAkSkRequest != null) {
            authAkSkRequest.validate();
            try
            {
                URL url = new URL(authAkSkRequest.getRequestUrl());
                authAkSkRequest.setEndpoint(url.toURI());

                String urlString = url.toString();

                String parameters = null;
                if (urlString.contains("?"))
                {
                    parameters = urlString.substring(urlString.indexOf("?") + 1);
                    Map<String,String> parametersmap = new IdentityHashMap<>();
                    if (null != parameters && !"".equals(parameters))
                    {
                        String parameterarray[] = parameters.split("&");
                        for(String p : parameterarray) {
                            String key = p.split("=")[0];
                            // Limit 2 keeps later '=' signs in the value: k=a=b gives key k and
                            // value a=b. A pair with no '=' has no index 1 and throws, landing in
                            // the catch below, so the parameter map is not set.
                            String value = p.split("=", 2)[1];
                            // Only values are decoded: ?a=1&b=x%20y yields a mapped to 1 and b
                            // mapped to "x y", while keys stay as written.
                            parametersmap.put(key,urlDecode(value));
                        }
                        authAkSkRequest.setParameters(parametersmap);
                    }
                }
            } catch(Exception e) {
                e.printStackTrace();
            }

            // Placed before sign so the body stream is already set on the request when it is
            // signed.
            authAkSkRequest.setContent();

            Signer signer = new McsSigner();
            signer.sign(authAkSkRequest, new BasicCredentials(authAkSkRequest.getAk(),authAkSkRequest.getSk()));
            // The map returned is the request's own header map as left by sign.
            return authAkSkRequest.getHeaders();
        }
        return null;
    }

    /**
     * Null or empty input is returned unchanged. UTF-8 is always present in the JDK, so falling
     * back to the raw input is not expected to happen.
     */
    public static String urlDecode(String input) {
        if(!StringUtils.isEmpty(input)) {
            try {
                return URLDecoder.decode(input, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                return input;
            }
        }
        return input;
    }

    /**
     * Only BaseRequest instances are validated; other request objects pass through unchecked. A
     * non-null req is serialized to JSON only for PUT or POST, so GET and DELETE calls are signed
     * with no body.
     */
    public static AuthorizationObj getAuthorization(VodClient vodClient, Call<ResponseBody> call, Object req) {
        if (req != null && req instanceof BaseRequest) {
            ((BaseRequest) req).validate();
        }

        Request request = call.request();
        AuthService authService = getInstance();
        AuthAkSkRequest authAkSkRequest = new AuthAkSkRequest<>();
        authAkSkRequest.setAk(vodClient.getVodConfig().getAk());
        authAkSkRequest.setSk(vodClient.getVodConfig().getSk());
        authAkSkRequest.setHttpMethod(getHttpMethodName(request.method()));
        if (null != req && ("PUT".equals(request.method()) || "POST".equals(request.method()))) {
            authAkSkRequest.setRequestBody(gson.toJson(req));
        }
        authAkSkRequest.setRequestUrl(request.url().toString());

        Map<String, String> authHeaders = authService.createAkSkAuthHeaders(authAkSkRequest);
        AuthorizationObj authorizationObj = new AuthorizationObj();
        authorizationObj.setAuthorization(authHeaders.get(Authorization));
        authorizationObj.setxSdkDate(authHeaders.get(XSdkDate));
        // The token is copied straight from config after signing and takes no part in the
        // signature.
        authorizationObj.setToken(vodClient.getVodConfig().getToken());

        return authorizationObj;
    }

    public static class AuthorizationObj {
        private String authorization;

        private String xSdkDate;

        private String token;

        public String getAuthorization() {
            return authorization;
        }

        public void setAuthorization(String authorization) {
            this.authorization = authorization;
        }

        public String getxSdkDate() {
            return xSdkDate;
        }

        public void setxSdkDate(String xSdkDate) {
            this.xSdkDate = xSdkDate;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }

    /**
     * Maps a method string, matched case-sensitively, to the SDK enum. Anything else, such as
     * OPTIONS, returns null, which makes validate throw; a null string makes the switch throw
     * NullPointerException.
     */
    public static HttpMethodName getHttpMethodName (String method) {
        switch (method) {
            case "GET":
                return HttpMethodName.GET;
            case "POST":
                return HttpMethodName.POST;
            case "DELETE":
                return HttpMethodName.DELETE;
            case "PUT":
                return HttpMethodName.PUT;
            case "HEAD":
                return HttpMethodName.HEAD;
            case "PATCH":
                return HttpMethodName.PATCH;
            default: {
                return null;
            }
        }
    }
}
