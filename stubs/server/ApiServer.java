// Stand-in for the app's API server (not reachable here), on loopback for the start example and
// the tests. It reads the payload codec's (codec.PayloadCodec) request, checks its sign (MD5 of
// "ua&call&timestamp&secret"), and answers appConditionCfgGet from the condition table it was
// started with (conditionId -> tapStatus). A wrong sign, an unknown call or condition gets an
// error returnCode.
package server;

import codec.PayloadCodec;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class ApiServer implements Closeable {
    private final HttpServer server;
    private final Map<Integer, Integer> conditions;
    private final String signSecret;
    private final BlockingQueue<JSONObject> requests = new LinkedBlockingQueue<>();

    public ApiServer(Map<Integer, Integer> conditions, String signSecret) throws IOException {
        this.conditions = conditions;
        this.signSecret = signSecret;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/i/a", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/i/a";
    }

    /** The next request the server received, decoded, or null if none came in time. */
    public JSONObject takeRequest(long timeoutMillis) throws InterruptedException {
        return requests.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JSONObject answer;
        try {
            JSONObject request = JSON.parseObject(PayloadCodec.decode(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
            requests.add(request);
            answer = answer(request);
        } catch (RuntimeException e) {
            answer = result("100000", "bad request: " + e.getMessage());
        }
        byte[] body = PayloadCodec.encode(answer.toJSONString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(JSONObject request) {
        String call = request.getString("call");
        String expectedSign = md5(request.getString("ua") + "&" + call + "&" + request.getLongValue("timestamp") + "&"
                + signSecret);
        if (!expectedSign.equals(request.getString("sign"))) {
            return result("100002", "sign error");
        }
        if (!"appConditionCfgGet".equals(call)) {
            return result("100001", "unknown call " + call);
        }
        Integer conditionId = request.getJSONObject("args").getJSONObject("body").getInteger("conditionId");
        Integer tapStatus = conditionId == null ? null : conditions.get(conditionId);
        if (tapStatus == null) {
            return result("100004", "no condition " + conditionId);
        }
        JSONObject data = new JSONObject();
        data.put("tapStatus", tapStatus);
        data.put("tapType", conditionId);
        JSONObject answer = result("000000", "success");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject result(String code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("returnCode", code);
        answer.put("returnMsg", message);
        return answer;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static String md5(String plain) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(plain.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
