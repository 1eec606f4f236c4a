// Stand-in for Aliyun OSS (not reachable here), on loopback for the start example and the tests:
// path-style PUT /bucket/key signed with OSS's header signature ("OSS id:base64(hmac-sha1)") by a
// key it was started with, or 403 with OSS's XML error. A stored object's answer is the upload's
// callback body (x-oss-callback) with ${bucket}, ${object} and ${size} filled in, or empty.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public final class OssServer implements Closeable {
    private final HttpServer server;
    private final Map<String, String> secrets;
    /** Stored objects by "/bucket/key". */
    public final Map<String, byte[]> objects = new ConcurrentHashMap<>();

    public OssServer(Map<String, String> accessKeySecrets) throws IOException {
        secrets = accessKeySecrets;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String resource = exchange.getRequestURI().getPath();
        byte[] body = ApiServer.readAll(exchange.getRequestBody());
        Headers headers = exchange.getRequestHeaders();
        String requestId = UUID.randomUUID().toString();
        String authorization = headers.getFirst("Authorization");
        // Only PUT is served here, while OSS also answers GET, HEAD, DELETE and POST on objects.
        if (!"PUT".equals(exchange.getRequestMethod())) {
            reply(exchange, 405, error("MethodNotAllowed", "Only PUT is served.", requestId));
            return;
        }
        if (authorization == null || !authorization.startsWith("OSS ") || !authorization.contains(":")) {
            reply(exchange, 403, error("AccessDenied", "Anonymous access is forbidden.", requestId));
            return;
        }
        String keyId = authorization.substring(4, authorization.lastIndexOf(':'));
        String secret = secrets.get(keyId);
        if (secret == null) {
            reply(exchange, 403, error("InvalidAccessKeyId",
                    "The OSS Access Key Id you provided does not exist in our records.", requestId));
            return;
        }
        // The signed resource is the bare path, and the Date is not checked for age, unlike OSS,
        // which signs query subresources and rejects a request whose Date is too far from its
        // clock.
        if (!authorization.equals("OSS " + keyId + ":" + sign(secret, exchange.getRequestMethod(), headers, resource))) {
            reply(exchange, 403, error("SignatureDoesNotMatch",
                    "The request signature we calculated does not match the signature you provided.", requestId));
            return;
        }
        objects.put(resource, body);
        String answer = "";
        String callback = headers.getFirst("x-oss-callback");
        if (callback != null) {
            JSONObject spec = JSON.parseObject(new String(Base64.getDecoder().decode(callback), StandardCharsets.UTF_8));
            String[] parts = resource.substring(1).split("/", 2);
            // The filled-in callback body is returned directly and callbackUrl is never called,
            // whereas OSS posts the body to that URL and returns what the URL answers.
            answer = spec.getString("callbackBody").replace("${bucket}", parts[0])
                    .replace("${object}", parts.length > 1 ? parts[1] : "").replace("${size}", String.valueOf(body.length));
        }
        // The ETag is a name-based UUID of the body, whereas OSS gives the upper-case hex MD5 of
        // an object uploaded in one PUT.
        exchange.getResponseHeaders().set("ETag", "\"" + UUID.nameUUIDFromBytes(body) + "\"");
        exchange.getResponseHeaders().set("x-oss-request-id", requestId);
        reply(exchange, 200, answer);
    }

    private static String sign(String secret, String verb, Headers headers, String resource) {
        StringBuilder plain = new StringBuilder(verb).append('\n');
        plain.append(value(headers, "Content-MD5")).append('\n');
        plain.append(value(headers, "Content-Type")).append('\n');
        plain.append(value(headers, "Date")).append('\n');
        Map<String, String> ossHeaders = new TreeMap<>();
        for (Map.Entry<String, java.util.List<String>> header : headers.entrySet()) {
            String name = header.getKey().toLowerCase();
            if (name.startsWith("x-oss-")) {
                ossHeaders.put(name, header.getValue().get(0).trim());
            }
        }
        ossHeaders.forEach((name, value) -> plain.append(name).append(':').append(value).append('\n'));
        plain.append(resource);
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(plain.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String value(Headers headers, String name) {
        String value = headers.getFirst(name);
        return value == null ? "" : value.trim();
    }

    private static String error(String code, String message, String requestId) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Error>\n  <Code>" + code + "</Code>\n  <Message>" + message
                + "</Message>\n  <RequestId>" + requestId + "</RequestId>\n  <HostId>127.0.0.1</HostId>\n</Error>\n";
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "text/plain" : "application/xml");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
