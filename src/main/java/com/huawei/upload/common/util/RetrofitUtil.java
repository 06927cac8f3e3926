package com.huawei.upload.common.util;

import com.huawei.upload.vod.api.AssetApi;
import com.huawei.upload.vod.client.ClientConfig;

import java.net.InetSocketAddress;
import java.net.Proxy;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.apache.commons.lang3.StringUtils;

import retrofit2.Retrofit;

/**
 * Static helpers only; the private constructor prevents instances.
 */
public class RetrofitUtil {

    private RetrofitUtil() {
    }

    /**
     * AssetApi on baseUrl; with a clientConfig its HTTP proxy carries the calls.
     */
    public static AssetApi getAssetApi(String baseUrl, ClientConfig clientConfig) {
        // A null config means a direct connection with no proxy.
        OkHttpClient.Builder builder = clientConfig == null ? new OkHttpClient.Builder()
                : httpClientBuilder(clientConfig.getProxyHost(), clientConfig.getProxyPort(),
                clientConfig.getProxyUserName(), clientConfig.getProxyPassword());
        // Each call builds a new OkHttpClient, so the APIs it returns share no connection pool.
        return new Retrofit.Builder().baseUrl(baseUrl).client(builder.build()).build().create(AssetApi.class);
    }

    /**
     * OkHttp client going through the HTTP proxy at proxyHost, if one is given; a proxy's 407 is answered with
     * userName and password, if a user name is given.
     */
    public static OkHttpClient.Builder httpClientBuilder(String proxyHost, int proxyPort, final String userName,
                                                         final String password) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // A null or empty host means no proxy; the user name and password are then ignored.
        if (StringUtils.isEmpty(proxyHost)) {
            return builder;
        }
        // InetSocketAddress throws IllegalArgumentException for a port outside 0 to 65535.
        builder.proxy(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort)));
        if (!StringUtils.isEmpty(userName)) {
            builder.proxyAuthenticator(new Authenticator() {
                @Override
                public Request authenticate(Route route, Response response) {
                    // The header is added to the request the proxy refused, so the retry carries
                    // the credentials.
                    return response.request().newBuilder()
                            .header("Proxy-Authorization", Credentials.basic(userName, password)).build();
                }
            });
        }
        return builder;
    }
}
