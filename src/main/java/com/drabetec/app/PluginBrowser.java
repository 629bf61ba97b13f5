/*
 * Drives a button-menu browser over plugin sites: site list, then categories, then paged video
 * lists or a title search, then a detail page with one button per episode. Each screen passes a
 * plugin call and a response handler to host.request. Each handler rebuilds the page with
 * host.shell and host.addButton. Buttons capture the ids they need, so going back re-fetches
 * instead of reusing old data. Episode buttons hand ticket to host.playPlugin, which checks the
 * entitlement and resolves the stream only when playback starts.
 */
package com.drabetec.app;

import android.app.AlertDialog;
import android.widget.EditText;

import java.net.URI;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class PluginBrowser implements AutoCloseable {
  private final MainActivity host;
  /**
   * The client is created here and released in close.
   */
  private final PluginClient client;

  PluginBrowser(MainActivity host) {
    this.host = host;
    client = new PluginClient(host);
  }

  void home() {
    showSources(false);
  }

  private void showSources(boolean showAll) {
    host.request(() -> {
      // The result is discarded: the site list is requested only if this call returns without
      // throwing.
      host.api.call("/entitlement", null);
      return client.call(new JSONObject().put("method", "list"));
    }, response -> {
      host.shell("插件片源", "分类已验证不代表所有影片可播放");
      JSONArray sites = ((JSONObject) response).optJSONArray("sites");
      if (sites != null) for (int index = 0; index < sites.length(); index++) {
        JSONObject site = sites.optJSONObject(index);
        // Sites that are not ready, or are marked as fixtures, are skipped in both views.
        if (site == null || !site.optString("status").equals("ready") || site.optBoolean("fixture")) continue;
        String verification = site.optString("verification");
        // The default view keeps only playback_sample and home_only sites; showAll also lists
        // search_only, failed and unknown ones.
        if (!showAll && !verification.equals("playback_sample") && !verification.equals("home_only")) continue;
        String label = verification.equals("playback_sample") ? "样本已播放" :
            verification.equals("home_only") ? "分类已验证" :
            verification.equals("search_only") ? "可试搜索" : verification.equals("failed") ? "运行异常" : "待验证";
        String siteId = site.optString("id"), name = site.optString("name");
        host.addButton("[" + label + "] " + name, () -> categories(siteId, name));
      }
      host.addButton(showAll ? "仅显示已验证分类" : "显示全部候选源", () -> showSources(!showAll));
      host.addButton("返回片库", host::loadHome);
    });
  }

  private void categories(String siteId, String siteName) {
    host.request(() -> client.call(new JSONObject().put("method", "home").put("site", siteId)), response -> {
      host.shell(siteName, "选择影片分类");
      JSONArray classes = ((JSONObject) response).optJSONArray("class");
      host.addButton("搜索本站影片", () -> search(siteId, siteName));
      // An empty or missing class list still leaves the search button, so the user can reach
      // videos by title.
      if (classes == null || classes.length() == 0) host.page.addView(host.text("该站点未返回分类，可以尝试搜索影片。", 16, 0xFF9AADB9));
      if (classes != null) for (int index = 0; index < classes.length(); index++) {
        JSONObject type = classes.optJSONObject(index);
        if (type == null) continue;
        String typeId = type.optString("type_id"), name = type.optString("type_name");
        host.addButton(name, () -> videos(siteId, siteName, typeId, name, 1));
      }
      host.addButton("返回站点", this::home);
    });
  }

  private void search(String siteId, String siteName) {
    EditText input = new EditText(host);
    input.setSingleLine(true);
    input.setHint("输入片名");
    new AlertDialog.Builder(host).setTitle("搜索：" + siteName).setView(input)
        .setPositiveButton("搜索", (dialog, ignored) -> {
          String title = input.getText().toString().trim();
          // Blank input closes the dialog without sending a request.
          if (title.isEmpty()) return;
          host.request(() -> client.call(new JSONObject().put("method", "search")
              .put("site", siteId).put("query", title)), response -> {
            host.shell(siteName + " · 搜索", title);
            JSONArray rows = ((JSONObject) response).optJSONArray("list");
            if (rows == null || rows.length() == 0) host.page.addView(host.text("未找到影片", 16, 0xFF9AADB9));
            if (rows != null) for (int index = 0; index < rows.length(); index++) {
              JSONObject row = rows.optJSONObject(index);
              if (row == null) continue;
              String id = row.optString("vod_id"), name = row.optString("vod_name");
              host.addButton(name, () -> detail(siteId, siteName, id, name));
            }
            host.addButton("返回站点", () -> categories(siteId, siteName));
          });
        }).setNegativeButton("取消", null).show();
  }

  private void videos(String siteId, String siteName, String typeId, String typeName, int page) {
    host.request(() -> client.call(new JSONObject().put("method", "category").put("site", siteId)
        .put("category", typeId).put("page", String.valueOf(page))), response -> {
      host.shell(siteName + " · " + typeName, "第 " + page + " 页");
      JSONArray videos = ((JSONObject) response).optJSONArray("list");
      if (videos == null || videos.length() == 0) host.page.addView(host.text("当前没有影片", 16, 0xFF9AADB9));
      if (videos != null) for (int index = 0; index < videos.length(); index++) {
        JSONObject video = videos.optJSONObject(index);
        if (video == null) continue;
        String id = video.optString("vod_id"), name = video.optString("vod_name");
        host.addButton(name + "  " + video.optString("vod_remarks"), () -> detail(siteId, siteName, id, name));
      }
      if (page > 1) host.addButton("上一页", () -> videos(siteId, siteName, typeId, typeName, page - 1));
      // pagecount defaults to the current page, so without it no next button appears; with page 2
      // and pagecount 5, the next button leads to page 3.
      if (page < ((JSONObject) response).optInt("pagecount", page)) host.addButton("下一页", () -> videos(siteId, siteName, typeId, typeName, page + 1));
      host.addButton("返回分类", () -> categories(siteId, siteName));
    });
  }

  private void detail(String siteId, String siteName, String vodId, String title) {
    host.request(() -> client.call(new JSONObject().put("method", "detail").put("site", siteId).put("id", vodId)), response -> {
      host.shell(title, "选择线路和剧集");
      JSONArray list = ((JSONObject) response).optJSONArray("list");
      if (list != null && list.length() > 0) {
        JSONObject detail = list.optJSONObject(0);
        // Sources and URL groups are parallel lists split on "$$$"; within a group, episodes split
        // on '#' and each is "name$flag" split at its first '$'. For example,
        // "ep1$a#ep2$b$$$ep1$c" gives two groups, with two episodes in the first.
        String[] sources = detail.optString("vod_play_from").split("\\$\\$\\$");
        String[] groups = detail.optString("vod_play_url").split("\\$\\$\\$");
        for (int group = 0; group < groups.length; group++) {
          // When there are fewer source names than URL groups, the line falls back to a 1-based
          // numbered name.
          String source = group < sources.length ? sources[group] : "线路" + (group + 1);
          host.page.addView(host.text(source, 18, 0xFF7DE2BD));
          for (String item : groups[group].split("#")) {
            int separator = item.indexOf('$');
            // Items with no '$' have no flag and are skipped.
            if (separator < 0) continue;
            String episode = item.substring(0, separator), flag = item.substring(separator + 1);
            // ticket is passed as a deferred call, so the entitlement and the stream URL are
            // checked when playback starts, not when the page is built.
            host.addButton(episode, () -> host.playPlugin(() -> ticket(siteId, source, flag), title + " · " + episode));
          }
        }
      }
      host.addButton("返回站点", () -> categories(siteId, siteName));
    });
  }

  private JSONObject ticket(String siteId, String source, String flag) throws Exception {
    JSONObject entitlement = (JSONObject) host.api.call("/entitlement", null);
    // An inactive entitlement stops playback with a 403 carrying the renewal message.
    if (!entitlement.optBoolean("active")) throw new Api.Error(403, "观看权限已到期，请扫码续期");
    JSONObject resolved = client.call(new JSONObject().put("method", "play")
        .put("site", siteId).put("flag", source).put("id", flag));
    // Any nonzero parse value is rejected, because this player needs a direct media URL.
    if (resolved.optInt("parse", 0) != 0) throw new IllegalStateException("这条线路需要网页解析，当前播放器尚不支持，请换其他线路");
    String url = resolved.optString("url");
    URI media = URI.create(url);
    // Only https URLs with a host and no user-info part are accepted.
    if (!"https".equals(media.getScheme()) || media.getHost() == null || media.getUserInfo() != null)
      throw new IllegalStateException("当前线路未返回有效HTTPS播放地址");
    Instant server = Instant.parse(entitlement.getString("serverTime"));
    Instant entitlementExpiry = Instant.parse(entitlement.getString("expiresAt"));
    // The ticket expires at the earlier of the entitlement expiry and server time plus 300 s: with
    // server time 12:00:00, an expiry of 12:03 stays 12:03, while an expiry of 13:00 becomes
    // 12:05.
    Instant expiry = entitlementExpiry.isBefore(server.plusSeconds(300)) ? entitlementExpiry : server.plusSeconds(300);
    JSONObject headers = resolved.optJSONObject("header");
    // Headers may arrive as a JSON object or as JSON text; text that does not start with '{'
    // yields empty headers.
    if (headers == null) {
      String text = resolved.optString("header");
      headers = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
    }
    return new JSONObject().put("url", url).put("headers", headers)
        .put("expiresAt", expiry.toString()).put("serverTime", server.toString());
  }

  @Override public void close() {
    client.close();
  }
}
