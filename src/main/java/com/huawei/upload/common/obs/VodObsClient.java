/*
 * Carries out an OBS multipart upload over plain HTTP with OkHttp. initiateMultipartUpload yields
 * the upload id that uploadPart, listParts and completeMultipartUpload then pass as the uploadId
 * query parameter. Every call builds its URL through url, which appends the VOD-issued
 * AWSAccessKeyId, Expires and Signature. Each call then goes through send, which turns a non-2xx
 * answer into VodException; execute adds XML parsing of the answer body. All calls share one
 * OkHttpClient, whose executor and pooled connections close releases.
 */
package com.huawei.upload.common.obs;

import com.huawei.upload.common.exception.VodException;
import com.huawei.upload.common.obs.model.ObsCompleteMultipartUploadRequest;
import com.huawei.upload.common.obs.model.ObsInitiateMultipartUploadRequest;
import com.huawei.upload.common.obs.model.ObsListPartsRequest;
import com.huawei.upload.common.obs.model.ObsUploadPartRequest;
import com.huawei.upload.common.util.ErrorEnum;
import com.huawei.upload.common.util.RetrofitUtil;
import com.obs.services.ObsConfiguration;
import com.obs.services.model.CompleteMultipartUploadResult;
import com.obs.services.model.InitiateMultipartUploadResult;
import com.obs.services.model.ListPartsResult;
import com.obs.services.model.Multipart;
import com.obs.services.model.PartEtag;
import com.obs.services.model.UploadPartResult;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

import okio.ByteString;

/**
 * OBS multipart upload over its REST interface, path-style (endpoint/bucket/key). Every request is authorized by
 * the temporary AWSAccessKeyId, Expires and Signature that VOD issued for it, sent as query parameters.
 */
public class VodObsClient implements Closeable {

    /**
     * Built once with the proxy and timeouts of the ObsConfiguration and shared by every call.
     */
    private final OkHttpClient httpClient;

    private final String endPoint;

    /**
     * ak and sk are the user's; OBS requests carry the temporary signatures instead, so they are not sent.
     */
    public VodObsClient(String ak, String sk, ObsConfiguration config) {
        this.endPoint = config.getEndPoint().startsWith("http") ? config.getEndPoint() : "https://" + config.getEndPoint();
        // Timeouts are taken in milliseconds, and the socket timeout bounds both reads and writes.
        this.httpClient = RetrofitUtil.httpClientBuilder(config.getProxyHost(), config.getProxyPort(),
                config.getProxyUserName(), config.getProxyPassword())
                .connectTimeout(config.getConnectionTimeout(), TimeUnit.MILLISECONDS)
                .readTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .writeTimeout(config.getSocketTimeout(), TimeUnit.MILLISECONDS)
                .build();
    }

    /**
     * Base64 of the MD5 of the stream's bytes, as the Content-MD5 header wants it.
     */
    public static String computeContentMD5Value(InputStream input) throws IOException, NoSuchAlgorithmException {
        // Reads the stream to its end in 16 KiB chunks without closing it; the 16-byte digest
        // comes out as 24 Base64 characters.
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        byte[] buffer = new byte[16384];
        for (int n; (n = input.read(buffer)) != -1; ) {
            md5.update(buffer, 0, n);
        }
        return ByteString.of(md5.digest()).base64();
    }

    public InitiateMultipartUploadResult initiateMultipartUpload(ObsInitiateMultipartUploadRequest request) throws IOException {
        // A null value makes OkHttp write the bare name, so the query ends in uploads with no
        // equals sign after the three signature parameters.
        HttpUrl url = url(request.getBucketName(), request.getObjectKey(), request.getaWSAccessKeyId(),
                request.getExpires(), request.getSignature()).addQueryParameter("uploads", null).build();
        String contentType = request.getMetadata() == null ? null : request.getMetadata().getContentType();
        // With no metadata or no content type the media type is null, and the empty POST body then
        // sets no Content-Type.
        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        Element root = execute(new Request.Builder().url(url).post(RequestBody.create(mediaType, new byte[0])));
        return new InitiateMultipartUploadResult(root.elementText("UploadId"));
    }

    public UploadPartResult uploadPart(ObsUploadPartRequest request) throws IOException, NoSuchAlgorithmException {
        // The whole part is held in memory, so partSize must fit an int; readFully throws
        // EOFException when the file ends before offset plus partSize.
        byte[] part = new byte[(int) request.getPartSize()];
        try (RandomAccessFile file = new RandomAccessFile(request.getFile(), "r")) {
            file.seek(request.getOffset());
            file.readFully(part);
        }
        HttpUrl url = url(request.getBucketName(), request.getObjectKey(), request.getaWSAccessKeyId(),
                request.getExpires(), request.getSignature())
                .addQueryParameter("partNumber", String.valueOf(request.getPartNumber()))
                .addQueryParameter("uploadId", request.getUploadId()).build();
        Request.Builder builder = new Request.Builder().url(url).put(RequestBody.create(null, part));
        // The Content-MD5 is computed over the same bytes that are sent.
        if (request.isAttachMd5()) {
            builder.header("Content-MD5", computeContentMD5Value(new ByteArrayInputStream(part)));
        }
        // Only the ETag header is needed; the try closes the response without reading its body.
        try (Response response = send(builder)) {
            return new UploadPartResult(request.getPartNumber(), response.header("ETag"));
        }
    }

    public ListPartsResult listParts(ObsListPartsRequest request) throws IOException {
        HttpUrl url = url(request.getBucketName(), request.getObjectKey(), request.getaWSAccessKeyId(),
                request.getExpires(), request.getSignature()).addQueryParameter("uploadId", request.getUploadId()).build();
        List<Multipart> parts = new ArrayList<>();
        // Each Part child of the answer's root becomes a Multipart, in the order OBS listed them.
        for (Element part : execute(new Request.Builder().url(url).get()).elements("Part")) {
            parts.add(new Multipart(Integer.valueOf(part.elementText("PartNumber")), part.elementText("ETag")));
        }
        return new ListPartsResult(parts);
    }

    public CompleteMultipartUploadResult completeMultipartUpload(ObsCompleteMultipartUploadRequest request) throws IOException {
        HttpUrl url = url(request.getBucketName(), request.getObjectKey(), request.getaWSAccessKeyId(),
                request.getExpires(), request.getSignature()).addQueryParameter("uploadId", request.getUploadId()).build();
        // The body is a CompleteMultipartUpload root with one Part per PartEtag, each holding
        // PartNumber and ETag, in the order of request.getPartEtag().
        Document document = DocumentHelper.createDocument();
        Element complete = document.addElement("CompleteMultipartUpload");
        for (PartEtag partEtag : request.getPartEtag()) {
            Element part = complete.addElement("Part");
            part.addElement("PartNumber").setText(String.valueOf(partEtag.getPartNumber()));
            part.addElement("ETag").setText(partEtag.getEtag());
        }
        // asXML puts an XML declaration before the root; the text is sent as UTF-8 bytes with no
        // Content-Type.
        Element root = execute(new Request.Builder().url(url).post(RequestBody.create(null, document.asXML().getBytes("UTF-8"))));
        return new CompleteMultipartUploadResult(root.elementText("Key"), root.elementText("ETag"));
    }

    @Override
    public void close() {
        // Shuts down the dispatcher's executor and evicts the idle pooled connections.
        httpClient.dispatcher().executorService().shutdown();
        httpClient.connectionPool().evictAll();
    }

    private HttpUrl.Builder url(String bucketName, String objectKey, String aWSAccessKeyId, String expires, String signature) {
        // bucketName is a single path segment, while addPathSegments splits objectKey on slashes.
        // So proxied/video.mp4 becomes endpoint/bucket/proxied/video.mp4, with each segment
        // percent-encoded. Callers append their own parameters after the three signature ones.
        return HttpUrl.get(endPoint).newBuilder().addPathSegment(bucketName).addPathSegments(objectKey)
                .addQueryParameter("AWSAccessKeyId", aWSAccessKeyId).addQueryParameter("Expires", expires)
                .addQueryParameter("Signature", signature);
    }

    /**
     * Sends the request; an error answer throws VodException with OBS's error code and message.
     */
    private Response send(Request.Builder builder) throws IOException {
        // Runs synchronously on the caller's thread; on success the caller owns the response and
        // must close it.
        Response response = httpClient.newCall(builder.build()).execute();
        if (!response.isSuccessful()) {
            // The body is read before the close because the exception message carries it;
            // response.code() stays available after the close.
            String body = response.body().string();
            response.close();
            String code = null;
            try {
                // OBS error bodies are XML with a Code element. A body that does not parse maps to
                // REQUEST_BODY_ILLEGAL, and parsed XML without Code leaves code null.
                code = DocumentHelper.parseText(body).getRootElement().elementText("Code");
            } catch (DocumentException e) {
                code = ErrorEnum.REQUEST_BODY_ILLEGAL.getCode();
            }
            throw new VodException(code, "OBS answered " + response.code() + ": " + body);
        }
        return response;
    }

    private Element execute(Request.Builder builder) throws IOException {
        try (Response response = send(builder)) {
            // The try closes the response after its body is read. A VodException from send passes
            // through unchanged, and only a parse failure is mapped to REQUEST_BODY_ILLEGAL.
            return DocumentHelper.parseText(response.body().string()).getRootElement();
        } catch (DocumentException e) {
            throw new VodException(ErrorEnum.REQUEST_BODY_ILLEGAL.getCode(), "OBS answer is not XML: " + e.getMessage());
        }
    }
}
