/*
 * Sends JSON requests to the backend over HttpURLConnection and unwraps the reply's code, msg and
 * data fields into either the data value or an Api.Error. call sends documentary play, renew and
 * release requests that have a body to SecurePlayback, passing this Api along; every other request
 * goes through callRaw. A thread that brackets its requests with beginNavigation and endNavigation
 * shares a Scope with whoever may cancel it. callRaw checks that Scope's flag and publishes its
 * live connection there, so Scope.disconnect can abort a blocked request.
 */
package com.drabetec.app;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

final class Api {
    volatile String baseUrl;
    /**
     * An empty token means no Authorization header is sent; volatile so a token set on one thread
     * is seen by the threads making requests.
     */
    volatile String token = "";
    /**
     * Only threads between beginNavigation and endNavigation hold a Scope; other threads see null,
     * so they get no cancellation checks and the non-navigation read timeouts.
     */
    private final ThreadLocal<Scope> scope = new ThreadLocal<>();
    private final SecurePlayback securePlayback = new SecurePlayback();

    /**
     * status holds the HTTP status or the server's code field, depending on which check in callRaw
     * failed.
     */
    static final class Error extends Exception {
        final int status;
        Error(int status, String message) { super(message); this.status = status; }
    }

    /** 当前线程导航请求的取消标记与正在使用的连接。 */
    static final class Scope {
        volatile HttpURLConnection connection;
        volatile boolean cancelled;
        /**
         * Reads the field once so a concurrent reset to null between the check and the call cannot
         * cause a NullPointerException.
         */
        void disconnect() {
            HttpURLConnection current = connection;
            if (current != null) current.disconnect();
        }
    }

    Api(String baseUrl) { this.baseUrl = baseUrl; }

    void beginNavigation(Scope value) { scope.set(value); }

    /**
     * Must run on the same thread as beginNavigation; otherwise later requests on that thread keep
     * a stale and possibly cancelled Scope.
     */
    void endNavigation() { scope.remove(); }

    Object call(String path, JSONObject body) throws Exception {
        if (path.equals("/documentary/play") && body != null) {
            // The body is copied through its JSON text before a random session id is added, so the
            // caller's object stays unchanged; a caller-supplied playbackSessionId is kept as is.
            JSONObject request = body.has("playbackSessionId") ? body :
                    new JSONObject(body.toString()).put("playbackSessionId", UUID.randomUUID().toString());
            return securePlayback.play(this, request);
        }
        // Renew and release use the same playback path, with an action field added to a copy of
        // the body.
        if (path.equals("/documentary/renew") && body != null) {
            return securePlayback.play(this, new JSONObject(body.toString()).put("action", "renew"));
        }
        if (path.equals("/documentary/release") && body != null) {
            return securePlayback.play(this, new JSONObject(body.toString()).put("action", "release"));
        }
        return callRaw(path, body);
    }

    Object callRaw(String path, JSONObject body) throws Exception {
        Scope current = scope.get();
        // Checked both before and after the connection is published: a cancel that lands in
        // between would otherwise find no connection to disconnect, and the request would run on.
        if (current != null && current.cancelled) throw new InterruptedIOException("Cancelled navigation");
        URL url = new URL(baseUrl + "/app-api/drabetec" + path);
        // Fails with status 400 before any connection is opened whenever ServerEndpoint.allowed
        // refuses the base URL.
        if (!ServerEndpoint.allowed(URI.create(baseUrl))) throw new Error(400, "服务器必须使用HTTPS");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        if (current != null) {
            current.connection = conn;
            if (current.cancelled) { conn.disconnect(); throw new InterruptedIOException("Cancelled navigation"); }
        }
        // 读取超时：导航请求 15 秒，纪录片接口 45 秒，其余 12 秒。
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(current != null ? 15000 : path.startsWith("/documentary/") ? 45000 : 12000);
        // Redirects are not followed, so a 3xx reply goes through the same parsing and ends as an
        // Error unless its body is the expected JSON.
        conn.setInstanceFollowRedirects(false);
        conn.setRequestProperty("tenant-id", "1");
        conn.setRequestProperty("User-Agent", "GuanlanAndroid/" + BuildConfig.VERSION_NAME);
        if (!token.isEmpty()) conn.setRequestProperty("Authorization", "Bearer " + token);
        conn.setRequestProperty("Accept", "application/json");
        try {
            if (body != null) {
                conn.setRequestMethod("POST");
                // Only requests with a body are sent as POST; a null body leaves the connection's
                // default GET.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                try (OutputStream out = conn.getOutputStream()) {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = conn.getResponseCode();
            // Error replies are read from the error stream, which can be null, and that case is
            // reported with the HTTP status.
            InputStream stream = status >= 400 ? conn.getErrorStream() : conn.getInputStream();
            if (stream == null) throw new Error(status, "服务暂时不可用");
            byte[] bytes;
            try (InputStream in = stream; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int total = 0;
                for (int read; (read = in.read(buffer)) != -1; ) {
                    total += read;
                    // Stops once more than 2 MiB (2,097,152 bytes) have arrived; the count is
                    // taken before writing, so the chunk that crosses the limit is never buffered.
                    if (total > 2 * 1024 * 1024) throw new Error(502, "服务器响应过大");
                    out.write(buffer, 0, read);
                }
                bytes = out.toByteArray();
            }
            JSONObject json;
            try {
                json = new JSONObject(new String(bytes, StandardCharsets.UTF_8));
            } catch (JSONException error) {
                // A body that is not JSON gets a message chosen by HTTP status: 403 and 429 have
                // their own texts, and any other status is quoted in a generic one.
                String message = status == 403 ? "网络入口拒绝请求（403），请联系管理员检查代理规则" :
                        status == 429 ? "请求过于频繁，请稍后再试" :
                        "服务器返回异常（HTTP " + status + "），请稍后重试";
                throw new Error(status, message);
            }
            // A reply without code falls back to the HTTP status, so a 200 reply lacking code
            // fails with code 200; success needs code 0 and a status below 400.
            int code = json.optInt("code", status);
            if (status >= 400 || code != 0) throw new Error(code, json.optString("msg", "请求失败"));
            // get throws JSONException when data is absent.
            return json.get("data");
        } finally {
            // Clears the published connection so a later Scope.disconnect cannot reach a finished
            // request.
            if (current != null) current.connection = null;
            conn.disconnect();
        }
    }
}
