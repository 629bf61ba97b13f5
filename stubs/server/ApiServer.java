/*
 * Stand-in for the app's API server (paths under /app-api/drabetec, plus /download/release.json),
 * which can't be had here. A small HTTPS server on 127.0.0.1 on the JDK's com.sun.net.httpserver,
 * with its catalogue in data.json and its certificate in localhost.p12 beside this file. It works
 * from what it is sent; billing and social sign-in are not rebuilt (orders stay unpaid, a sign-in
 * start is only recorded) and /media/ answers a placeholder body, since decoding is not rebuilt.
 */
package com.drabetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.security.KeyStore;
import java.time.Duration;
import java.time.Instant;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ApiServer {
    static final String HERE = "stubs/server/";
    static final String PREFIX = "/app-api/drabetec";
    private static final char[] PASSWORD = "changeit".toCharArray();

    /** One account: a guest (installation) or a registered user. */
    public static final class Account {
        final int number;
        final String username, password, installationId, installationSecret;
        Instant expiresAt;
        String inviter;
        int bound, rewardedDays;
        final Map<YearMonth, Integer> rewardedByMonth = new HashMap<>();
        Account(int number, String username, String password, String installationId, String secret) {
            this.number = number; this.username = username; this.password = password;
            this.installationId = installationId; this.installationSecret = secret;
            expiresAt = Instant.now().plus(Duration.ofDays(30));
        }
        String code() { return "hd" + Integer.toString(1000 + number, 36); }
        String author() { return "用户" + (1000 + number); }
    }

    private final HttpsServer server;
    private JSONObject data;
    private FileTime read;
    private final List<JSONObject> films = new ArrayList<>();
    private final List<JSONObject> posts = new ArrayList<>();
    private final byte[] cover;
    public final List<Account> accounts = new ArrayList<>();
    public final Map<String, Account> tokens = new HashMap<>();
    /** Sessions by playbackSessionId: {account, expiresAt, ended}. */
    public final Map<String, JSONObject> sessions = new LinkedHashMap<>();
    public final List<JSONObject> orders = new ArrayList<>();
    public final List<JSONObject> socialStarts = new ArrayList<>();
    public final List<String> paths = new ArrayList<>();
    private boolean paymentEnabled;
    private long revision;

    private ApiServer(int port) throws Exception {
        readCatalog();
        paymentEnabled = data.optBoolean("paymentEnabled");
        JSONArray seeded = data.getJSONArray("posts");
        for (int i = 0; i < seeded.length(); i++) posts.add(seeded.getJSONObject(i).put("status", "approved"));
        cover = Files.readAllBytes(Path.of(HERE + "cover.png"));
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore(), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "api-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/", this::handle);
        server.start();
    }

    /** Reads data.json, or again when it has changed since: its revision and films, as an operator edits them. */
    private void readCatalog() throws Exception {
        Path file = Path.of(HERE + "data.json");
        FileTime modified = Files.getLastModifiedTime(file);
        if (modified.equals(read)) return;
        read = modified;
        data = new JSONObject(Files.readString(file));
        revision = data.getLong("revision");
        films.clear();
        JSONArray list = data.getJSONArray("films");
        for (int i = 0; i < list.length(); i++) films.add(list.getJSONObject(i));
    }

    /** Starts on 127.0.0.1 at port (0 = any free port). */
    public static ApiServer start(int port) throws Exception { return new ApiServer(port); }

    public String url() { return "https://127.0.0.1:" + server.getAddress().getPort(); }

    private static KeyStore keyStore() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(HERE + "localhost.p12")) { store.load(input, PASSWORD); }
        return store;
    }

    /** Makes this JVM trust the stand-in's certificate, as a phone with it installed would. */
    public static void trustCertificate() throws Exception {
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    // -- what a test's own call may change --------------------------------------------------

    public synchronized void setPaymentEnabled(boolean enabled) { paymentEnabled = enabled; }

    public synchronized void bumpRevision() { revision++; }

    /** Ends every account's watching time that many seconds from now. */
    public synchronized void expireAll(long seconds) { for (Account account : accounts) account.expiresAt = Instant.now().plusSeconds(seconds); }

    public synchronized int boundCount(String code) {
        for (Account account : accounts) if (account.code().equals(code)) return account.bound;
        return -1;
    }

    // -- HTTP ----------------------------------------------------------------------------------

    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    private void handle(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getRawPath();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            byte[] input = exchange.getRequestBody().readAllBytes();
            String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
            try {
                if (path.startsWith("/media/")) { media(exchange, path); return; }
                if (path.startsWith("/covers/")) { send(exchange, 200, "image/png", cover); return; }
                if (path.equals("/renew") || path.startsWith("/invite/")) {
                    send(exchange, 200, "text/html; charset=utf-8", "<html><body>憨豆</body></html>".getBytes(StandardCharsets.UTF_8));
                    return;
                }
                Object result;
                synchronized (this) {
                    paths.add(exchange.getRequestMethod() + " " + path);
                    readCatalog();
                    if (path.equals("/download/release.json")) {
                        send(exchange, 200, "application/json", data.getJSONObject("release").toString().getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                    if (!path.startsWith(PREFIX + "/")) throw new Failure(404, "接口不存在");
                    JSONObject body = input.length == 0 ? null : new JSONObject(new String(input, StandardCharsets.UTF_8));
                    String auth = exchange.getRequestHeaders().getFirst("Authorization");
                    Account caller = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7)) : null;
                    result = route(path.substring(PREFIX.length()), query, body, caller, base);
                }
                envelope(exchange, 200, new JSONObject().put("code", 0).put("msg", "").put("data", result));
            } catch (Failure failure) {
                envelope(exchange, failure.status, new JSONObject().put("code", failure.status).put("msg", failure.getMessage()));
            }
        } catch (Exception error) {
            error.printStackTrace();
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return values;
    }

    private static void envelope(HttpExchange exchange, int status, JSONObject json) throws Exception {
        send(exchange, status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
    }

    private void media(HttpExchange exchange, String path) throws Exception {
        String session = path.split("/")[2];
        boolean live;
        synchronized (this) { live = live(sessions.get(session)); }
        if (!live) { send(exchange, 403, "text/plain", "session ended".getBytes(StandardCharsets.UTF_8)); return; }
        send(exchange, 200, "video/mp4", "placeholder media: decoding is not rebuilt".getBytes(StandardCharsets.UTF_8));
    }

    private static boolean live(JSONObject session) {
        return session != null && !session.optBoolean("ended") && Instant.parse(session.optString("expiresAt")).isAfter(Instant.now());
    }

    private Object route(String path, Map<String, String> query, JSONObject body, Account caller, String base) throws Exception {
        switch (path) {
            case "/auth/guest": return guest(body);
            case "/register": return register(body);
            case "/login": return login(body);
            case "/auth/social/start":
                socialStarts.add(new JSONObject().put("provider", body.optString("provider")).put("deviceId", body.optString("deviceId")));
                return new JSONObject().put("state", UUID.randomUUID().toString());
            default:
        }
        if (caller == null) throw new Failure(401, "登录已失效，请重新登录");
        if (path.equals("/logout")) { tokens.values().remove(caller); return new JSONObject(); }
        if (path.equals("/entitlement")) return entitlement(caller, base);
        if (path.equals("/bootstrap")) return bootstrap();
        if (path.equals("/billing/orders")) return order(body, caller);
        if (path.equals("/membership/redeem")) {
            if (!body.optString("code").startsWith("GL-")) throw new Failure(400, "兑换码格式不正确，应以 GL- 开头");
            throw new Failure(404, "兑换码无效或已被使用");
        }
        if (path.equals("/referral")) return referral(caller, base);
        if (path.equals("/referral/bind")) return bind(body, caller);
        if (path.equals("/documentary/categories"))
            return new JSONObject().put("categories", data.getJSONArray("categories")).put("revision", revision);
        if (path.equals("/documentary/version")) return new JSONObject().put("revision", revision);
        if (path.equals("/documentary/catalog")) return catalog(query, base);
        if (path.equals("/documentary/rankings")) return rankings(query, base);
        if (path.equals("/documentary/play")) return play(body, caller, base);
        String[] parts = path.split("/");
        if (parts.length == 5 && parts[2].equals("films") && parts[4].equals("episodes")) return detail(film(parts[3]), base);
        if (parts.length == 5 && parts[2].equals("films") && parts[4].equals("community"))
            return community(film(parts[3]), query, body, caller);
        throw new Failure(404, "接口不存在");
    }

    // -- accounts --------------------------------------------------------------------------

    private String token(Account account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    private Object guest(JSONObject body) throws Exception {
        String id = body.optString("installationId"), secret = body.optString("installationSecret");
        if (id.isEmpty() || secret.isEmpty()) throw new Failure(400, "缺少安装标识");
        for (Account account : accounts) if (id.equals(account.installationId)) {
            if (!secret.equals(account.installationSecret)) throw new Failure(403, "安装凭据不匹配，请登录账号");
            return new JSONObject().put("accessToken", token(account));
        }
        Account account = new Account(accounts.size() + 1, null, null, id, secret);
        accounts.add(account);
        return new JSONObject().put("accessToken", token(account));
    }

    private Object register(JSONObject body) throws Exception {
        String username = body.optString("username"), password = body.optString("password");
        if (!username.matches("[A-Za-z0-9_]{4,32}") || password.length() < 10 || password.length() > 64)
            throw new Failure(400, "注册账号需4–32位字母数字下划线，密码需10–64位");
        for (Account account : accounts) if (username.equals(account.username)) throw new Failure(409, "该账号已被注册");
        accounts.add(new Account(accounts.size() + 1, username, password, null, null));
        return new JSONObject();
    }

    private Object login(JSONObject body) throws Exception {
        for (Account account : accounts)
            if (body.optString("username").equals(account.username) && body.optString("password").equals(account.password))
                return new JSONObject().put("accessToken", token(account));
        throw new Failure(401, "账号或密码不正确");
    }

    private JSONObject entitlement(Account caller, String base) throws Exception {
        boolean active = caller.expiresAt.isAfter(Instant.now());
        return new JSONObject().put("active", active).put("state", active ? "TRIAL" : "EXPIRED")
                .put("expiresAt", caller.expiresAt.toString()).put("serverTime", Instant.now().toString())
                .put("contactText", data.getString("contactText")).put("renewalUrl", base + "/renew");
    }

    private Object bootstrap() throws Exception {
        JSONArray plans = new JSONArray()
                .put(new JSONObject().put("id", "month").put("name", "月度会员").put("displayPrice", "1元"))
                .put(new JSONObject().put("id", "year").put("name", "年度会员").put("displayPrice", "8元"));
        return new JSONObject().put("plans", plans).put("paymentEnabled", paymentEnabled)
                .put("paymentMessage", "会员在线购买暂未开通，可使用兑换码或邀请奖励");
    }

    private Object order(JSONObject body, Account caller) throws Exception {
        if (!paymentEnabled) throw new Failure(400, "在线支付暂未开通");
        String plan = body.optString("plan");
        if (!plan.equals("month") && !plan.equals("year")) throw new Failure(404, "套餐不存在");
        JSONObject order = new JSONObject().put("orderId", "o" + (orders.size() + 1)).put("plan", plan)
                .put("channel", body.optString("channel")).put("account", caller.number).put("status", "UNPAID");
        orders.add(order);
        return order;
    }

    private Object referral(Account caller, String base) throws Exception {
        return new JSONObject().put("rule", "好友通过邀请码注册或开启试用即为有效邀请；每3位奖励30天，每月最多30天")
                .put("qualified", caller.bound).put("rewardedDays", caller.rewardedDays)
                .put("code", caller.code()).put("url", base + "/invite/" + caller.code());
    }

    private Object bind(JSONObject body, Account caller) throws Exception {
        String code = body.optString("code");
        Account inviter = null;
        for (Account account : accounts) if (account.code().equals(code)) inviter = account;
        if (inviter == null) throw new Failure(404, "邀请码不存在");
        if (inviter == caller) throw new Failure(400, "不能绑定自己的邀请码");
        if (caller.inviter != null) throw new Failure(409, "已绑定过邀请人");
        caller.inviter = code;
        inviter.bound++;
        if (inviter.bound % 3 == 0) {
            YearMonth month = YearMonth.now(ZoneOffset.UTC);
            int days = Math.min(30, 30 - inviter.rewardedByMonth.getOrDefault(month, 0));
            if (days > 0) {
                inviter.rewardedByMonth.merge(month, days, Integer::sum);
                inviter.rewardedDays += days;
                Instant from = inviter.expiresAt.isAfter(Instant.now()) ? inviter.expiresAt : Instant.now();
                inviter.expiresAt = from.plus(Duration.ofDays(days));
            }
        }
        return new JSONObject();
    }

    // -- catalogue -------------------------------------------------------------------------

    private JSONObject film(String id) throws Failure {
        for (JSONObject film : films) if (film.optString("id").equals(id)) return film;
        throw new Failure(404, "影片不存在");
    }

    private JSONObject item(JSONObject film, String base) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : new String[]{"id", "title", "category", "categoryCode", "description", "remarks", "year"})
            if (film.has(key)) item.put(key, film.get(key));
        if (film.optBoolean("cover")) item.put("coverUrl", base + "/covers/" + film.getString("id") + ".png");
        return item;
    }

    private static final String[] FILTERS = {"genre", "area", "language", "year"};

    private Object catalog(Map<String, String> query, String base) throws Exception {
        String category = query.getOrDefault("category", "ALL"), q = query.getOrDefault("q", "");
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        int size = Math.max(1, Integer.parseInt(query.getOrDefault("pageSize", "24")));
        List<JSONObject> inCategory = new ArrayList<>();
        for (JSONObject film : films)
            if (category.equals("ALL") || category.equals(film.getString("categoryCode"))) inCategory.add(film);
        JSONObject options = new JSONObject();
        boolean partial = false;
        for (String key : FILTERS) {
            LinkedHashSet<String> values = new LinkedHashSet<>();
            for (JSONObject film : inCategory) if (film.has(key)) values.add(film.get(key).toString()); else partial = true;
            options.put(key, new JSONArray(values));
        }
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject film : inCategory) {
            boolean keep = film.getString("title").contains(q);
            for (String key : FILTERS) {
                String wanted = query.getOrDefault(key, "");
                if (!wanted.isEmpty() && !wanted.equals(film.opt(key) == null ? "" : film.get(key).toString())) keep = false;
            }
            if (keep) matches.add(film);
        }
        String sort = query.getOrDefault("sort", "newest");
        Comparator<JSONObject> order = sort.equals("hot") ? Comparator.comparingDouble(film -> -film.optDouble("hot", 0))
                : sort.equals("rating") ? Comparator.comparingDouble(film -> -film.optDouble("rating", 0))
                : Comparator.comparingInt(film -> -film.optInt("year", 0));
        matches.sort(order);
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * size; i < Math.min(matches.size(), page * size); i++) items.put(item(matches.get(i), base));
        return new JSONObject().put("items", items).put("total", matches.size()).put("revision", revision)
                .put("filters", new JSONObject().put("options", options).put("partialMetadata", partial));
    }

    private JSONArray episodes(JSONObject source) throws Exception {
        JSONArray unavailable = source.optJSONArray("unavailable");
        JSONArray episodes = new JSONArray();
        int count = source.getInt("episodes");
        for (int index = 1; index <= count; index++) {
            boolean available = true;
            if (unavailable != null) for (int i = 0; i < unavailable.length(); i++) if (unavailable.getInt(i) == index) available = false;
            episodes.put(new JSONObject().put("index", index).put("title", count == 1 ? "正片" : "第" + index + "集")
                    .put("available", available));
        }
        return episodes;
    }

    private Object detail(JSONObject film, String base) throws Exception {
        JSONObject detail = item(film, base);
        for (String key : new String[]{"tags", "actor", "director", "area"}) if (film.has(key)) detail.put(key, film.get(key));
        JSONArray sources = new JSONArray();
        JSONArray given = film.getJSONArray("sources");
        for (int i = 0; i < given.length(); i++) {
            JSONObject source = given.getJSONObject(i);
            sources.put(new JSONObject().put("id", source.getString("id")).put("name", source.getString("name"))
                    .put("episodes", episodes(source)));
        }
        JSONArray related = new JSONArray();
        for (JSONObject other : films)
            if (other != film && other.getString("categoryCode").equals(film.getString("categoryCode")) && related.length() < 6)
                related.put(item(other, base));
        return detail.put("sources", sources).put("related", related).put("revision", revision);
    }

    private Object rankings(Map<String, String> query, String base) throws Exception {
        String kind = query.getOrDefault("kind", "day");
        String figure = kind.equals("total") ? "hot" : kind.equals("douban") ? "douban" : "day";
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<JSONObject> ranked = new ArrayList<>();
        for (JSONObject film : films) if (film.has(figure)) ranked.add(film);
        ranked.sort(Comparator.comparingDouble(film -> -film.optDouble(figure)));
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * 24; i < Math.min(ranked.size(), page * 24); i++) {
            JSONObject film = ranked.get(i);
            items.put(new JSONObject().put("id", film.getString("id")).put("title", film.getString("title")).put("rank", i + 1)
                    .put("year", film.optInt("year")).put("area", film.optString("area")).put("category", film.getString("category"))
                    .put("description", film.optString("description")).put("available", film.getJSONArray("sources").length() > 0)
                    .putOpt("coverUrl", item(film, base).opt("coverUrl")));
        }
        String note = kind.equals("douban") ? "按豆瓣评分排序" : kind.equals("total") ? "按累计热度排序" : "按今日热度排序";
        return new JSONObject().put("note", note).put("items", items).put("total", ranked.size());
    }

    private Object community(JSONObject film, Map<String, String> query, JSONObject body, Account caller) throws Exception {
        String kind = query.getOrDefault("kind", "discussion");
        if (!kind.equals("discussion") && !kind.equals("review")) throw new Failure(400, "类型不正确");
        if (body != null) {
            String text = body.optString("text").trim();
            int score = body.optInt("score");
            if (text.isEmpty() || text.length() > 1000) throw new Failure(400, "内容需为1–1000字");
            if (score < 1 || score > 5) throw new Failure(400, "评分需为1–5星");
            posts.add(new JSONObject().put("film", film.getString("id")).put("kind", kind).put("author", caller.author())
                    .put("account", caller.number).put("text", text).put("score", score).put("status", "pending"));
            return new JSONObject().put("status", "pending");
        }
        int page = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<JSONObject> visible = new ArrayList<>();
        int scores = 0, count = 0;
        for (JSONObject post : posts) {
            if (!post.getString("film").equals(film.getString("id")) || !post.getString("kind").equals(kind)) continue;
            boolean approved = post.getString("status").equals("approved");
            if (approved && kind.equals("review")) { scores += post.getInt("score"); count++; }
            if (approved || post.optInt("account") == caller.number) visible.add(0, post);
        }
        JSONArray items = new JSONArray();
        for (int i = (page - 1) * 20; i < Math.min(visible.size(), page * 20); i++) {
            JSONObject post = visible.get(i);
            items.put(new JSONObject().put("author", post.getString("author")).put("status", post.getString("status"))
                    .put("text", post.getString("text")).put("score", post.optInt("score")));
        }
        double rating = count == 0 ? 0 : Math.round(scores * 20.0 / count) / 10.0;
        return new JSONObject().put("items", items).put("total", visible.size()).put("rating", rating)
                .put("ratingCount", count).put("notice", "讨论与影评经审核后公开，请勿填写个人敏感信息");
    }

    // -- playback --------------------------------------------------------------------------

    private Object play(JSONObject body, Account caller, String base) throws Exception {
        String id = body.optString("playbackSessionId");
        String action = body.optString("action");
        if (action.equals("renew") || action.equals("release")) {
            JSONObject session = sessions.get(id);
            if (session == null || session.getInt("account") != caller.number) throw new Failure(410, "播放会话已结束");
            if (action.equals("release")) { session.put("ended", true); return new JSONObject(); }
            if (!live(session)) throw new Failure(410, "播放会话已结束，请重新播放");
            Instant expires = Instant.now().plus(Duration.ofMinutes(10));
            session.put("expiresAt", expires.toString()).put("renewals", session.optInt("renewals") + 1);
            return new JSONObject().put("expiresAt", expires.toString()).put("serverTime", Instant.now().toString());
        }
        if (!caller.expiresAt.isAfter(Instant.now())) throw new Failure(403, "观看权限已到期，请续期后观看");
        JSONObject film = film(body.optString("filmId"));
        JSONObject source = null;
        JSONArray sources = film.getJSONArray("sources");
        for (int i = 0; i < sources.length(); i++)
            if (sources.getJSONObject(i).getString("id").equals(body.optString("source"))) source = sources.getJSONObject(i);
        if (source == null) throw new Failure(404, "线路不存在");
        int episode = body.optInt("episode");
        JSONArray episodes = episodes(source);
        if (episode < 1 || episode > episodes.length()) throw new Failure(404, "剧集不存在");
        if (!episodes.getJSONObject(episode - 1).getBoolean("available")) throw new Failure(410, "此集暂无播放地址");
        if (id.isEmpty()) throw new Failure(400, "缺少播放会话");
        Instant expires = Instant.now().plus(Duration.ofMinutes(10));
        // A refresh brings the same session id: the session is opened again where it stands.
        sessions.computeIfAbsent(id, key -> new JSONObject()).put("account", caller.number).put("filmId", film.getString("id"))
                .put("source", source.getString("id")).put("episode", episode).put("refresh", body.optBoolean("refresh"))
                .put("expiresAt", expires.toString()).put("ended", false);
        return new JSONObject().put("url", base + "/media/" + id + "/" + film.getString("id") + "-" + episode + ".mp4")
                .put("headers", new JSONObject().put("X-Playback-Session", id)).put("mimeType", "video/mp4")
                .put("expiresAt", expires.toString()).put("serverTime", Instant.now().toString())
                .put("playbackSessionId", id).put("filmId", film.getString("id")).put("provider", "DOCUMENTARY")
                .put("downloadAllowed", film.optBoolean("download"));
    }
}
