/*
 * Computes an SDK-HMAC-SHA256 signature over a request and puts it in the Authorization header.
 * sign first adds Host and X-Sdk-Date, so both end up among the signed headers. It then builds a
 * canonical request from the method, the path, the sorted encoded query, the sorted lowercase
 * headers and the body's SHA-256. That is hashed into a string to sign that carries the same
 * timestamp, and the string is signed with the secret key. encode, read, sha256, hmacSha256 and
 * hex are the helpers those steps go through.
 */
package com.huawei.upload.common.auth;

import com.cloud.sdk.DefaultRequest;
import com.cloud.sdk.auth.credentials.BasicCredentials;
import com.cloud.sdk.auth.signer.Signer;
import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.util.ErrorEnum;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs a request with the user's AK/SK (SDK-HMAC-SHA256): adds the Host and X-Sdk-Date headers, signs the
 * method, path, query, headers and body hash, and adds the Authorization header.
 */
public class McsSigner implements Signer {

    public static final String ALGORITHM = "SDK-HMAC-SHA256";

    @Override
    public void sign(DefaultRequest<?> request, BasicCredentials credentials) {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe; the
        // basic UTC timestamp it yields is sent as X-Sdk-Date and reused in the string to sign.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        String date = format.format(new Date());
        URI endpoint = request.getEndpoint();
        // getPort() is -1 when the endpoint names no port, so Host is the bare host then and
        // host:port otherwise, e.g. host:8443.
        request.addHeader("Host", endpoint.getPort() == -1 ? endpoint.getHost() : endpoint.getHost() + ":" + endpoint.getPort());
        request.addHeader(AuthService.XSdkDate, date);

        // The TreeMap sorts the lowercased names, so canonical headers and SignedHeaders share one
        // order; names that differ only in case collapse to one entry.
        Map<String, String> headers = new TreeMap<>();
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            headers.put(header.getKey().toLowerCase(Locale.US), header.getValue().trim());
        }
        StringBuilder canonicalHeaders = new StringBuilder();
        for (Map.Entry<String, String> header : headers.entrySet()) {
            canonicalHeaders.append(header.getKey()).append(':').append(header.getValue()).append('\n');
        }
        // With no other headers this is host;x-sdk-date.
        String signedHeaders = String.join(";", headers.keySet());

        List<String> query = new ArrayList<>();
        for (Map.Entry<String, String> parameter : request.getParameters().entrySet()) {
            query.add(encode(parameter.getKey()) + "=" + encode(parameter.getValue()));
        }
        // Sorting the whole key=value strings orders pairs by encoded key, then by value.
        Collections.sort(query);
        String path = endpoint.getRawPath();
        // A missing trailing slash is added, so /v1/asset and an empty path become /v1/asset/ and
        // /. canonicalHeaders already ends in a newline and one more follows, which leaves a blank
        // line before SignedHeaders.
        String canonicalRequest = request.getHttpMethod().name() + "\n" + (path.endsWith("/") ? path : path + "/") + "\n"
                + String.join("&", query) + "\n" + canonicalHeaders + "\n" + signedHeaders + "\n"
                + hex(sha256(read(request.getContent())));
        String stringToSign = ALGORITHM + "\n" + date + "\n" + hex(sha256(canonicalRequest.getBytes(StandardCharsets.UTF_8)));
        request.addHeader(AuthService.Authorization, ALGORITHM + " Access=" + credentials.getAccessKeyId()
                + ", SignedHeaders=" + signedHeaders + ", Signature=" + hex(hmacSha256(credentials.getSecretKey(), stringToSign)));
    }

    private static String encode(String value) {
        try {
            // Turns form encoding into percent encoding: a b*~ comes out of URLEncoder as a+b*%7E
            // and leaves as a%20b%2A~. A literal plus is already %2B at that point, so the replace
            // touches only spaces.
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads the stream to its end; a null body gives an empty array, so a request without content
     * is signed with the hash of zero bytes.
     */
    private static byte[] read(InputStream content) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (content != null) {
            try {
                byte[] buffer = new byte[8192];
                for (int n; (n = content.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } catch (IOException e) {
                throw new VodException(ErrorEnum.PARAMETER_ILLEGAL.getCode(), "Request body cannot be read: " + e.getMessage());
            }
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hmacSha256(String key, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            // %02x on a byte gives two lowercase digits and prints negative bytes as their
            // unsigned value, e.g. -1 becomes ff.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
