/*
 * Builds the app's site-mode screens in code: a paged ranking list, an account page with history
 * and a shortcut grid, local favorites and playlists, settings, downloads, and the embedded player
 * detail panel with discussions and reviews. Each full screen starts with frame(), which replaces
 * the activity content with a header, a swipeable scrolling body and a bottom tab bar; later code
 * then appends views to the shared body field. Network work goes through host.navigate with a
 * background supplier, a success callback and a failure callback. Ranking results are cached by
 * kind and page, while favorites, playlists and download records are JSON arrays stored as strings
 * in the "handou-library" preferences.
 */
package com.drabetec.app;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the palette, the root and body of the screen currently shown, and the paging and tab state
 * that the screen builders share. It must be used on the UI thread, because every method creates
 * or changes views.
 */
final class HandouUi {
  final MainActivity host;
  final SiteBrowser browser;
  /**
   * The palette fields are final and are chosen once from the dark flag, so a theme change only
   * shows after the activity is recreated, which settings() triggers.
   */
  final int bg;
  final int text;
  final int muted;
  final int accent = 0xFFFF8B21;
  final int panel;
  /**
   * Both root and body are replaced on every frame() call, so any view added to body belongs to
   * whichever screen was framed last.
   */
  LinearLayout root;
  LinearLayout body;
  String screen = "";
  /**
   * Records the most recently requested ranking so that a late response for an older kind or page
   * is cached but not drawn.
   */
  String rankKind = "day";
  int rankPage = 1;
  int discussionPage = 1;
  /**
   * Kept across host.refreshEmbeddedDetails() rebuilds so that the detail panel reopens on the tab
   * the user last chose.
   */
  String detailTab = "video";
  /**
   * The key is the kind joined with the page number, for example "day1" or "total3", so each page
   * of each list is cached separately for the lifetime of this object.
   */
  final Map<String, JSONObject> ranks = new HashMap<>();

  HandouUi(MainActivity host, SiteBrowser browser) {
    this.host = host;
    this.browser = browser;
    // The flag is read only here; a missing preference means the light palette.
    boolean dark = host.getSharedPreferences("handou", MainActivity.MODE_PRIVATE).getBoolean("dark", false);
    bg = dark ? 0xFF11151A : 0xFFF5F5F7;
    text = dark ? 0xFFEEEEEE : 0xFF242424;
    muted = dark ? 0xFFA3ABB5 : 0xFF96969C;
    panel = dark ? 0xFF222830 : 0xFFFFFFFF;
  }
  /**
   * Converts density-independent units to pixels with rounding. At density 2.75, dp(12) gives 33
   * and dp(60) gives 165.
   */
  int dp(float value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }
  TextView label(String value, int size, int color) { return host.text(value, size, color); }
  GradientDrawable round(int color, int radius) {
    GradientDrawable drawable = new GradientDrawable();
    drawable.setColor(color);
    drawable.setCornerRadius(dp(radius));
    return drawable;
  }
  /**
   * Produces the common rounded, clickable, centered panel-coloured label used for tabs, list rows
   * and actions; callers may override its colour, size or background afterwards.
   */
  TextView button(String value, Runnable action) {
    TextView view = label(value, 14, text);
    view.setPadding(dp(12), dp(12), dp(12), dp(12));
    view.setGravity(Gravity.CENTER);
    view.setBackground(round(panel, 12));
    view.setClickable(true);
    view.setFocusable(true);
    view.setOnClickListener(item -> action.run());
    return view;
  }
  LinearLayout column() {
    LinearLayout layout = new LinearLayout(host);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }
  /**
   * Rebuilds the whole screen from scratch. It calls host.beginSiteFrame() first, then builds a
   * header, a HandouSwipeScroll wrapping a new body and a three-key tab bar. The active key is
   * tinted with the accent colour. setContentView runs before markSiteUiActive, so the new tree is
   * already installed when the host is told.
   */
  void frame(String title, String active) {
    host.beginSiteFrame();
    screen = title;
    root = column();
    root.setBackgroundColor(bg);
    TextView header = label(title, 23, text);
    header.setTypeface(null, Typeface.BOLD);
    header.setPadding(dp(18), dp(16), dp(18), dp(12));
    root.addView(header);
    HandouSwipeScroll scroll = new HandouSwipeScroll(host);
    body = column();
    body.setPadding(dp(14), 0, dp(14), dp(24));
    // renderRank relies on body being the direct child of this HandouSwipeScroll when it casts
    // body.getParent().
    scroll.addView(body);
    // A zero height with weight 1 lets the scroll view take all the space between the header and
    // the tab bar, which keeps the tabs pinned to the bottom.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    LinearLayout tabs = new LinearLayout(host);
    tabs.setBackgroundColor(panel);
    String[] keys = {"HOME", "RANK", "ME"};
    for (String key : keys) {
      String caption = key.equals("HOME") ? "⌂\n首页" : key.equals("RANK") ? "↗\n排行" : "◎\n我的";
      // Each tab hands its key ("HOME", "RANK" or "ME") to the browser, which decides what screen
      // to show.
      TextView tab = button(caption, () -> browser.handouTab(key));
      tab.setTextColor(key.equals(active) ? accent : muted);
      tab.setContentDescription("底部" + (key.equals("HOME") ? "首页" : key.equals("RANK") ? "排行" : "我的"));
      tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(60), 1));
    }
    root.addView(tabs);
    host.setContentView(root);
    host.markSiteUiActive();
  }
  /**
   * Cancels any pending navigation and records the requested kind and page. It draws the cached
   * result at once, or the loading placeholder when nothing is cached, and then fetches the page.
   * A successful result is always cached but is rendered only if the user has not moved to another
   * kind or page meanwhile. On failure a retry button is appended to whatever body is current.
   */
  void rank(String kind, int page) {
    host.cancelNavigation();
    rankKind = kind;
    rankPage = page;
    browser.handouMode("ranking");
    JSONObject cached = ranks.get(kind + page);
    renderRank(cached);
    host.navigate(() -> host.api.call("/documentary/rankings?kind=" + kind + "&page=" + page, null),
      value -> {
        JSONObject result = (JSONObject) value;
        ranks.put(kind + page, result);
        if (rankKind.equals(kind) && rankPage == page) renderRank(result);
      }, () -> body.addView(button("加载失败 · 点击重试", () -> rank(kind, page))));
  }
  /**
   * Redraws the whole ranking screen: it calls frame(), adds the kind tabs and wires horizontal
   * swipes. It then shows a placeholder when result is null, or shows the note, one card per item
   * and a pager.
   */
  void renderRank(JSONObject result) {
    frame("精选榜单", "RANK");
    root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{0xFFB4A18A, bg}));
    LinearLayout tabs = new LinearLayout(host);
    String[] keys = {"day", "total", "douban"};
    String[] names = {"日排行榜", "总排行榜", "豆瓣 TOP250"};
    for (int index = 0; index < keys.length; index++) {
      final String key = keys[index];
      // Choosing a kind always restarts at page 1.
      TextView tab = button(names[index], () -> rank(key, 1));
      tab.setTextColor(rankKind.equals(key) ? accent : text);
      tab.setTypeface(null, rankKind.equals(key) ? Typeface.BOLD : Typeface.NORMAL);
      tab.setContentDescription(names[index]);
      tabs.addView(tab, new LinearLayout.LayoutParams(0, dp(48), 1));
    }
    body.addView(tabs);
    HandouSwipeScroll page = (HandouSwipeScroll) body.getParent();
    page.onSwipe(step -> {
      // Maps the current kind to its tab index and moves by the swipe step, clamped to 0..2. From
      // "total" (1) a step of +1 goes to index 2; from index 2 another +1 stays at 2, so nothing
      // reloads.
      int current = rankKind.equals("day") ? 0 : rankKind.equals("total") ? 1 : 2;
      int next = Math.max(0, Math.min(2, current + step));
      if (next != current) rank(keys[next], 1);
    });
    if (result == null) {
      body.addView(label("正在读取榜单…", 15, muted));
      return;
    }
    // The note colour follows the theme, which is detected by comparing bg with the dark
    // background value set in the constructor.
    body.addView(label(result.optString("note"), 11, bg == 0xFF11151A ? 0xFFC7B9A6 : 0xFF5F5448));
    JSONArray items = result.optJSONArray("items");
    if (items != null) {
      for (int index = 0; index < items.length(); index += 1) {
        JSONObject item = items.optJSONObject(index);
        if (item != null) body.addView(rankCard(item));
      }
    }
    // 24 entries per page
    int total = Math.max(1, (result.optInt("total") + 23) / 24);
    // The page count above is a ceiling division by 24 with a floor of 1. A total of 0 gives 1
    // page, 48 gives 2 and 49 gives 3. The previous and next buttons appear only when such a page
    // exists.
    LinearLayout pager = new LinearLayout(host);
    if (rankPage > 1) pager.addView(button("上一页", () -> rank(rankKind, rankPage - 1)));
    pager.addView(label("  " + rankPage + " / " + total + "  ", 14, muted));
    if (rankPage < total) pager.addView(button("下一页", () -> rank(rankKind, rankPage + 1)));
    body.addView(pager);
  }
  /**
   * Builds one ranking row: an 84×122 poster with the rank number overlaid at its top-left, and a
   * details column that takes the remaining width through weight 1. The details hold the title, a
   * year/area/category line and up to three lines of the description, which is converted from HTML
   * to plain text.
   */
  View rankCard(JSONObject item) {
    LinearLayout card = new LinearLayout(host);
    card.setPadding(dp(12), dp(12), dp(12), dp(12));
    card.setBackground(round(panel, 10));
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
    params.topMargin = dp(10);
    card.setLayoutParams(params);
    FrameLayout image = new FrameLayout(host);
    image.addView(browser.handouPoster(item, 122), new FrameLayout.LayoutParams(-1, -1));
    TextView rank = label(String.valueOf(item.optInt("rank")), 12, Color.WHITE);
    rank.setBackground(round(accent, 4));
    rank.setPadding(dp(6), 0, dp(6), 0);
    image.addView(rank, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.LEFT));
    card.addView(image, new LinearLayout.LayoutParams(dp(84), dp(122)));
    LinearLayout details = column();
    details.setPadding(dp(12), 0, 0, 0);
    card.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
    TextView title = label(item.optString("title"), 17, text);
    title.setTypeface(null, Typeface.BOLD);
    details.addView(title);
    details.addView(label(item.optString("year") + " / " + item.optString("area") + " / " + item.optString("category"), 11, muted));
    String description = Html.fromHtml(item.optString("description"), Html.FROM_HTML_MODE_LEGACY).toString();
    TextView summary = label(description, 12, muted);
    summary.setMaxLines(3);
    summary.setEllipsize(TextUtils.TruncateAt.END);
    details.addView(summary);
    // A missing "available" field counts as available, so only an explicit false adds this hint
    // and blocks navigation.
    if (!item.optBoolean("available", true)) details.addView(label("片库暂未匹配", 12, muted));
    card.setOnClickListener(v -> {
      // An available item opens its details. Otherwise the click only shows an explanatory dialog
      // and does not search for a same-named film.
      if (item.optBoolean("available", true)) { browser.handouDetails(item); return; }
      new AlertDialog.Builder(host)
        .setTitle(item.optString("title")).setMessage("当前片库没有准确匹配的影片，不会跳转到同名的其他版本。可以回首页搜索别名。").setPositiveButton("知道了", null).show();
    });
    return card;
  }
  /**
   * Reads a stored JSON array by key. A missing key parses "[]", and unparsable stored text also
   * yields an empty array, so callers never get null.
   */
  JSONArray saved(String key) {
    try { return new JSONArray(host.getSharedPreferences("handou-library", MainActivity.MODE_PRIVATE).getString(key, "[]")); }
    catch (Exception error) { return new JSONArray(); }
  }
  /**
   * Copies only the listed fields that are present into a new object, so stored library entries
   * stay small. Absent fields are left out rather than stored as null.
   */
  JSONObject brief(JSONObject value) {
    JSONObject result = new JSONObject();
    String[] names = {"id", "title", "category", "categoryCode", "coverUrl", "description", "year"};
    for (String name : names) try { if (value.has(name)) result.put(name, value.opt(name)); } catch (Exception ignored) {}
    return result;
  }
  /**
   * Scans the stored favorites linearly and matches on the id string.
   */
  boolean favorite(JSONObject video) {
    JSONArray items = saved("favorites");
    for (int index = 0; index < items.length(); index += 1) if (items.optJSONObject(index).optString("id").equals(video.optString("id"))) return true;
    return false;
  }
  /**
   * Rebuilds the favorites list newest-first. If the video was not yet a favorite, its brief copy
   * goes first. The old entries with a different id are then copied in order until the list holds
   * 300. With 300 stored, adding one keeps the new entry plus the first 299 old ones, so the last
   * one drops off. If the video was already a favorite it is simply left out, which removes it.
   */
  void toggleFavorite(JSONObject video) {
    JSONArray old = saved("favorites"); JSONArray next = new JSONArray(); boolean exists = favorite(video);
    if (!exists) next.put(brief(video));
    for (int index = 0; index < old.length() && next.length() < 300; index += 1) {
      JSONObject item = old.optJSONObject(index);
      if (!item.optString("id").equals(video.optString("id"))) next.put(item);
    }
    // apply() persists the change asynchronously; the in-memory preferences update at once, so a
    // later saved() already sees the change.
    host.getSharedPreferences("handou-library", MainActivity.MODE_PRIVATE).edit().putString("favorites", next.toString()).apply();
    toast(exists ? "已取消收藏" : "已收藏到本机");
  }
  /**
   * Builds the "ME" screen: a gradient header with the icon and the expiry date, up to six recent
   * history posters in a horizontal strip, and a grid of shortcuts.
   */
  void account(JSONObject account) {
    frame("我的", "ME");
    browser.handouMode("account");
    LinearLayout header = column();
    header.setPadding(dp(20), dp(20), dp(20), dp(20));
    header.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
      new int[]{bg == 0xFF11151A ? 0xFF3D3027 : 0xFFFFE9D8, bg}));
    ImageView icon = new ImageView(host);
    icon.setImageResource(R.drawable.app_icon);
    icon.setContentDescription("憨豆小鸡头像");
    LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(dp(62), dp(62));
    iconParams.gravity = Gravity.CENTER;
    iconParams.bottomMargin = dp(8);
    header.addView(icon, iconParams);
    TextView name = label("憨豆影友", 22, text);
    name.setGravity(Gravity.CENTER);
    header.addView(name);
    // date() turns the server's expiresAt instant into a local calendar date, or into a
    // placeholder word if it cannot be parsed.
    TextView expiry = label("观看权益至 " + date(account.optString("expiresAt")), 12, muted);
    expiry.setGravity(Gravity.CENTER);
    header.addView(expiry);
    body.addView(header);
    section("观看历史", body);
    JSONArray history = browser.handouHistory();
    if (history.length() == 0) body.addView(label("还没有观看记录，去首页发现好片吧", 13, muted));
    else {
      HorizontalScrollView scroll = new HorizontalScrollView(host);
      LinearLayout row = new LinearLayout(host);
      // Only the first six history entries are shown; the full list opens through the button added
      // after the strip.
      for (int index = 0; index < Math.min(6, history.length()); index += 1) {
        JSONObject value = history.optJSONObject(index);
        LinearLayout item = column();
        item.setPadding(0, 0, dp(8), 0);
        item.addView(browser.handouPoster(value, 84), new LinearLayout.LayoutParams(dp(104), dp(84)));
        TextView title = label(value.optString("title"), 11, text); title.setMaxLines(1); title.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(title);
        item.setOnClickListener(view -> browser.handouDetails(value));
        row.addView(item, new LinearLayout.LayoutParams(dp(112), -2));
      }
      scroll.addView(row);
      body.addView(scroll);
      body.addView(button("全部观看历史 ›", browser::handouHistoryScreen));
    }
    section("常用功能", body);
    String[] names = {"☆\n我的收藏", "↓\n我的下载", "↗\n分享APP", "♧\n系统消息", "⚙\n设置", "♔\n会员权益与套餐", "◇\n邀请好友", "♧\n领取奖励", "▣\n兑换会员卡", "☷\n我的片单"};
    // Actions are matched to names by array index, so both arrays must keep the same order and
    // length. Two entries lead to the same invitations screen.
    Runnable[] actions = {() -> library("favorites", "我的收藏"), this::downloads, this::shareApp, this::messages, this::settings,
      host::openMembership, host::openInvitations, host::openInvitations, host::openRedeemCard, this::myLists};
    LinearLayout grid = column(); grid.setBackground(round(panel, 14)); grid.setPadding(dp(4), dp(8), dp(4), dp(8));
    // four shortcuts per row, empty cells pad the last row
    for (int rowStart = 0; rowStart < names.length; rowStart += 4) {
      LinearLayout row = new LinearLayout(host);
      // Lays the 10 shortcuts out in rows starting at 0, 4 and 8. The last row holds items 8 and 9
      // plus two empty views, so every cell keeps a quarter of the width.
      for (int column = 0; column < 4; column += 1) {
        int item = rowStart + column;
        if (item < names.length) {
          TextView view = button(names[item], actions[item]);
          view.setTextSize(12); view.setBackgroundColor(Color.TRANSPARENT); view.setPadding(dp(3), dp(8), dp(3), dp(8));
          row.addView(view, new LinearLayout.LayoutParams(0, dp(76), 1));
        } else row.addView(new View(host), new LinearLayout.LayoutParams(0, dp(76), 1));
      }
      grid.addView(row);
    }
    body.addView(grid);
  }
  void section(String value, LinearLayout target) {
    TextView view = label(value, 17, text); view.setTypeface(null, Typeface.BOLD);
    view.setPadding(0, dp(20), 0, dp(10)); target.addView(view);
  }
  /**
   * Offers the three lists and stores the choice under "list-0", "list-1" or "list-2" by dialog
   * index. Unlike toggleFavorite, it always inserts: the video goes first, any older copy with the
   * same id is dropped and the list is capped at 300, so re-adding a video moves it to the front.
   */
  void playlist(JSONObject video) {
    String[] names = {"想看", "在看", "已看"};
    new AlertDialog.Builder(host).setTitle("加入片单").setItems(names, (dialog, index) -> {
      String key = "list-" + index;
      JSONArray old = saved(key); JSONArray next = new JSONArray(); next.put(brief(video));
      for (int item = 0; item < old.length() && next.length() < 300; item += 1) {
        JSONObject value = old.optJSONObject(item);
        if (!value.optString("id").equals(video.optString("id"))) next.put(value);
      }
      host.getSharedPreferences("handou-library", MainActivity.MODE_PRIVATE).edit().putString(key, next.toString()).apply();
      toast("已加入" + names[index] + "片单");
    }).show();
  }
  /**
   * The label order must match playlist(), because the selected index picks the "list-N" key that
   * playlist() wrote.
   */
  void myLists() {
    new AlertDialog.Builder(host).setTitle("我的片单").setItems(new String[]{"想看", "在看", "已看"},
      (dialog, index) -> library("list-" + index, new String[]{"想看", "在看", "已看"}[index])).show();
  }
  /**
   * Shows a stored list as one button per entry. Each button opens details from the stored brief
   * copy, not from fresh server data.
   */
  void library(String key, String title) {
    frame(title, "ME"); JSONArray items = saved(key);
    if (items.length() == 0) body.addView(label("暂无记录", 16, muted));
    for (int index = 0; index < items.length(); index += 1) {
      JSONObject value = items.optJSONObject(index);
      body.addView(button(value.optString("title") + " ›", () -> browser.handouDetails(value)));
    }
    body.addView(button("返回我的", () -> browser.handouTab("ME")));
  }
  /**
   * Shares the installed package through a content URI whose authority is the package name plus
   * ".files". The ClipData and the read-permission flag let the receiving app open the URI. If no
   * activity can take the chooser intent, startActivity throws and a toast is shown instead.
   */
  void shareApp() {
    Intent send = new Intent(Intent.ACTION_SEND);
    send.setType("application/vnd.android.package-archive");
    Uri uri = Uri.parse("content://" + host.getPackageName() + ".files/app.apk");
    send.putExtra(Intent.EXTRA_STREAM, uri);
    send.putExtra(Intent.EXTRA_TEXT, "憨豆 · " + BuildConfig.VERSION_NAME);
    send.setClipData(ClipData.newRawUri("憨豆安装包", uri)); send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    try { host.startActivity(Intent.createChooser(send, "分享憨豆安装包")); }
    catch (Exception error) { toast("没有可分享安装包的应用"); }
  }
  /**
   * A static notice screen under the "ME" tab; it makes no network call.
   */
  void messages() {
    frame("系统消息", "ME"); body.addView(label("欢迎使用憨豆", 20, text)); body.addView(label("0.19.0 更新：精选榜单、收藏、讨论与影评、语言筛选和新版我的页面。", 15, muted));
    body.addView(label("此处展示随版本发布的系统公告。", 12, muted)); body.addView(button("返回我的", () -> browser.handouTab("ME")));
  }
  /**
   * Parses an ISO-8601 instant and returns the calendar date in the Asia/Shanghai zone. Any parse
   * failure, including a missing value, yields the placeholder text.
   */
  String date(String value) {
    try { return Instant.parse(value).atZone(ZoneId.of("Asia/Shanghai")).toLocalDate().toString(); }
    catch (Exception error) { return "待刷新"; }
  }
  void settings() {
    frame("设置", "ME");
    // The caption shows the current stored state. Tapping inverts the flag and recreates the
    // activity, because the palette fields can only change in the constructor.
    body.addView(button("深色模式                              " + (host.getSharedPreferences("handou", MainActivity.MODE_PRIVATE).getBoolean("dark", false) ? "开启" : "关闭"), () -> {
      host.getSharedPreferences("handou", MainActivity.MODE_PRIVATE).edit().putBoolean("dark", !host.getSharedPreferences("handou", MainActivity.MODE_PRIVATE).getBoolean("dark", false)).apply();
      host.recreate();
    }));
    body.addView(button("免责声明                              ›", () -> notice("免责声明", "影片信息和线路由服务端维护。内容权利归相应权利人所有；发现错误或权利问题请通过运营方公布的渠道反馈。未经许可不得传播、销售或复制内容。")));
    body.addView(button("隐私政策                              ›", () -> notice("隐私政策",
      "本机保存登录凭据、收藏、观看记录和设置；服务端处理账号、会员权益、播放授权、订单及主动提交的讨论和影评。讨论审核后公开，公开作者名称使用用户编号尾号。应用不读取通讯录。请勿在讨论中填写个人敏感信息。此页为当前功能的数据处理说明，正式发布前需由运营方补充主体、联系方式、保存期限和注销渠道。")));
    body.addView(button("版本检测                   v" + BuildConfig.VERSION_NAME, this::version));
    body.addView(button("清除缓存                              ›", () -> new AlertDialog.Builder(host).setTitle("清除缓存")
      .setMessage("清理封面与列表缓存，保留登录、收藏和观看记录。")
      .setPositiveButton("清除", (dialog, which) -> { PosterCache.trimMemory(); browser.handouClearCache(); clean(host.getCacheDir()); toast("缓存已清理"); })
      .setNegativeButton("取消", null).show()));
    body.addView(button("联系我们                              ›", () -> notice("联系我们", "运营方尚未配置对外联系邮箱。请通过向你提供安装包的服务渠道反馈。")));
    body.addView(button("服务器设置                            ›", host::openServerSettings));
    body.addView(button("退出当前账号                          ›", () -> new AlertDialog.Builder(host)
      .setMessage("确认退出当前账号？").setPositiveButton("退出", (dialog, which) -> host.logoutAccount())
      .setNegativeButton("取消", null).show()));
    body.addView(button("返回我的", () -> browser.handouTab("ME")));
  }
  void notice(String title, String text) {
    new AlertDialog.Builder(host).setTitle(title).setMessage(text).setPositiveButton("关闭", null).show();
  }
  /**
   * Deletes depth-first, emptying each subdirectory before deleting it so the delete can succeed.
   * The top folder itself is kept. listFiles() returns null for a non-directory or on an I/O
   * error, and the method then does nothing.
   */
  void clean(File folder) {
    File[] children = folder.listFiles(); if (children == null) return;
    for (File child : children) { if (child.isDirectory()) clean(child); child.delete(); }
  }
  /**
   * Fetches release.json from the server base URL with any trailing slashes removed, so joining
   * the path never doubles a slash. It uses 8-second connect and read timeouts and reads at most
   * 32768 bytes. The connection is closed in finally on every path, and the dialog shows "未知" when
   * the version field is absent.
   */
  void version() {
    host.navigate(() -> {
      HttpURLConnection connection = (HttpURLConnection) new URL(host.api.baseUrl.replaceAll("/+$", "") + "/download/release.json").openConnection();
      try { connection.setConnectTimeout(8000); connection.setReadTimeout(8000);
        try (InputStream input = connection.getInputStream()) { return new JSONObject(new String(input.readNBytes(32768), StandardCharsets.UTF_8)); }
      } finally { connection.disconnect(); }
    }, latest -> notice("版本检测", "当前版本：" + BuildConfig.VERSION_NAME + "\n服务器发布版本：" + ((JSONObject) latest).optString("version", "未知") + "\n测试版可能高于已公开下载的版本。"),
      () -> toast("暂时无法检查版本，请稍后重试"));
  }
  /**
   * Lists stored download records, each with a live status from DownloadManager. A record whose id
   * has no row keeps the "record invalid" text, and any status other than success, failure or
   * paused shows as in progress.
   */
  void downloads() {
    frame("我的下载", "ME");
    JSONArray downloads = saved("downloads");
    if (downloads.length() == 0) body.addView(label("暂无下载。播放页只支持服务端允许离线保存的 MP4 片源。", 14, muted));
    DownloadManager manager = (DownloadManager) host.getSystemService(MainActivity.DOWNLOAD_SERVICE);
    for (int index = 0; index < downloads.length(); index += 1) {
      JSONObject entry = downloads.optJSONObject(index);
      long id = entry.optLong("downloadId"); String status = "记录已失效";
      try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(id))) {
        if (cursor != null && cursor.moveToFirst()) {
          int value = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
          status = value == DownloadManager.STATUS_SUCCESSFUL ? "已完成" : value == DownloadManager.STATUS_FAILED ? "下载失败" : value == DownloadManager.STATUS_PAUSED ? "已暂停" : "下载中";
        }
      }
      body.addView(button(entry.optString("title") + " · " + status, () -> {
        // The lookup returns null until the download has finished successfully, so tapping an
        // unfinished item only shows a toast.
        Uri file = manager.getUriForDownloadedFile(id);
        if (file == null) { toast("下载未完成或文件不存在"); return; }
        try { Intent intent = new Intent(Intent.ACTION_VIEW); intent.setDataAndType(file, "video/mp4"); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); host.startActivity(intent); }
        catch (Exception error) { toast("没有可打开此视频的应用"); }
      }));
    }
    // Refresh re-queries every status by rebuilding the whole screen.
    body.addView(button("刷新", this::downloads));
    body.addView(button("返回我的", () -> browser.handouTab("ME")));
  }
  /**
   * Builds the detail panel as a standalone ScrollView that the host embeds; it does not call
   * frame(), so root and body are left alone. Tab buttons change detailTab and ask the host to
   * rebuild. The discussion and review tabs hand off to community() at page 1, while the video tab
   * shows the title, summary, actions and episodes.
   */
  View playerDetails(JSONObject video) {
    ScrollView scroll = new ScrollView(host); LinearLayout page = column();
    page.setPadding(dp(14), 0, dp(14), dp(30)); page.setBackgroundColor(bg); scroll.addView(page);
    LinearLayout tabs = new LinearLayout(host);
    for (String tab : new String[]{"video", "discussion", "review"}) {
      TextView item = button(tab.equals("video") ? "视频" : tab.equals("discussion") ? "讨论" : "影评", () -> { detailTab = tab; host.refreshEmbeddedDetails(); });
      item.setTextColor(detailTab.equals(tab) ? accent : muted); tabs.addView(item, new LinearLayout.LayoutParams(0, dp(46), 1));
    }
    page.addView(tabs);
    if (!detailTab.equals("video")) { community(page, video, detailTab.equals("review") ? "review" : "discussion", 1); return scroll; }
    TextView title = label(video.optString("title"), 23, text); title.setTypeface(null, Typeface.BOLD); page.addView(title);
    page.addView(button("简介 ›", () -> notice(video.optString("title"), Html.fromHtml(video.optString("description"), Html.FROM_HTML_MODE_LEGACY).toString())));
    page.addView(label(video.optString("category") + " · " + video.optString("year"), 12, muted));
    LinearLayout actions = new LinearLayout(host);
    actions.addView(button("↓\n下载", host::downloadCurrentVideo), new LinearLayout.LayoutParams(0, dp(70), 1));
    // After the toggle the host rebuilds the panel, which re-reads favorites and updates the star.
    actions.addView(button((favorite(video) ? "★" : "☆") + "\n收藏", () -> { toggleFavorite(video); host.refreshEmbeddedDetails(); }),
      new LinearLayout.LayoutParams(0, dp(70), 1));
    actions.addView(button("＋\n加入片单", () -> playlist(video)), new LinearLayout.LayoutParams(0, dp(70), 1));
    actions.addView(button("↗\n分享", () -> {
      Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("text/plain");
      intent.putExtra(Intent.EXTRA_TEXT, "我在憨豆看《" + video.optString("title") + "》，一起来看：" + host.api.baseUrl + "/download/");
      host.startActivity(Intent.createChooser(intent, "分享影片"));
    }), new LinearLayout.LayoutParams(0, dp(70), 1));
    // Episodes are appended by the browser below the action row.
    page.addView(actions); browser.handouEpisodes(page, video); return scroll;
  }
  /**
   * Shows a placeholder, then loads one page of discussions or reviews. Both the success and
   * failure paths remove every child after index 0, the tab row, so the placeholder and any
   * previous page vanish. Paging buttons re-enter this method on the same page layout.
   */
  void community(LinearLayout page, JSONObject video, String kind, int discussionPage) {
    page.addView(label("正在读取…", 14, muted));
    host.navigate(() -> host.api.call("/documentary/films/" + video.optString("id") + "/community?kind=" + kind + "&page=" + discussionPage, null), value -> {
      // keep the tab row, replace everything below it
      while (page.getChildCount() > 1) page.removeViewAt(1); JSONObject data = (JSONObject) value;
      // Only reviews show the aggregate score header, and a zero count replaces the score with a
      // "no rating" title.
      if (kind.equals("review")) section(data.optInt("ratingCount") == 0 ? "暂无公开评分" : data.optDouble("rating") + " / 10 · " + data.optInt("ratingCount") + "人已评", page);
      page.addView(label(data.optString("notice"), 11, muted));
      page.addView(button(kind.equals("review") ? "评价这部影片" : "也来说一句", () -> compose(video, kind)));
      JSONArray items = data.optJSONArray("items");
      if (items == null || items.length() == 0) page.addView(label("还没有内容，分享你的观影感受吧", 15, muted));
      else for (int index = 0; index < items.length(); index += 1) {
        JSONObject entry = items.optJSONObject(index); LinearLayout card = column(); card.setPadding(dp(12), dp(8), dp(12), dp(12));
        // Entries still pending moderation get a suffix marking them visible only to the author.
        card.setBackground(round(panel, 10)); card.addView(label(entry.optString("author") + (entry.optString("status").equals("pending") ? " · 待审核（仅自己可见）" : ""), 12, muted));
        // Draws one star per score point and doubles the score for the number. A score of 4 shows
        // four stars and "8分".
        if (kind.equals("review")) card.addView(label("★".repeat(entry.optInt("score")) + " · " + entry.optInt("score") * 2 + "分", 14, accent));
        card.addView(label(entry.optString("text"), 15, text)); page.addView(card);
      }
      // 20 entries per page
      if (discussionPage > 1) page.addView(button("上一页", () -> community(page, video, kind, discussionPage - 1)));
      // Pages hold 20 entries, and a next button appears while total exceeds the entries shown so
      // far. With a total of 45, page 2 offers next (45 > 40) but page 3 does not (45 > 60 is
      // false).
      if (data.optInt("total") > discussionPage * 20) page.addView(button("下一页", () -> community(page, video, kind, discussionPage + 1)));
    }, () -> { while (page.getChildCount() > 1) page.removeViewAt(1); page.addView(button("读取失败，点击重试", () -> community(page, video, kind, discussionPage))); });
  }
  /**
   * Builds a submit dialog with a 1000-character limit and, for reviews, a five-star bar that
   * defaults to 4. The score is sent for both kinds, since the payload always includes the rating.
   */
  void compose(JSONObject video, String kind) {
    LinearLayout form = column(); form.setPadding(dp(20), 0, dp(20), 0);
    RatingBar rating = new RatingBar(host); rating.setNumStars(5); rating.setStepSize(1); rating.setRating(4);
    if (kind.equals("review")) form.addView(rating);
    EditText editor = new EditText(host); editor.setHint(kind.equals("review") ? "写下你的影评" : "分享观影感受");
    editor.setMinLines(3); editor.setMaxLines(6); editor.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
    form.addView(editor);
    // The positive button gets no handler here. Its real handler is attached once the dialog is
    // shown, because getButton() only returns the button after show().
    AlertDialog dialog = new AlertDialog.Builder(host).setTitle(kind.equals("review") ? "发表影评" : "参与讨论")
      .setView(form).setPositiveButton("提交", null).setNegativeButton("取消", null).create();
    // own click handler so the dialog stays open on empty input or failed submit
    dialog.setOnShowListener(item -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
      String value = editor.getText().toString().trim();
      // Whitespace-only input counts as empty; the error is set on the field and the dialog stays
      // open.
      if (value.isEmpty()) { editor.setError("请输入内容"); return; }
      JSONObject payload = new JSONObject(); try { payload.put("text", value).put("score", (int) rating.getRating()); } catch (Exception ignored) {}
      // Disabling the button blocks duplicate submissions while the request runs. The failure
      // callback re-enables it, and success dismisses the dialog and refreshes the panel.
      dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
      host.navigate(() -> host.api.call("/documentary/films/" + video.optString("id") + "/community?kind=" + kind, payload), ignored -> {
        dialog.dismiss(); toast("已提交，审核后公开"); host.refreshEmbeddedDetails();
      }, () -> dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true));
    }));
    dialog.show();
  }
  /**
   * Every message here uses the long toast duration.
   */
  void toast(String value) { Toast.makeText(host, value, Toast.LENGTH_LONG).show(); }
}
