/*
 * Tests that the AK/SK-signed authority query returns a temporary signature that splits into its
 * three parts. A wrong secret key or a failing gateway must come back as a status-1 response
 * rather than an exception. A request without a verb must throw ValidatorException. The authority
 * call and a multipart upload must both succeed through proxiedVodClient.
 */
package com.huawei.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.huawei.upload.common.exception.ValidatorException;
import com.huawei.upload.common.obs.model.FileMeta;
import com.huawei.upload.vod.client.VodClient;
import com.huawei.upload.vod.model.AssetAuthorityReq;
import com.huawei.upload.vod.model.AssetAuthorityRsp;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

/**
 * The AK/SK-signed authority call, and VOD and OBS calls through an HTTP proxy.
 */
public class AssetAuthorityTest extends StandInTest {

    /**
     * A fresh request is built each time because tests change it; the verb is lowercase post, for
     * bucket BUCKET and key video.mp4.
     */
    private static AssetAuthorityReq initiateRequest() {
        AssetAuthorityReq request = new AssetAuthorityReq();
        request.setHttpVerb("post");
        request.setBucketName(BUCKET);
        request.setObjectKey("video.mp4");
        request.setContentType("video/mp4");
        return request;
    }

    @Test
    public void signedCallGetsTemporarySignature() {
        AssetAuthorityRsp response = vodClient("test-sk", 0).queryAssetAuthority(initiateRequest());

        assertEquals(0, response.getStatus());
        assertEquals(200, response.getHttpCode());
        assertNotNull(response.getxRequestId());
        // decomposeSignature must yield exactly AWSAccessKeyId, Expires and Signature, the three
        // query parameters VodObsClient adds to every OBS URL.
        Map<String, String> signature = response.decomposeSignature();
        assertEquals(3, signature.size());
        assertTrue(signature.keySet().containsAll(Arrays.asList("AWSAccessKeyId", "Expires", "Signature")));

        AssetAuthorityReq validated = initiateRequest();
        // validate accepts this request and leaves it fit to send.
        validated.validate();
        assertEquals(0, vodClient("test-sk", 0).queryAssetAuthority(validated).getStatus());
        AssetAuthorityRsp padded = new AssetAuthorityRsp();
        // An empty Expires comes back as an empty string, and Signature keeps its trailing equals
        // signs, so each pair is split at its first equals sign only.
        padded.setSignStr("AWSAccessKeyId=ak&Expires=&Signature=c2lnbg==");
        assertEquals("", padded.decomposeSignature().get("Expires"));
        assertEquals("c2lnbg==", padded.decomposeSignature().get("Signature"));
    }

    @Test
    public void wrongSecretKeyIsRefusedWithServerError() throws Exception {
        // A mismatched signature is answered with 401 and the gateway's error code and message,
        // all reported on a response with status 1.
        AssetAuthorityRsp response = vodClient("wrong-sk", 0).queryAssetAuthority(initiateRequest());

        assertEquals(1, response.getStatus());
        assertEquals(401, response.getHttpCode());
        assertEquals("APIGW.0301", response.getErrorCode());
        assertTrue(response.getErrorMsg().contains("signature mismatch"));

        // Port 0 picks a free loopback port; every path is answered with 502 and, by the -1
        // length, with no body.
        HttpServer gateway = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        gateway.createContext("/", exchange -> {
            exchange.sendResponseHeaders(502, -1);
            exchange.close();
        });
        gateway.start();
        try {
            VodClient client = new VodClient(vodConfig("http://127.0.0.1:" + gateway.getAddress().getPort(), "test-sk"),
                    obsConfig("127.0.0.1:" + standIn.getPort(), 0));
            // Even with no error body, the response carries status 1 and the 502.
            AssetAuthorityRsp empty = client.queryAssetAuthority(initiateRequest());
            assertEquals(1, empty.getStatus());
            assertEquals(502, empty.getHttpCode());
        } finally {
            gateway.stop(0);
        }
    }

    @Test
    public void requestWithoutVerbIsRefusedBeforeAnyCall() {
        AssetAuthorityReq request = initiateRequest();
        // Clearing the verb alone makes queryAssetAuthority throw ValidatorException.
        request.setHttpVerb(null);
        VodClient client = vodClient("test-sk", 0);

        assertThrows(ValidatorException.class, () -> client.queryAssetAuthority(request));
    }

    @Test
    public void proxyCarriesVodAndObsCalls() throws Exception {
        File file = file(300 * 1024);
        FileMeta meta = new FileMeta(file.getPath(), "video/mp4", BUCKET, "proxied/video.mp4");

        assertEquals(0, proxiedVodClient().queryAssetAuthority(initiateRequest()).getStatus());
        assertNotNull(proxiedVodClient().multipartUploadFile(meta, null, null, null));
        assertStored(file, "proxied/video.mp4");
    }
}
