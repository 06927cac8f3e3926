/*
 * Answers VOD's authority call and OBS's multipart upload from one loopback handler. The OBS
 * signing secret is drawn at random per instance, so OBS accepts only URLs that this same running
 * server signed. An upload lives in the in-memory uploads map from its initiating POST. It
 * collects parts by PUT, lists them by GET and ends with a completing POST that writes the joined
 * parts to folder/bucket/key. Nothing survives a restart.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * Stand-in (stubs/) for the two services that the library calls, on the JDK's HTTP server, bound to loopback:
 * <ul>
 * <li>VOD's authority API, GET /v1.0/{project_id}/asset/authority: checks the caller's SDK-HMAC-SHA256 signature
 * made with the AK/SK given at start (401 with a JSON error otherwise) and answers a temporary OBS query signature
 * for the asked operation, valid for an hour, in {"sign_str": ...}, with an X-Request-Id header;</li>
 * <li>OBS's path-style multipart upload (/bucket/key): checks that signature, its expiry and each part's
 * Content-MD5, keeps the parts in memory and writes the finished object to folder/bucket/key.</li>
 * </ul>
 * Requests in proxy form (absolute URI) are answered too, so it also stands in for an HTTP proxy.
 */
public class StandInServer implements HttpHandler {

    private static final String ALGORITHM = "SDK-HMAC-SHA256";

    private static final Pattern AUTHORIZATION =
            Pattern.compile(ALGORITHM + " Access=([^,]+), SignedHeaders=([^,]+), Signature=([0-9a-f]+)");

    private final String ak;

    private final String sk;

    private final File folder;

    private final String obsAccessKeyId = UUID.randomUUID().toString();

    private final byte[] obsSecret = new byte[32];

    private final Map<String, Upload> uploads = new ConcurrentHashMap<>();

    private final HttpServer server;

    private final ExecutorService executor = Executors.newCachedThreadPool();

    private static class Upload {
        final String bucket;
        final String key;
        final Map<Integer, byte[]> parts = new ConcurrentSkipListMap<>();

        Upload(String bucket, String key) {
            this.bucket = bucket;
            this.key = key;
        }
    }

    public StandInServer(int port, String ak, String sk, File folder) throws IOException {
        this.ak = ak;
        this.sk = sk;
        this.folder = folder;
        new SecureRandom().nextBytes(obsSecret);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
        server.setExecutor(executor);
        server.start();
    }

    /**
     * Arguments: port (8090), AK (standin-ak), SK (standin-sk), folder for finished objects (objects).
     */
    public static void main(String[] args) throws IOException {
        StandInServer standIn = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "standin-ak", args.length > 2 ? args[2] : "standin-sk",
                new File(args.length > 3 ? args[3] : "objects"));
        System.out.println("Stand-in VOD and OBS listening on http://127.0.0.1:" + standIn.getPort()
                + ", objects in " + standIn.folder.getAbsolutePath());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            byte[] body = read(exchange.getRequestBody());
            // The authority path takes any project id; every other path, proxy-form absolute URIs
            // included, is handled as OBS path-style /bucket/key.
            if (exchange.getRequestURI().getPath().matches("/v1\\.0/[^/]+/asset/authority")) {
                authority(exchange, body);
            } else {
                obs(exchange, body);
            }
        } catch (Exception e) {
            // Any exception, such as a non-numeric partNumber or malformed completion XML, comes
            // back as a 500 with the exception text as plain text, not as an OBS or VOD error
            // body.
            reply(exchange, 500, "text/plain", String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    private void authority(HttpExchange exchange, byte[] body) throws Exception {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher matcher = AUTHORIZATION.matcher(authorization == null ? "" : authorization);
        if (!matcher.matches() || !matcher.group(1).equals(ak)) {
            vodError(exchange, 401, "APIGW.0301", "Incorrect IAM authentication information: unknown access key");
            return;
        }
        Map<String, String> query = query(exchange);
        List<String> canonicalQuery = new ArrayList<>();
        for (Map.Entry<String, String> parameter : query.entrySet()) {
            canonicalQuery.add(uriEncode(parameter.getKey()) + "=" + uriEncode(parameter.getValue()));
        }
        Collections.sort(canonicalQuery);
        StringBuilder canonical = new StringBuilder(exchange.getRequestMethod()).append('\n')
                .append(exchange.getRequestURI().getRawPath().replaceAll("/?$", "/")).append('\n')
                .append(String.join("&", canonicalQuery)).append('\n');
        for (String name : matcher.group(2).split(";")) {
            String value = exchange.getRequestHeaders().getFirst(name);
            canonical.append(name).append(':').append(value == null ? "" : value.trim()).append('\n');
        }
        canonical.append('\n').append(matcher.group(2)).append('\n').append(hex(digest("SHA-256", body)));
        String stringToSign = ALGORITHM + "\n" + exchange.getRequestHeaders().getFirst("X-Sdk-Date") + "\n"
                + hex(digest("SHA-256", canonical.toString().getBytes(StandardCharsets.UTF_8)));
        if (!hex(hmac("HmacSHA256", sk.getBytes(StandardCharsets.UTF_8), stringToSign)).equals(matcher.group(3))) {
            vodError(exchange, 401, "APIGW.0301", "Incorrect IAM authentication information: signature mismatch");
            return;
        }
        String verb = query.get("http_verb");
        String bucket = query.get("bucket");
        if (verb == null || bucket == null) {
            vodError(exchange, 400, "VOD.10062", "http_verb and bucket are required");
            return;
        }
        String uploadId = query.get("upload_id");
        // PUT signs a part upload; other verbs sign the upload id, or ?uploads (the initiating
        // call) when no upload_id is given.
        String subResource = "PUT".equals(verb) ? "?partNumber=" + query.get("part_number") + "&uploadId=" + uploadId
                : uploadId == null ? "?uploads" : "?uploadId=" + uploadId;
        String expires = String.valueOf(System.currentTimeMillis() / 1000 + 3600);
        String signature = obsSignature(verb, query.get("content_md5"), query.get("content_type"), expires,
                "/" + bucket + "/" + (query.get("object_key") == null ? "" : query.get("object_key")) + subResource);
        exchange.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
        reply(exchange, 200, "application/json", "{\"sign_str\":\"AWSAccessKeyId=" + obsAccessKeyId + "&Expires="
                + expires + "&Signature=" + URLEncoder.encode(signature, "UTF-8") + "\"}");
    }

    private void obs(HttpExchange exchange, byte[] body) throws Exception {
        String path = exchange.getRequestURI().getPath();
        int slash = path.indexOf('/', 1);
        if (slash < 0) {
            obsError(exchange, 400, "InvalidURI", "Path-style /bucket/key expected");
            return;
        }
        String bucket = path.substring(1, slash);
        String key = path.substring(slash + 1);
        String method = exchange.getRequestMethod();
        Map<String, String> query = query(exchange);
        String uploadId = query.get("uploadId");
        String subResource = query.containsKey("uploads") ? "?uploads" : query.containsKey("partNumber")
                ? "?partNumber=" + query.get("partNumber") + "&uploadId=" + uploadId : "?uploadId=" + uploadId;
        String contentMd5 = exchange.getRequestHeaders().getFirst("Content-MD5");
        String expires = query.get("Expires");
        if (!obsAccessKeyId.equals(query.get("AWSAccessKeyId")) || expires == null || !obsSignature(method, contentMd5,
                exchange.getRequestHeaders().getFirst("Content-Type"), expires, path + subResource).equals(query.get("Signature"))) {
            obsError(exchange, 403, "SignatureDoesNotMatch", "The request signature does not match");
            return;
        }
        if (Long.parseLong(expires) < System.currentTimeMillis() / 1000) {
            obsError(exchange, 403, "AccessDenied", "Request has expired");
            return;
        }
        if ("POST".equals(method) && query.containsKey("uploads")) {
            uploadId = UUID.randomUUID().toString();
            uploads.put(uploadId, new Upload(bucket, key));
            Element result = DocumentHelper.createDocument().addElement("InitiateMultipartUploadResult");
            result.addElement("Bucket").setText(bucket);
            result.addElement("Key").setText(key);
            result.addElement("UploadId").setText(uploadId);
            replyXml(exchange, result);
            return;
        }
        Upload upload = uploadId == null ? null : uploads.get(uploadId);
        if (upload == null || !upload.bucket.equals(bucket) || !upload.key.equals(key)) {
            obsError(exchange, 404, "NoSuchUpload", "The specified upload does not exist");
        } else if ("PUT".equals(method) && query.containsKey("partNumber")) {
            if (contentMd5 != null && !contentMd5.equals(Base64.getEncoder().encodeToString(digest("MD5", body)))) {
                obsError(exchange, 400, "BadDigest", "The Content-MD5 you specified did not match what we received");
                return;
            }
            // A repeated part number replaces the earlier bytes; part sizes are not checked, and
            // every body stays in memory.
            upload.parts.put(Integer.valueOf(query.get("partNumber")), body);
            exchange.getResponseHeaders().set("ETag", etag(body));
            reply(exchange, 200, null, "");
        } else if ("GET".equals(method)) {
            Element result = DocumentHelper.createDocument().addElement("ListPartsResult");
            result.addElement("Bucket").setText(bucket);
            result.addElement("Key").setText(key);
            result.addElement("UploadId").setText(uploadId);
            // Every part in ascending number order in one answer, with no paging.
            for (Map.Entry<Integer, byte[]> part : upload.parts.entrySet()) {
                Element element = result.addElement("Part");
                element.addElement("PartNumber").setText(String.valueOf(part.getKey()));
                element.addElement("ETag").setText(etag(part.getValue()));
                element.addElement("Size").setText(String.valueOf(part.getValue().length));
            }
            replyXml(exchange, result);
        } else if ("POST".equals(method)) {
            complete(exchange, upload, uploadId, DocumentHelper.parseText(new String(body, StandardCharsets.UTF_8)));
        } else {
            obsError(exchange, 405, "MethodNotAllowed", "The specified method is not allowed");
        }
    }

    private void complete(HttpExchange exchange, Upload upload, String uploadId, Document parts) throws Exception {
        ByteArrayOutputStream object = new ByteArrayOutputStream();
        int previous = 0;
        // Listed part numbers must rise strictly: 1, 3 passes, while 2, 2 fails on the second as
        // InvalidPartOrder. Uploaded parts left out of the list are dropped with the upload once
        // the object is written.
        for (Element part : parts.getRootElement().elements("Part")) {
            int partNumber = Integer.parseInt(part.elementText("PartNumber"));
            byte[] data = upload.parts.get(partNumber);
            if (partNumber <= previous) {
                obsError(exchange, 400, "InvalidPartOrder", "The list of parts was not in ascending order");
                return;
            }
            if (data == null || !etag(data).equals(part.elementText("ETag"))) {
                obsError(exchange, 400, "InvalidPart", "Part " + partNumber + " was not uploaded or its ETag differs");
                return;
            }
            object.write(data);
            previous = partNumber;
        }
        File file = new File(new File(folder, upload.bucket), upload.key);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            object.writeTo(out);
        }
        uploads.remove(uploadId);
        Element result = DocumentHelper.createDocument().addElement("CompleteMultipartUploadResult");
        result.addElement("Location").setText("/" + upload.bucket + "/" + upload.key);
        result.addElement("Bucket").setText(upload.bucket);
        result.addElement("Key").setText(upload.key);
        result.addElement("ETag").setText(etag(object.toByteArray()));
        replyXml(exchange, result);
    }

    /**
     * Base64 of HMAC-SHA1 over VERB, Content-MD5, Content-Type, Expires and the resource, one a line.
     */
    private String obsSignature(String verb, String contentMd5, String contentType, String expires, String resource)
            throws Exception {
        String stringToSign = verb + "\n" + (contentMd5 == null ? "" : contentMd5) + "\n"
                + (contentType == null ? "" : contentType) + "\n" + expires + "\n" + resource;
        return Base64.getEncoder().encodeToString(hmac("HmacSHA1", obsSecret, stringToSign));
    }

    private static Map<String, String> query(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String parameter : raw == null ? new String[0] : raw.split("&")) {
            int equals = parameter.indexOf('=');
            query.put(URLDecoder.decode(equals < 0 ? parameter : parameter.substring(0, equals), "UTF-8"),
                    equals < 0 ? "" : URLDecoder.decode(parameter.substring(equals + 1), "UTF-8"));
        }
        return query;
    }

    private static String uriEncode(String value) throws IOException {
        return URLEncoder.encode(value, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private static String etag(byte[] data) throws Exception {
        return "\"" + hex(digest("MD5", data)) + "\"";
    }

    private static byte[] digest(String algorithm, byte[] data) throws Exception {
        return MessageDigest.getInstance(algorithm).digest(data);
    }

    private static byte[] hmac(String algorithm, byte[] key, String data) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(key, algorithm));
        return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
    }

    private static String hex(byte[] data) {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void vodError(HttpExchange exchange, int code, String errorCode, String errorMsg) throws IOException {
        exchange.getResponseHeaders().set("X-Request-Id", UUID.randomUUID().toString());
        reply(exchange, code, "application/json", "{\"error_code\":\"" + errorCode + "\",\"error_msg\":\"" + errorMsg + "\"}");
    }

    private static void obsError(HttpExchange exchange, int code, String errorCode, String message) throws IOException {
        Element error = DocumentHelper.createDocument().addElement("Error");
        error.addElement("Code").setText(errorCode);
        error.addElement("Message").setText(message);
        reply(exchange, code, "application/xml", error.getDocument().asXML());
    }

    private static void replyXml(HttpExchange exchange, Element root) throws IOException {
        reply(exchange, 200, "application/xml", root.getDocument().asXML());
    }

    private static void reply(HttpExchange exchange, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        if (contentType != null) {
            exchange.getResponseHeaders().set("Content-Type", contentType);
        }
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        exchange.getResponseBody().write(bytes);
    }
}
