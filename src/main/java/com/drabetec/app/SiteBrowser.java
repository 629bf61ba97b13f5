/*
 * Builds and redraws the whole video-site browsing interface in code: catalog pages, film details
 * with sources and episodes, browsing history, phone filters and tabs, and the episode panels
 * shown during playback. Catalog, detail and history screens are rebuilt from scratch by frame, or
 * by mobileFrame on phones. Those methods replace the shared content, loadingBar and
 * loadingMessage fields, so a render method must call one of them before adding views. Requests go
 * through host.navigate with a request lambda and a result lambda, and catalog pages and film
 * details are kept in small time-limited caches keyed by request path and film id. A timed poll
 * compares the server revision with the last one seen and, when it changes, empties the caches and
 * redraws the current catalog or detail; a change of API base URL or token clears them the next
 * time a screen is opened.
 */
package com.drabetec.app;

import android.app.AlertDialog;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Random;
import java.util.UUID;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class SiteBrowser {
    private final MainActivity host;
    /**
     * Created lazily by handou() and reused afterwards; read it through that method, since the
     * field stays null until first needed.
     */
    private HandouUi handou;
    /**
     * Theme colours are fixed once, in the constructor, from the phone flag and the dark
     * preference, so a later preference change only shows in a new SiteBrowser.
     */
    private final int BG;
    private static final int OLD_BG = 0xFF111111;
    private final int PANEL;
    private final int WHITE;
    private final int MUTED;
    private final int ACCENT;

    /**
     * Returns the single HandouUi for this browser, creating it with the host and this object on
     * first use.
     */
    private HandouUi handou() {
        if (handou == null) handou = new HandouUi(host, this);
        return handou;
    }
    /**
     * Category menu from the server. An empty array means it is not loaded, and the next open then
     * requests it again; it is reset on an identity change and on a revision change.
     */
    private JSONArray categories = new JSONArray();
    private String category = "ALL";
    private String query = "";
    /**
     * page is 1-based; sourceIndex is a position in the current film's sources array; episodeBatch
     * selects a 48-episode slice of that source.
     */
    private int page = 1, sourceIndex = 0, episodeBatch = 0;
    /**
     * Set from the episode's index field when play starts; the code treats it as a 1-based number,
     * so playingEpisode - 1 is used as an array position.
     */
    private int playingEpisode = 1;
    private LinearLayout content;
    private ProgressBar loadingBar;
    private TextView loadingMessage;
    /**
     * Latest entitlement shown on the phone account screen; membershipFetchedAt records when it
     * was set so mobileAccount can skip refreshing for 30 seconds.
     */
    private JSONObject membership;
    /**
     * lastDetail is the film behind the detail screen and player panels; lastCatalog is the last
     * rendered catalog response, reused by relayout and the landscape filter toggle.
     */
    private JSONObject lastDetail;
    private JSONObject lastCatalog;
    /**
     * True while the detail screen is current; back, relayout and pollVersion use it to decide
     * what to redraw.
     */
    private boolean detailVisible;
    /**
     * Last revision seen in a catalog or detail response; -1 means none yet, and pollVersion
     * reacts to a change only after a real value has been recorded.
     */
    private long catalogRevision = -1L;
    /**
     * Revision reported with the category menu; it stays as it was when the menu is reused from
     * memory.
     */
    private long menuRevision = -1L;
    /**
     * Earliest elapsed-realtime moment for the next version request; the initial 0 lets the first
     * eligible poll go out at once.
     */
    private long nextVersionPoll = 0L;
    private final Handler syncHandler = new Handler(Looper.getMainLooper());
    /**
     * Kept in a field so removeCallbacks can find the same Runnable that was posted.
     */
    private final Runnable versionPoll = this::pollVersion;
    /**
     * Both cache lifetimes are two minutes, measured with elapsedRealtime so wall-clock changes do
     * not affect them.
     */
    private static final int CATALOG_TTL_MS = 120_000;
    private static final int DETAIL_TTL_MS = 120_000;
    /**
     * Access-ordered map (third constructor argument true): each get moves an entry to the end, so
     * cachePage's removal of the first key drops the least recently used page.
     */
    private final LinkedHashMap<String, JSONObject> pageCache = new LinkedHashMap<>(24, 0.75f, true);
    /**
     * Insertion time per catalog path, kept in step with pageCache; an entry removed from one is
     * removed from the other.
     */
    private final HashMap<String, Long> pageTimes = new HashMap<>();
    /**
     * Film details by film id, also access-ordered, trimmed to 8 entries in details().
     */
    private final LinkedHashMap<String, JSONObject> detailCache = new LinkedHashMap<>(8, 0.75f, true);
    /**
     * identity() always contains a newline, so this initial value never matches and the first
     * check resets state.
     */
    private String cacheIdentity = "";
    private final HashMap<String, Long> detailTimes = new HashMap<>();
    private long membershipFetchedAt;
    /**
     * Whether the landscape phone filter rows are expanded; it lives on the object, so it survives
     * every redraw.
     */
    private boolean showLandscapeFilters;
    /**
     * Selected phone bottom tab: HOME, RANK or ME.
     */
    private String mobileTab = "HOME";
    /**
     * Kind of screen that is current, read by pollVersion and relayout; this class sets catalog,
     * history and account, and relayout also checks ranking, which arrives through handouMode.
     */
    private String mobileMode = "catalog";
    /**
     * Phone filter values by key (genre, area, language, year); a missing key reads as an empty
     * string and means no filter.
     */
    private JSONObject filters = new JSONObject();
    /**
     * Phone sort order sent to the server: newest, hot or rating.
     */
    private String sort = "newest";

    SiteBrowser(MainActivity host) {
        this.host = host;
        // Dark colours apply only to the phone layout and only when the stored dark preference is
        // set; the non-phone layout always uses its own fixed palette.
        boolean phone = host.isPhoneUi();
        boolean dark = phone && host.getSharedPreferences("handou", MainActivity.MODE_PRIVATE).getBoolean("dark", false);
        BG = dark ? 0xFF11151A : phone ? 0xFFF5F5F7 : OLD_BG;
        PANEL = dark ? 0xFF222830 : phone ? 0xFFEDEDF0 : 0xFF202329;
        WHITE = dark ? 0xFFEEEEEE : phone ? 0xFF222222 : 0xFFEEEEEE;
        MUTED = dark ? 0xFFA3ABB5 : phone ? 0xFF85858C : 0xFF9BA1AC;
        ACCENT = phone ? 0xFFFF8B21 : 0xFF06C6C8;
    }

    /**
     * Joins base URL and token, so switching either one gives a different identity.
     */
    private String identity() {
        return host.api.baseUrl + "\n" + host.api.token;
    }

    /**
     * Called before catalog, detail and account screens open. On a changed identity it discards
     * cached pages and details, the category menu, the last detail and the membership, so nothing
     * fetched under the previous URL or token is shown again.
     */
    private void checkCacheIdentity() {
        if (cacheIdentity.equals(identity())) {
            return;
        }
        pageCache.clear();
        pageTimes.clear();
        detailCache.clear();
        detailTimes.clear();
        categories = new JSONArray();
        lastDetail = null;
        membership = null;
        cacheIdentity = identity();
    }

    /**
     * Stores a catalog response with the current time, then trims to 16 entries from the front.
     * Because pageCache is access-ordered, the front is the least recently read page: with 16
     * cached, adding a 17th removes the one read longest ago, together with its timestamp.
     */
    private void cachePage(String key, JSONObject value) {
        pageCache.put(key, value);
        pageTimes.put(key, SystemClock.elapsedRealtime());
        while (pageCache.size() > 16) {
            String first = pageCache.keySet().iterator().next();
            pageCache.remove(first);
            pageTimes.remove(first);
        }
    }

    /**
     * Converts dp to pixels with rounding; at density 2.0, dp(4.5f) gives 9.
     */
    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    /**
     * The wide layout is used only on non-phone UIs at least 800dp wide; it adds the side menu and
     * the extra top-bar actions.
     */
    private boolean wide() {
        return !host.isPhoneUi() && host.getResources().getConfiguration().screenWidthDp >= 800;
    }

    /**
     * Phone grids use 5 columns in landscape and 3 in portrait; other devices step by width, so
     * 1000dp gives 5, 700dp gives 4 and 500dp gives 2.
     */
    private int columns() {
        if (host.isPhoneUi()) return host.getResources().getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE ? 5 : 3;
        int width = host.getResources().getConfiguration().screenWidthDp;
        return width >= 1200 ? 6 : width >= 800 ? 5 : width >= 600 ? 4 : 2;
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radius));
        return drawable;
    }

    private TextView label(String text, int size, int color) {
        TextView view = host.text(text, size, color);
        view.setPadding(0, dp(4), 0, dp(4));
        return view;
    }

    /**
     * Removes zero-width spaces and trims; null becomes the empty string so callers can use the
     * result directly.
     */
    private String clean(String value) {
        return value == null ? "" : value.replace("\u200b", "").trim();
    }

    /**
     * Resolves a category id in order: the two fixed ids, then the loaded menu, then the built-in
     * table, and finally the id itself when nothing matches.
     */
    private String name(String id) {
        if ("ALL".equals(id)) return "首页";
        if ("LIVE".equals(id)) return "电视";
        for (int i = 0; i < categories.length(); i++) {
            JSONObject item = categories.optJSONObject(i);
            if (item != null && id.equals(item.optString("id"))) return item.optString("name");
        }
        // Fallback names used while the menu is empty or lacks the id.
        return switch (id) {
            case "TVPLAY" -> "电视剧";
            case "COMIC" -> "动漫";
            case "MOVIE" -> "电影";
            case "MOVIE_4K" -> "纪录片";
            case "TVSHOW" -> "综艺";
            case "MOVIE_ZB" -> "少儿";
            case "OUMEIJU" -> "欧美";
            case "HANGUOJU" -> "日韩";
            default -> id;
        };
    }

    /**
     * Builds the focusable button used throughout. Active buttons get accent text and their own
     * background; gaining focus swaps in a focus background, and losing it restores the active or
     * panel background.
     */
    private TextView action(String title, boolean active, Runnable click) {
        TextView view = label(title, 15, active ? ACCENT : WHITE);
        view.setGravity(Gravity.CENTER_VERTICAL);
        view.setPadding(dp(16), dp(12), dp(16), dp(12));
        view.setBackground(background(active ? 0xFF173B3E : PANEL, 9));
        view.setFocusable(true);
        view.setClickable(true);
        view.setOnFocusChangeListener((v, on) -> view.setBackground(
                background(on ? 0xFF315A60 : active ? 0xFF173B3E : PANEL, 9)));
        view.setOnClickListener(v -> click.run());
        return view;
    }

    /**
     * Stores the given entitlement and stamps its time so the account tab does not refetch for 30
     * seconds, selects the home tab and opens page 1 of ALL.
     */
    void home(JSONObject entitlement) {
        checkCacheIdentity();
        membership = entitlement;
        membershipFetchedAt = SystemClock.elapsedRealtime();
        mobileTab = "HOME";
        open("ALL", 1, "");
    }

    /**
     * Restarts polling with a random first delay of 15 to 75 seconds; removing the callback first
     * keeps only one poll pending.
     */
    void resumeSync() {
        syncHandler.removeCallbacks(versionPoll);
        syncHandler.postDelayed(versionPoll, 15_000 + new Random().nextInt(60_000));
    }

    /**
     * Polling stays stopped until resumeSync is called again.
     */
    void pauseSync() {
        syncHandler.removeCallbacks(versionPoll);
    }

    /**
     * Runs on the main looper and reposts itself every 15 seconds until paused. A request goes out
     * only on the catalog screen, with the site UI active, no navigation busy, a non-empty token,
     * nothing playing, and the 90 to 150 second spacing reached.
     */
    private void pollVersion() {
        // Returning here without reposting ends the loop for a destroyed activity.
        if (host.isDestroyed()) return;
        if (mobileMode.equals("catalog") && host.isSiteUiActive() &&
                !host.isNavigationBusy() && !host.api.token.isEmpty() &&
                !host.isSitePlaying() &&
                SystemClock.elapsedRealtime() >= nextVersionPoll) {
            // The next allowed time is set before the request is made, so the 15-second ticks do
            // not send again while this one is outstanding or after it fails.
            nextVersionPoll = SystemClock.elapsedRealtime() + 90_000 + new Random().nextInt(60_000);
            host.navigate(() -> host.api.call("/documentary/version", null),
                    result -> {
                        // A response without a revision yields -1, which differs from any recorded
                        // revision and so also leads to a refresh.
                        long revision = ((JSONObject) result).optLong("revision", -1L);
                        // Nothing happens until a revision has been seen. On a change the menu and
                        // both caches are emptied, so the redraw below has to fetch fresh data.
                        if (catalogRevision >= 0 && revision != catalogRevision) {
                            categories = new JSONArray();
                            pageCache.clear();
                            pageTimes.clear();
                            detailCache.clear();
                            detailTimes.clear();
                            // Redraws the detail if one is showing, otherwise the current
                            // category, page and search; both miss the emptied caches and request
                            // again.
                            if (detailVisible && lastDetail != null) details(lastDetail);
                            else open(category, page, query);
                        }
                    });
        }
        syncHandler.postDelayed(versionPoll, 15_000);
    }

    /**
     * Opens page 1 of a category with no search text.
     */
    void category(String id) {
        open(id, 1, "");
    }

    /**
     * Shows a catalog page for a category, page number and search text. A cached response younger
     * than two minutes is drawn with no request; an older one is drawn at once while a new copy is
     * requested; with nothing cached a placeholder frame is drawn.
     */
    private void open(String id, int targetPage, String search) {
        checkCacheIdentity();
        // Pending navigation is cancelled before the screen changes.
        host.cancelNavigation();
        // The fields are set before any drawing because frame, renderCatalog and the pager read
        // them.
        category = id;
        page = targetPage;
        query = search;
        detailVisible = false;
        mobileMode = "catalog";
        // The path doubles as the cache key, so every combination of category, page, search, and
        // phone sort and filters is cached separately. Example: MOVIE, page 2, no search,
        // non-phone UI gives /documentary/catalog?category=MOVIE&page=2&pageSize=24&q= .
        String catalogPath = "/documentary/catalog?category=" + Uri.encode(id) +
                "&page=" + targetPage + "&pageSize=24&q=" + Uri.encode(search) +
                mobileQuery();
        JSONObject cached = pageCache.get(catalogPath);
        long cachedAge = SystemClock.elapsedRealtime() -
                pageTimes.getOrDefault(catalogPath, 0L);
        // Fresh hit: draw and return without a request or loading indicator.
        if (cached != null && cachedAge < CATALOG_TTL_MS) {
            renderCatalog(cached);
            return;
        }
        if (cached != null) renderCatalog(cached);
        else {
            // Placeholder screen; on phone the filter area is built from an empty response, so
            // each filter row shows only its all-values chip.
            frame("片库", "", true);
            if (host.isPhoneUi()) mobileFilters(new JSONObject());
            content.addView(label("正在加载" + name(id) + "…", 16, MUTED));
        }
        // The loading bar and message belong to the frame just drawn, so this must come after
        // renderCatalog or frame above.
        loadingBar.setVisibility(View.VISIBLE);
        loadingMessage.setText("正在加载" + name(id) + "…");
        loadingMessage.setVisibility(View.VISIBLE);
        loadingMessage.setOnClickListener(null);
        // The request lambda fetches the catalog and, only while the menu is empty, the category
        // list; it returns both with the menu revision in one array so the result lambda can store
        // them in one step.
        host.navigate(() -> {
            JSONObject catalog = (JSONObject) host.api.call(catalogPath, null);
            // The current menu and revision are read first so they can be returned unchanged when
            // no category request is needed.
            JSONArray menu = categories;
            long revision = menuRevision;
            if (menu.length() == 0) {
                JSONObject response = (JSONObject) host.api.call("/documentary/categories", null);
                menu = response.getJSONArray("categories");
                revision = response.optLong("revision", -1L);
            }
            return new Object[]{menu, catalog, revision};
        }, result -> {
            Object[] values = (Object[]) result;
            categories = (JSONArray) values[0];
            menuRevision = (Long) values[2];
            // The menu is stored before drawing so the new category tabs appear, and the catalog
            // is cached under its path first.
            cachePage(catalogPath, (JSONObject) values[1]);
            renderCatalog((JSONObject) values[1]);
        }, () -> {
            loadingBar.setVisibility(View.GONE);
            loadingMessage.setText("加载失败，点击重试");
            loadingMessage.setOnClickListener(v -> open(id, targetPage, search));
        });
    }

    /**
     * Rebuilds the non-phone screen: a top bar with search and actions, the loading widgets, an
     * optional side menu, and a scrolling column that becomes the new content field. browse gives
     * catalog chrome (category tabs, side menu); detail screens pass false and get a back button
     * instead. Phone UIs are sent to mobileFrame.
     */
    private void frame(String title, String subtitle, boolean browse) {
        if (host.isPhoneUi()) {
            mobileFrame(title, subtitle, browse);
            return;
        }
        host.beginSiteFrame();
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(BG);

        LinearLayout bar = new LinearLayout(host);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(20), dp(12), dp(20), dp(12));
        // Non-browse screens get a button back to page 1 of ALL.
        if (!browse) bar.addView(action("‹ 返回首页", false, () -> open("ALL", 1, "")));
        TextView logo = label("▶ 憨豆", wide() ? 23 : 18, WHITE);
        logo.setTypeface(null, Typeface.BOLD);
        bar.addView(logo);
        logo.setPadding(0, 0, dp(20), 0);
        EditText search = new EditText(host);
        search.setTextColor(WHITE);
        search.setHintTextColor(MUTED);
        search.setTextSize(15);
        search.setSingleLine(true);
        search.setHint("搜索影片、剧集");
        search.setText(query);
        search.setPadding(dp(18), 0, dp(18), 0);
        search.setBackground(background(0xFF252525, 28));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(search, new LinearLayout.LayoutParams(0, dp(46), 1));
        // The keyboard search action and the search button both open page 1 of the current
        // category with the trimmed text; empty text clears the search.
        search.setOnEditorActionListener((view, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                open(category, 1, search.getText().toString().trim());
                return true;
            }
            return false;
        });
        bar.addView(action("搜索", false, () -> open(category, 1, search.getText().toString().trim())));
        // Wide screens show these four actions in the bar; narrower ones get three of them as a
        // tools row under the heading, without the exit action.
        if (wide()) {
            bar.addView(action("片源中心", false, host::openSourceCenter));
            bar.addView(action("最近浏览", false, this::history));
            bar.addView(action("会员", false, host::openMembership));
            bar.addView(action("退出", false, host::logoutAccount));
        }
        page.addView(bar);

        // New loading widgets are made hidden for every frame; callers show them while a request
        // is pending.
        loadingBar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setIndeterminate(true);
        loadingBar.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        loadingBar.setVisibility(View.GONE);
        page.addView(loadingBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(3)));
        loadingMessage = label("", 12, MUTED);
        loadingMessage.setPadding(dp(24), 0, dp(24), 0);
        loadingMessage.setVisibility(View.GONE);
        page.addView(loadingMessage);

        LinearLayout body = new LinearLayout(host);
        page.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        // The side menu lists home and every loaded category; until the menu loads it holds only
        // home.
        if (wide() && browse) {
            ScrollView sideScroll = new ScrollView(host);
            sideScroll.setVerticalScrollBarEnabled(false);
            LinearLayout side = new LinearLayout(host);
            side.setOrientation(LinearLayout.VERTICAL);
            side.setPadding(dp(12), dp(10), dp(12), dp(20));
            addNav(side, "首页", "ALL");
            for (int i = 0; i < categories.length(); i++) {
                // This local category shadows the field only inside the loop; the tab row below
                // uses the field again.
                JSONObject category = categories.optJSONObject(i);
                if (category != null) addNav(side, name(category.optString("id")), category.optString("id"));
            }
            sideScroll.addView(side);
            body.addView(sideScroll, new LinearLayout.LayoutParams(dp(148), -1));
        }

        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        // content is replaced here, so views added earlier to the old content stay on the
        // discarded screen.
        content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(wide() ? 26 : 16), dp(8), dp(20), dp(26));
        scroll.addView(content, new FrameLayout.LayoutParams(-1, -2));
        body.addView(scroll, new LinearLayout.LayoutParams(0, -1, 1));

        // Browse screens also get a horizontal row of category tabs at the top of the content,
        // with the current category marked active.
        if (browse) {
            HorizontalScrollView tabs = new HorizontalScrollView(host);
            tabs.setHorizontalScrollBarEnabled(false);
            LinearLayout tabRow = new LinearLayout(host);
            tabRow.addView(action("全部", category.equals("ALL"), () -> open("ALL", 1, "")));
            for (int i = 0; i < categories.length(); i++) {
                JSONObject value = categories.optJSONObject(i);
                if (value != null) {
                    String id = value.optString("id");
                    tabRow.addView(action(name(id), category.equals(id), () -> open(id, 1, "")));
                }
            }
            tabs.addView(tabRow);
            content.addView(tabs);
        }

        TextView heading = label(title, wide() ? 27 : 23, WHITE);
        heading.setTypeface(null, Typeface.BOLD);
        heading.setPadding(0, dp(24), 0, dp(6));
        content.addView(heading);
        if (!subtitle.isEmpty()) content.addView(label(subtitle, 13, MUTED));
        if (!wide()) {
            LinearLayout tools = new LinearLayout(host);
            tools.addView(action("片源", false, host::openSourceCenter));
            tools.addView(action("最近浏览", false, this::history));
            tools.addView(action("会员", false, host::openMembership));
            content.addView(tools);
        }
        // The page replaces the whole activity content, and the host is told the site UI is
        // showing, which pollVersion checks.
        host.setContentView(page);
        host.markSiteUiActive();
    }

    /**
     * Adds a full-width 44dp side-menu entry that opens page 1 of its category.
     */
    private void addNav(LinearLayout side, String title, String id) {
        TextView item = action(title, category.equals(id), () -> open(id, 1, ""));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(44));
        params.bottomMargin = dp(4);
        side.addView(item, params);
    }

    /**
     * Draws a catalog response into a new frame and remembers it for relayout and the landscape
     * filter toggle. Pages round up at 24 items with a minimum of 1: total 50 gives (50 + 23) / 24
     * = 3 pages, total 0 gives 1.
     */
    private void renderCatalog(JSONObject response) {
        lastCatalog = response;
        mobileMode = "catalog";
        // Keeps the previous revision when the response carries none.
        catalogRevision = response.optLong("revision", catalogRevision);
        int total = response.optInt("total");
        int pages = Math.max(1, (total + 23) / 24);
        // The heading is the home title for ALL, the category name otherwise, or a search heading
        // when a query is set; LIVE counts are worded as channels.
        frame(query.isEmpty() ? (category.equals("ALL") ? "热门推荐" : name(category)) : "搜索结果",
                total + (category.equals("LIVE") ? " 个频道" : " 部") + " · 第 " + page + " / " + pages + " 页",
                true);
        if (host.isPhoneUi()) {
            mobileFilters(response);
            content.addView(label((mobileTab.equals("RANK") ? "热门排行" :
                    query.isEmpty() ? name(category) : "搜索结果") +
                    " · " + total + " 部", 14, MUTED));
        }
        JSONArray items = response.optJSONArray("items");
        if (items == null || items.length() == 0) {
            content.addView(label("没有找到相关影片", 18, MUTED));
        } else {
            grid(items);
        }
        // Previous and next buttons appear only when such a page exists, and they keep the current
        // category and query.
        LinearLayout pager = new LinearLayout(host);
        pager.setGravity(Gravity.CENTER);
        if (page > 1) pager.addView(action("上一页", false, () -> open(category, page - 1, query)));
        pager.addView(label("  " + page + " / " + pages + "  ", 15, MUTED));
        if (page < pages) pager.addView(action("下一页", false, () -> open(category, page + 1, query)));
        content.addView(pager);
    }

    /**
     * Lays items out in rows of columns() equally weighted cells; empty Views pad the last row so
     * its cards keep the same width. Example: 7 items in 3 columns give rows of 3, 3, then 1 card
     * and 2 spacers. A null item is skipped without a spacer, so its row has one cell fewer.
     */
    private void grid(JSONArray items) {
        for (int start = 0; start < items.length(); start += columns()) {
            LinearLayout row = new LinearLayout(host);
            row.setClipChildren(false);
            content.addView(row);
            for (int column = 0; column < columns(); column++) {
                int index = start + column;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                params.setMargins(0, dp(12), dp(host.isPhoneUi() ? 7 : 14), dp(8));
                View card;
                if (index < items.length()) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    card = card(item);
                } else {
                    card = new View(host);
                }
                row.addView(card, params);
            }
        }
    }

    /**
     * Builds a focusable poster card that opens the film's details when clicked; the note line is
     * added only on non-phone UIs.
     */
    private View card(JSONObject item) {
        String title = clean(item.optString("title"));
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setPadding(dp(3), dp(3), dp(3), dp(8));
        card.setBackground(background(BG, 10));
        card.setFocusable(true);
        card.setClickable(true);

        // LIVE cards use a fixed 110dp badge; other posters are sized from the screen width.
        // Example: 1000dp on a wide non-phone screen gives (1000 - 220) / 5 = 156, times 1.37 is
        // 213.72, rounded to 214dp; the division is integer, so its remainder is dropped before
        // scaling.
        int height;
        if (item.optString("categoryCode").equals("LIVE")) {
            height = 110;
        } else {
            int available = host.getResources().getConfiguration().screenWidthDp -
                    (wide() ? 220 : 50);
            height = Math.round((available / columns()) * 1.37f);
        }
        card.addView(poster(item, height), new LinearLayout.LayoutParams(-1, dp(height)));
        TextView name = label(title, host.isPhoneUi() ? 14 : 16, WHITE);
        name.setMaxLines(host.isPhoneUi() ? 2 : 1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(name);
        // Falls back to the category text when there is no description.
        TextView note = label(item.optString("description", item.optString("category")), 12, MUTED);
        note.setMaxLines(1);
        note.setEllipsize(TextUtils.TruncateAt.END);
        if (!host.isPhoneUi()) card.addView(note);

        // Focus changes the background and scales the card up by 2.5 percent, which marks the
        // current card during focus navigation.
        card.setOnFocusChangeListener((view, focused) -> {
            card.setBackground(background(focused ? 0xFF24484B : BG, 10));
            card.setScaleX(focused ? 1.025f : 1f);
            card.setScaleY(focused ? 1.025f : 1f);
        });
        card.setOnClickListener(view -> details(item));
        return card;
    }

    /**
     * Catalog posters are cropped to fill their cell.
     */
    private View poster(JSONObject item, int height) {
        return poster(item, height, false);
    }

    /**
     * original selects FIT_CENTER, showing the whole image, instead of CENTER_CROP. LIVE items get
     * a gradient badge with their title instead of an image.
     */
    private View poster(JSONObject item, int height, boolean original) {
        if (item.optString("categoryCode").equals("LIVE")) {
            FrameLayout badge = new FrameLayout(host);
            badge.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                    new int[]{0xFF153E4B, 0xFF172632}));
            TextView letter = label(item.optString("title"), 28, WHITE);
            letter.setTypeface(null, Typeface.BOLD);
            letter.setGravity(Gravity.CENTER);
            letter.setMaxLines(2);
            letter.setPadding(dp(8), 0, dp(8), 0);
            badge.addView(letter, new FrameLayout.LayoutParams(-1, -1));
            badge.setContentDescription(item.optString("title") + "频道图标");
            return badge;
        }
        // The title sits under the image, so it stays visible when there is no cover URL or the
        // image has not loaded.
        FrameLayout view = new FrameLayout(host);
        view.setBackground(background(PANEL, 10));
        TextView fallback = label(clean(item.optString("title")), 18, WHITE);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(dp(12), 0, dp(12), 0);
        view.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView image = new ImageView(host);
        image.setScaleType(original ? ImageView.ScaleType.FIT_CENTER
                : ImageView.ScaleType.CENTER_CROP);
        image.setContentDescription(item.optString("title") + "封面");
        view.addView(image, new FrameLayout.LayoutParams(-1, -1));
        // On phone the poster is clipped to its rounded background and shows the remarks, or the
        // description, on a strip along the bottom.
        if (host.isPhoneUi()) {
            view.setClipToOutline(true);
            TextView remark = label(item.optString("remarks", item.optString("description", "")), 11, 0xFFFFFFFF);
            remark.setMaxLines(1);
            remark.setEllipsize(TextUtils.TruncateAt.END);
            remark.setGravity(Gravity.RIGHT);
            remark.setPadding(dp(5), dp(4), dp(5), dp(4));
            remark.setBackgroundColor(0x66000000);
            view.addView(remark, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        }
        // Image loading starts only for a non-empty cover URL.
        String url = CoverArt.url(host, item);
        if (!url.isEmpty()) PosterCache.bind(image, url);
        return view;
    }

    /**
     * Opens a film's detail screen from a catalog, history or related item, reusing a cached
     * detail younger than two minutes. In both paths the first source and first episode batch are
     * selected and the item moves to the top of the history.
     */
    private void details(JSONObject item) {
        checkCacheIdentity();
        host.cancelNavigation();
        String id = item.optString("id");
        JSONObject cached = detailCache.get(id);
        long age = SystemClock.elapsedRealtime() - detailTimes.getOrDefault(id, 0L);
        if (cached != null && age < DETAIL_TTL_MS) {
            lastDetail = cached;
            episodeBatch = 0;
            sourceIndex = 0;
            remember(item);
            renderDetail();
            return;
        }
        // Shows the title with a loading subtitle while the episodes request runs.
        frame(clean(item.optString("title")), "正在读取播放线路…", false);
        loadingBar.setVisibility(View.VISIBLE);
        host.navigate(() -> host.api.call("/documentary/films/" + id + "/episodes", null), result -> {
            JSONObject detail = (JSONObject) result;
            lastDetail = detail;
            detailCache.put(id, detail);
            detailTimes.put(id, SystemClock.elapsedRealtime());
            // Same least-recently-used trimming as cachePage, capped at 8 details.
            while (detailCache.size() > 8) {
                String first = detailCache.keySet().iterator().next();
                detailCache.remove(first);
                detailTimes.remove(first);
            }
            episodeBatch = 0;
            sourceIndex = 0;
            // History records the item passed in, not the fetched detail.
            remember(item);
            renderDetail();
        }, () -> {
            loadingBar.setVisibility(View.GONE);
            content.addView(action("读取失败，点击重试", false, () -> details(item)));
        });
    }

    /**
     * Formats a detail field for display: null or JSON null becomes empty, an array is joined with
     * slashes, and anything else becomes its text. Example: ["a","b"] gives a / b.
     */
    private String meta(Object value) {
        if (value == null || value == JSONObject.NULL) return "";
        if (value instanceof JSONArray array) {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < array.length(); i++) {
                if (i > 0) text.append(" / ");
                text.append(array.optString(i));
            }
            return text.toString();
        }
        return String.valueOf(value);
    }

    /**
     * Draws the detail screen from lastDetail, sourceIndex and episodeBatch alone; source chips
     * and batch chips change those fields and call it again, and it is also handed to
     * host.playSite, so it must be repeatable from state.
     */
    private void renderDetail() {
        detailVisible = true;
        JSONObject film = lastDetail;
        catalogRevision = film.optLong("revision", catalogRevision);
        String title = clean(film.optString("title"));
        ArrayList<String> tags = new ArrayList<>();
        // Only non-blank tags join the subtitle, so a film without a year shows just category and
        // remarks.
        for (String value : new String[]{film.optString("category"), meta(film.opt("year")),
                film.optString("remarks")}) {
            if (!value.isBlank()) tags.add(value);
        }
        frame(title, String.join(" · ", tags), false);

        LinearLayout overview = new LinearLayout(host);
        overview.setOrientation(wide() ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        overview.setPadding(0, dp(16), 0, dp(18));
        content.addView(overview);
        FrameLayout poster = new FrameLayout(host);
        poster.addView(poster(film, 180, true), new FrameLayout.LayoutParams(-1, -1));
        // The overlay button plays the first available episode of the current source.
        poster.addView(action(film.optString("categoryCode").equals("LIVE") ? "▶ 播放电视" :
                        "▶ 选择下方剧集，开始播放", true, this::playFirst),
                new FrameLayout.LayoutParams(-1, dp(54), Gravity.BOTTOM));
        overview.addView(poster, new LinearLayout.LayoutParams(wide() ? dp(330) : -1, dp(180)));

        LinearLayout information = new LinearLayout(host);
        information.setOrientation(LinearLayout.VERTICAL);
        information.setPadding(dp(wide() ? 24 : 0), dp(wide() ? 0 : 14), 0, 0);
        overview.addView(information, new LinearLayout.LayoutParams(wide() ? 0 : -1, -2, wide() ? 1 : 0));
        // Empty facts are skipped, so the information column may hold only the synopsis.
        String[][] facts = {
                {"类型", meta(film.opt("tags"))},
                {"主演", meta(film.opt("actor"))},
                {"导演", meta(film.opt("director"))},
                {"地区", meta(film.opt("area"))}
        };
        for (String[] fact : facts) {
            if (fact[1].isBlank()) continue;
            TextView line = label(fact[0] + "：" + fact[1], 14, MUTED);
            line.setMaxLines(2);
            line.setEllipsize(TextUtils.TruncateAt.END);
            information.addView(line);
        }
        // The description may contain HTML and is turned into plain text; it is dropped when it
        // only repeats the title. Tapping the four-line preview opens the full text in a dialog.
        String description = Html.fromHtml(film.optString("description"), 0).toString().trim();
        if (!description.isEmpty() && !description.equals(title)) {
            TextView synopsis = label(description, 14, WHITE);
            synopsis.setMaxLines(4);
            synopsis.setEllipsize(TextUtils.TruncateAt.END);
            information.addView(synopsis);
            synopsis.setOnClickListener(view -> new AlertDialog.Builder(host)
                    .setTitle(title).setMessage(description)
                    .setPositiveButton("关闭", null).show());
        }

        JSONArray sources = film.optJSONArray("sources");
        // Without sources the screen ends with a button back to the catalog page it came from.
        if (sources == null || sources.length() == 0) {
            content.addView(label("暂无播放线路", 18, MUTED));
            content.addView(action("返回片库", false, () -> open(category, page, query)));
            return;
        }
        // Keeps sourceIndex inside this film's source list before the chips are marked.
        sourceIndex = Math.min(sourceIndex, sources.length() - 1);
        content.addView(label("播放线路", 19, WHITE));
        HorizontalScrollView sourceScroll = new HorizontalScrollView(host);
        sourceScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout sourceRow = new LinearLayout(host);
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            if (source == null) continue;
            String sourceName = source.optString("name", source.optString("id"));
            boolean active = i == sourceIndex;
            int target = i;
            // Choosing another source shows its first batch.
            TextView chip = action(sourceName, active, () -> {
                sourceIndex = target;
                episodeBatch = 0;
                renderDetail();
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.rightMargin = dp(8);
            sourceRow.addView(chip, params);
        }
        sourceScroll.addView(sourceRow);
        content.addView(sourceScroll);

        JSONObject source = sources.optJSONObject(sourceIndex);
        JSONArray episodes = source.optJSONArray("episodes");
        int count = episodes == null ? 0 : episodes.length();
        // Episodes are shown in slices of 48. Example: 100 episodes give (100 + 47) / 48 = 3
        // batches labelled 1—48, 49—96 and 97—100; episodeBatch is clamped so a shorter source
        // never points past its last batch.
        int batchSize = 48;
        int batches = Math.max(1, (count + batchSize - 1) / batchSize);
        episodeBatch = Math.min(episodeBatch, batches - 1);
        content.addView(label("剧集 · " + count + " 集", 19, WHITE));
        if (batches > 1) {
            HorizontalScrollView batchScroll = new HorizontalScrollView(host);
            LinearLayout batchRow = new LinearLayout(host);
            for (int batch = 0; batch < batches; batch++) {
                int start = batch * batchSize + 1;
                int end = Math.min(count, (batch + 1) * batchSize);
                boolean active = batch == episodeBatch;
                int target = batch;
                batchRow.addView(action(start + "—" + end, active, () -> {
                    episodeBatch = target;
                    renderDetail();
                }));
            }
            batchScroll.addView(batchRow);
            content.addView(batchScroll);
        }
        // Buttons for the chosen batch fill rows of 8 on wide screens and 4 otherwise, padded with
        // spacers as in grid.
        int episodeColumns = wide() ? 8 : 4;
        int first = episodeBatch * batchSize;
        int last = Math.min(count, first + batchSize);
        for (int start = first; start < last; start += episodeColumns) {
            LinearLayout row = new LinearLayout(host);
            content.addView(row);
            for (int column = 0; column < episodeColumns; column++) {
                int index = start + column;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(49), 1);
                params.setMargins(0, dp(7), dp(7), 0);
                if (index >= last) {
                    row.addView(new View(host), params);
                    continue;
                }
                JSONObject episode = episodes.optJSONObject(index);
                if (episode == null) continue;
                // Uses the episode title, or a label built from its index number.
                TextView button = action(episode.optString("title", "第" + episode.optInt("index") + "集"),
                        false, () -> play(source, episode));
                button.setSingleLine(true);
                button.setEllipsize(TextUtils.TruncateAt.END);
                // Episodes marked unavailable stay visible but disabled and grey; a missing flag
                // counts as available.
                if (!episode.optBoolean("available", true)) {
                    button.setEnabled(false);
                    button.setTextColor(0xFF666666);
                    button.setContentDescription("此集暂无播放地址");
                }
                row.addView(button, params);
            }
        }
        // The return button reopens the stored catalog position, which may be served from the
        // cache.
        content.addView(action("返回" + name(category), false, () -> open(category, page, query)));
        JSONArray related = film.optJSONArray("related");
        if (related != null && related.length() > 0) {
            content.addView(label("相关推荐", 20, WHITE));
            grid(related);
        }
    }

    /**
     * Plays the first episode of the current source whose available flag is not false; does
     * nothing when there are no sources or episodes.
     */
    private void playFirst() {
        JSONArray sources = lastDetail.optJSONArray("sources");
        if (sources == null || sources.length() == 0) return;
        JSONObject source = sources.optJSONObject(sourceIndex);
        JSONArray episodes = source.optJSONArray("episodes");
        if (episodes == null) return;
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject episode = episodes.optJSONObject(i);
            if (episode != null && episode.optBoolean("available", true)) {
                play(source, episode);
                return;
            }
        }
    }

    /**
     * Starts playback through the host with a request lambda for the play endpoint. The episode's
     * index field becomes playingEpisode, which source switching and next-episode logic rely on. A
     * new random session id is made on every call, and the refresh flag is read from
     * host.consumeSourceRefresh inside the request lambda.
     */
    private void play(JSONObject source, JSONObject episode) {
        String filmId = lastDetail.optString("id");
        String sourceId = source.optString("id");
        String title = lastDetail.optString("title");
        int number = episode.optInt("index");
        playingEpisode = number;
        String sessionId = UUID.randomUUID().toString();
        host.playSite(() -> host.api.call("/documentary/play", new JSONObject()
                .put("filmId", filmId).put("source", sourceId)
                .put("episode", number)
                .put("refresh", host.consumeSourceRefresh())
                .put("playbackSessionId", sessionId)),
                title + " · " + episode.optString("title"), this::renderDetail);
    }

    /**
     * Puts the item at the front of the stored history, drops any older entry with the same id and
     * keeps at most 60. Example: stored A, B, C and opening B gives B, A, C. Any parse or storage
     * error is ignored so history never blocks opening a film.
     */
    private void remember(JSONObject item) {
        try {
            JSONArray previous = new JSONArray(host.getSharedPreferences("site-history", MainActivity.MODE_PRIVATE).getString("items", "[]"));
            JSONArray updated = new JSONArray();
            updated.put(item);
            for (int i = 0; i < previous.length() && updated.length() < 60; i++) {
                JSONObject value = previous.optJSONObject(i);
                if (value != null && !value.optString("id").equals(item.optString("id"))) updated.put(value);
            }
            host.getSharedPreferences("site-history", MainActivity.MODE_PRIVATE).edit().putString("items", updated.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Shows stored history items as a poster grid in a browse frame; setting mobileMode lets
     * relayout redraw this screen.
     */
    private void history() {
        host.cancelNavigation();
        mobileMode = "history";
        detailVisible = false;
        frame("最近浏览", "继续发现你感兴趣的影片", true);
        try {
            JSONArray items = new JSONArray(host.getSharedPreferences("site-history", MainActivity.MODE_PRIVATE).getString("items", "[]"));
            if (items.length() == 0) {
                content.addView(label("暂时没有观看记录", 17, MUTED));
                return;
            }
            // A stored value that cannot be parsed ends silently after the heading.
            grid(items);
        } catch (Exception ignored) {
        }
    }

    /**
     * Handles back for the site screens: a detail returns to its catalog page, another category or
     * a search returns home, and otherwise false is returned so the caller handles it. Phone
     * filters and sort stay as they are.
     */
    boolean back() {
        if (detailVisible) {
            open(category, page, query);
            return true;
        }
        if (!category.equals("ALL") || !query.isEmpty()) {
            open("ALL", 1, "");
            return true;
        }
        return false;
    }

    /**
     * Phone variant of action with smaller text and a rounded background; the selected colour
     * depends on whether the dark phone background is in use.
     */
    private TextView mobileChip(String title, boolean selected, Runnable click) {
        TextView chip = action(title, selected, click);
        chip.setTextSize(14);
        chip.setPadding(dp(12), dp(9), dp(12), dp(9));
        chip.setBackground(background(selected ? (BG == 0xFF11151A ? 0xFF343B45 : 0xFFEDEDF0) : BG, 24));
        return chip;
    }

    /**
     * Phone counterpart of frame: a search bar with a history button, the loading widgets, a
     * scrolling content column and, for browse screens, a bottom bar with three tabs. Detail
     * screens instead get a back chip and the title and subtitle at the top of content.
     */
    private void mobileFrame(String title, String subtitle, boolean browse) {
        host.beginSiteFrame();
        LinearLayout page = new LinearLayout(host);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setBackgroundColor(BG);

        LinearLayout bar = new LinearLayout(host);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(12), dp(8), dp(12), dp(8));
        // this.page is needed because the local LinearLayout named page shadows the page number
        // here.
        if (!browse) bar.addView(mobileChip("‹ 返回", false, () -> open(category, this.page, query)));
        EditText search = new EditText(host);
        search.setSingleLine(); search.setTextSize(15); search.setHint("搜索影片、剧集");
        search.setText(query); search.setTextColor(WHITE); search.setHintTextColor(MUTED);
        search.setPadding(dp(16), 0, dp(12), 0);
        // The field colour follows the same dark-background check as mobileChip.
        search.setBackground(background(BG == 0xFF11151A ? 0xFF222830 : 0xFFEAEAED, 28));
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        bar.addView(search, new LinearLayout.LayoutParams(0, dp(42), 1));
        search.setOnEditorActionListener((v, id, e) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) {
                open(category, 1, search.getText().toString().trim());
                return true;
            }
            return false;
        });
        bar.addView(mobileChip("搜索", false, () -> open(category, 1,
                search.getText().toString().trim())));
        TextView history = mobileChip("◷", false, this::history);
        history.setContentDescription("最近浏览");
        bar.addView(history);
        page.addView(bar);

        loadingBar = new ProgressBar(host, null, android.R.attr.progressBarStyleHorizontal);
        loadingBar.setIndeterminate(true);
        loadingBar.setIndeterminateTintList(ColorStateList.valueOf(ACCENT));
        loadingBar.setVisibility(View.GONE);
        page.addView(loadingBar, new LinearLayout.LayoutParams(-1, dp(2)));
        loadingMessage = label("", 12, MUTED);
        loadingMessage.setPadding(dp(14), 0, dp(14), 0);
        loadingMessage.setVisibility(View.GONE);
        page.addView(loadingMessage);

        ScrollView scroll = new ScrollView(host);
        scroll.setFillViewport(true);
        scroll.setVerticalScrollBarEnabled(false);
        content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(dp(12), 0, dp(8), dp(20));
        scroll.addView(content);
        page.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        if (!browse) {
            content.addView(label(title, 23, WHITE));
            if (!subtitle.isEmpty()) content.addView(label(subtitle, 13, MUTED));
        }
        if (browse) {
            LinearLayout nav = new LinearLayout(host);
            nav.setPadding(dp(6), dp(4), dp(6), dp(4));
            nav.setBackgroundColor(BG == 0xFF11151A ? 0xFF222830 : 0xFFF0F0F3);
            // Each tab calls handouTab, and the tab equal to mobileTab is shown selected.
            for (String tab : new String[]{"HOME", "RANK", "ME"}) {
                TextView item = mobileChip(tab.equals("HOME") ? "⌂\n首页" :
                        tab.equals("RANK") ? "↗\n排行" : "◎\n我的",
                        tab.equals(mobileTab), () -> handouTab(tab));
                item.setGravity(Gravity.CENTER); item.setTextSize(15);
                item.setContentDescription(tab.equals("HOME") ? "底部首页" :
                        tab.equals("RANK") ? "底部排行" : "底部我的");
                nav.addView(item, new LinearLayout.LayoutParams(0, dp(58), 1));
            }
            page.addView(nav);
        }
        host.setContentView(page);
        host.markSiteUiActive();
    }

    /**
     * Adds the phone filter area: category chips, then, except for LIVE, the sort row and the
     * genre, area, language and year rows built from the response's filters.options. Choosing a
     * category resets the filters; choosing a sort or filter reopens page 1 of the current
     * category and query.
     */
    private void mobileFilters(JSONObject response) {
        HorizontalScrollView typeScroll = new HorizontalScrollView(host);
        typeScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout types = new LinearLayout(host);
        types.addView(mobileChip("推荐", category.equals("ALL"), () -> {
            resetFilters(); open("ALL", 1, "");
        }));
        ArrayList<String> values = new ArrayList<>();
        // Uses the loaded menu ids, or a fixed list while the menu is empty.
        for (int i = 0; i < categories.length(); i++) values.add(categories.optJSONObject(i).optString("id"));
        if (values.isEmpty()) Collections.addAll(values, "MOVIE", "TVPLAY", "TVSHOW",
                "COMIC", "MOVIE_ZB", "MOVIE_4K", "LIVE");
        for (String value : values) {
            TextView chip = mobileChip(name(value), category.equals(value),
                    () -> { resetFilters(); open(value, 1, ""); });
            chip.setTextSize(18); types.addView(chip);
        }
        typeScroll.addView(types); content.addView(typeScroll);
        // LIVE has no sort or filter rows.
        if (category.equals("LIVE")) return;
        addFilterRow(new String[]{"最新", "最热", "好评"}, new String[]{"newest", "hot", "rating"},
                sort, value -> { sort = value; open(category, 1, query); });
        // In landscape the filter rows start collapsed. The toggle redraws this catalog without a
        // new request; while it is still loading, it shows the new state when it arrives.
        if (host.getResources().getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            content.addView(mobileChip(showLandscapeFilters ? "收起筛选" : "展开筛选",
                    false, () -> { showLandscapeFilters = !showLandscapeFilters; if (response == lastCatalog) renderCatalog(response); }));
            if (!showLandscapeFilters) return;
        }
        // Each row starts with an all-values chip whose id is empty, which clears that filter;
        // missing options leave only that chip.
        JSONObject filterInfo = response.optJSONObject("filters");
        JSONObject options = filterInfo == null ? null : filterInfo.optJSONObject("options");
        String[] keys = {"genre", "area", "language", "year"};
        String[] names = {"类型", "地区", "语言", "年份"};
        for (int i = 0; i < keys.length; i++) {
            JSONArray rawOptions = options == null ? null : options.optJSONArray(keys[i]);
            ArrayList<String> labels = new ArrayList<>(); ArrayList<String> ids = new ArrayList<>();
            labels.add("全部" + names[i]); ids.add("");
            if (rawOptions != null) for (int j = 0; j < rawOptions.length(); j++) {
                labels.add(rawOptions.optString(j)); ids.add(rawOptions.optString(j));
            }
            String key = keys[i];
            addFilterRow(labels.toArray(new String[0]), ids.toArray(new String[0]),
                    filters.optString(key), value -> { try { filters.put(key, value); } catch (Exception ignored) {} open(category, 1, query); });
        }
        // The note appears only when the server marks metadata as partial and a filter or rating
        // sort is active.
        if (filterInfo != null && filterInfo.optBoolean("partialMetadata") &&
                (hasFilters() || sort.equals("rating"))) {
            content.addView(label("部分影片资料未收录；筛选和评分仅依据已有标注", 11, MUTED));
        }
    }

    /**
     * Builds one horizontal chip row; a chip is selected when its id equals selectedId, so an
     * unset filter, read as an empty string, marks the leading all-values chip.
     */
    private void addFilterRow(String[] labels, String[] ids, String selectedId,
                              Consumer<String> chosen) {
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        for (int i = 0; i < labels.length; i++) {
            String id = ids[i];
            TextView chip = mobileChip(labels[i], selectedId.equals(id), () -> chosen.accept(id));
            chip.setContentDescription("筛选：" + labels[i]); row.addView(chip);
        }
        scroll.addView(row); content.addView(scroll);
    }
    /**
     * Replaces the filter object; sort is left unchanged.
     */
    private void resetFilters() {
        filters = new JSONObject();
    }

    /**
     * True when any of the four filter keys has a non-empty value.
     */
    private boolean hasFilters() {
        for (String key : new String[]{"genre", "area", "language", "year"}) {
            if (!filters.optString(key).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Phone-only suffix for the catalog path; all four filter keys are always sent, empty when
     * unset. Example: sort hot with only area set gives &mobile=true&sort=hot&genre=&area=<encoded
     * value>&language=&year=.
     */
    private String mobileQuery() {
        if (!host.isPhoneUi()) return "";
        String suffix = "&mobile=true&sort=" + sort;
        for (String key : new String[]{"genre", "area", "language", "year"}) {
            suffix += "&" + key + "=" + Uri.encode(filters.optString(key));
        }
        return suffix;
    }

    // -- Phone account presentation ----------------------------------------

    private void mobileAccount() {
        // Shows the account screen at once from the stored entitlement and asks the server again
        // only when that value is 30 seconds old or more; the new value triggers a second render.
        checkCacheIdentity();
        host.cancelNavigation();
        if (membership == null) membership = new JSONObject();
        renderMobileAccount();
        long age = SystemClock.elapsedRealtime() - membershipFetchedAt;
        if (age < 30_000) return;
        host.navigate(() -> host.api.call("/entitlement", null), result -> {
            membership = (JSONObject) result;
            membershipFetchedAt = SystemClock.elapsedRealtime();
            renderMobileAccount();
        });
    }

    /**
     * Marks the account screen current and passes the entitlement, or an empty object, to
     * HandouUi.
     */
    private void renderMobileAccount() {
        detailVisible = false;
        mobileMode = "account";
        handou().account(membership == null ? new JSONObject() : membership);
    }

    /**
     * Switches the phone bottom tab: ME shows the account, RANK asks HandouUi for page 1 of its
     * current ranking kind, and any other value returns to the home catalog with newest sort and
     * no filters.
     */
    void handouTab(String tab) {
        mobileTab = tab;
        if (tab.equals("ME")) mobileAccount();
        else if (tab.equals("RANK")) handou().rank(handou().rankKind, 1);
        else {
            sort = "newest";
            resetFilters();
            open("ALL", 1, "");
        }
    }

    /**
     * Lets other code record which phone screen is showing, which relayout and pollVersion read;
     * it also clears the detail flag.
     */
    void handouMode(String mode) { mobileMode = mode; detailVisible = false; }
    View handouPoster(JSONObject item, int height) { return poster(item, height); }
    void handouDetails(JSONObject item) { details(item); }

    /**
     * Returns the stored history, or an empty array when it cannot be parsed.
     */
    JSONArray handouHistory() {
        try { return new JSONArray(host.getSharedPreferences("site-history", MainActivity.MODE_PRIVATE)
                .getString("items", "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    void handouHistoryScreen() { history(); }

    /**
     * Empties the catalog and detail caches and the ranking map held by HandouUi; the category
     * menu and membership are kept.
     */
    void handouClearCache() {
        pageCache.clear(); pageTimes.clear(); detailCache.clear(); detailTimes.clear();
        handou().ranks.clear();
    }

    /**
     * Fills the given column with source chips and the episode chips around the playing episode.
     * Choosing a source with episodes keeps the same position, clamped to that source's length:
     * playingEpisode 30 on a source of 20 picks position min(max(0, 29), 19) = 19, the 20th entry.
     */
    void handouEpisodes(LinearLayout column, JSONObject data) {
        JSONArray sources = data.optJSONArray("sources");
        if (sources == null || sources.length() == 0) {
            column.addView(label("暂无播放源", 16, MUTED)); return;
        }
        column.addView(label("播放源", 18, WHITE));
        HorizontalScrollView sourceScroll = new HorizontalScrollView(host);
        LinearLayout sourceRow = new LinearLayout(host);
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i);
            int target = i;
            sourceRow.addView(mobileChip(source.optString("name"), i == sourceIndex, () -> {
                JSONArray episodes = source.optJSONArray("episodes");
                if (episodes != null && episodes.length() != 0) { sourceIndex = target;
                    play(source, episodes.optJSONObject(Math.min(Math.max(0, playingEpisode - 1),
                            episodes.length() - 1))); }
            }));
        }
        sourceScroll.addView(sourceRow); column.addView(sourceScroll);
        JSONObject source = sources.optJSONObject(Math.min(sourceIndex, sources.length() - 1));
        JSONArray episodes = source.optJSONArray("episodes");
        int count = episodes == null ? 0 : episodes.length();
        column.addView(label("选集 · " + count + " 集", 18, WHITE));
        // Sources with more than 48 episodes get a button leading to the range and episode
        // dialogs.
        if (count > 48) column.addView(action("更多剧集 ›", false, this::choosePlayerEpisode));
        // Shows the 48-episode slice that holds playingEpisode: episode 60 gives (60 - 1) / 48 =
        // 1, so positions 48 to 95.
        int batch = Math.max(0, (playingEpisode - 1) / 48);
        int start = batch * 48;
        for (int first = start; first < Math.min(count, start + 48); first += 3) {
            LinearLayout row = new LinearLayout(host); column.addView(row);
            for (int col = 0; col < 3; col++) {
                int index = first + col;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
                params.setMargins(0, dp(5), dp(5), 0);
                if (index < count) {
                    JSONObject episode = episodes.optJSONObject(index);
                    // The chip whose index field equals playingEpisode is shown selected;
                    // unavailable ones are disabled.
                    TextView chip = mobileChip(episode.optString("title"),
                            episode.optInt("index") == playingEpisode, () -> play(source, episode));
                    chip.setSingleLine(); chip.setEllipsize(TextUtils.TruncateAt.END);
                    chip.setEnabled(episode.optBoolean("available", true)); row.addView(chip, params);
                } else row.addView(new View(host), params);
            }
        }
    }

    /**
     * Redraws the current screen from stored state, checked in order: ranking, a visible detail,
     * history, account, then the last catalog. Ranking data is read from HandouUi's ranks map
     * under the key rankKind + rankPage.
     */
    void relayout() {
        if (mobileMode.equals("ranking")) {
            handou().renderRank(handou().ranks.get(handou().rankKind + handou().rankPage));
        } else if (detailVisible && lastDetail != null) {
            renderDetail();
        } else if (mobileMode.equals("history")) {
            history();
        } else if (mobileMode.equals("account")) {
            mobileAccount();
        } else if (lastCatalog != null) {
            renderCatalog(lastCatalog);
        }
    }

    /**
     * True only while the host reports site playback and the current source has more entries than
     * playingEpisode; with 1-based numbers, playing 5 of 5 gives false.
     */
    boolean hasNextEpisode() {
        if (!host.hasSitePlaybackContext()) return false;
        JSONArray sources = lastDetail == null ? null : lastDetail.optJSONArray("sources");
        JSONObject source = sources == null ? null : sources.optJSONObject(sourceIndex);
        JSONArray episodes = source == null ? null : source.optJSONArray("episodes");
        return episodes != null && playingEpisode < episodes.length();
    }
    /**
     * Starts the next available episode. The loop begins at array position playingEpisode, the
     * entry after the current one when numbers follow positions, and skips entries marked
     * unavailable; playing 3 of 5 checks positions 3 and 4.
     */
    boolean nextEpisode() {
        if (!hasNextEpisode()) return false;
        JSONObject source = lastDetail.optJSONArray("sources").optJSONObject(sourceIndex);
        JSONArray episodes = source.optJSONArray("episodes");
        for (int index = playingEpisode; index < episodes.length(); index++) {
            JSONObject episode = episodes.optJSONObject(index);
            if (episode != null && episode.optBoolean("available", true)) {
                play(source, episode); return true;
            }
        }
        return false;
    }
    /**
     * Shows a single-choice list of source names with the current one checked; a choice switches
     * sourceIndex and plays the same episode position there, clamped to that source's length.
     */
    void choosePlayerSource() {
        if (!host.hasSitePlaybackContext()) return;
        JSONArray sources = lastDetail == null ? null : lastDetail.optJSONArray("sources");
        if (sources == null) return;
        String[] labels = new String[sources.length()];
        for (int i = 0; i < labels.length; i++) labels[i] = sources.optJSONObject(i).optString("name");
        new AlertDialog.Builder(host).setTitle("播放源").setSingleChoiceItems(labels, sourceIndex,
                (dialog, which) -> { dialog.dismiss(); sourceIndex = which;
                    JSONObject source = sources.optJSONObject(which);
                    JSONArray episodes = source.optJSONArray("episodes");
                    JSONObject episode = episodes == null ? null : episodes.optJSONObject(
                            Math.min(Math.max(0, playingEpisode - 1), episodes.length() - 1));
                    if (episode != null) play(source, episode); })
                .setNegativeButton("取消", null).show();
    }
    /**
     * With more than 48 episodes a range is picked first: 100 episodes give (100 + 47) / 48 = 3
     * ranges, 1—48, 49—96 and 97—100. Otherwise batch 0 is listed directly.
     */
    void choosePlayerEpisode() {
        if (!host.hasSitePlaybackContext()) return;
        JSONArray sources = lastDetail == null ? null : lastDetail.optJSONArray("sources");
        JSONArray episodes = sources == null ? null : sources.optJSONObject(sourceIndex).optJSONArray("episodes");
        if (episodes == null) return;
        if (episodes.length() > 48) {
            int ranges = (episodes.length() + 47) / 48; String[] labels = new String[ranges];
            for (int i = 0; i < ranges; i++) labels[i] = (i * 48 + 1) + "—" +
                    Math.min(episodes.length(), (i + 1) * 48);
            new AlertDialog.Builder(host).setTitle("选择剧集范围").setItems(labels,
                    (dialog, which) -> playerEpisodeBatch(which)).show();
        } else playerEpisodeBatch(0);
    }
    /**
     * Lists episode titles for one 48-episode batch of the current source; choosing an unavailable
     * one shows a short toast instead of playing.
     */
    private void playerEpisodeBatch(int batch) {
        JSONObject source = lastDetail.optJSONArray("sources").optJSONObject(sourceIndex);
        JSONArray episodes = source.optJSONArray("episodes"); int first = batch * 48;
        int last = Math.min(episodes.length(), first + 48); String[] labels = new String[last - first];
        for (int i = first; i < last; i++) labels[i-first] = episodes.optJSONObject(i).optString("title");
        new AlertDialog.Builder(host).setTitle("选集").setItems(labels,
                (dialog, which) -> { JSONObject episode = episodes.optJSONObject(first + which);
                    if (episode.optBoolean("available", true)) play(source, episode); else Toast.makeText(host, "此集暂无播放地址", Toast.LENGTH_SHORT).show();
                }).setNegativeButton("取消", null).show();
    }
    /**
     * Phone UIs with a loaded film use HandouUi's panel; every other case uses the panel built
     * below.
     */
    View playerDetails() {
        if (host.isPhoneUi() && lastDetail != null) return handou().playerDetails(lastDetail);
        return legacyPlayerDetails();
    }

    /**
     * Builds the non-phone playback side panel: title, category with area and year, a synopsis
     * link, source chips, and the 48-episode slice containing playingEpisode in three columns.
     * With no film it holds only the button out of the player.
     */
    private View legacyPlayerDetails() {
        ScrollView scroll = new ScrollView(host); scroll.setFillViewport(true);
        LinearLayout page = new LinearLayout(host); page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(16), dp(10), dp(16), dp(24)); page.setBackgroundColor(BG);
        scroll.addView(page); JSONObject film = lastDetail;
        if (film == null) { page.addView(action("返回选集", false, host::exitPlayer)); return scroll; }
        page.addView(label(film.optString("title"), 23, WHITE));
        String meta = film.optString("category") + " · " + meta(film.opt("area")) +
                " · " + meta(film.opt("year"));
        page.addView(label(meta, 14, MUTED));
        TextView synopsis = label("简介 ›", 15, MUTED); page.addView(synopsis);
        synopsis.setOnClickListener(v -> new AlertDialog.Builder(host)
                .setTitle(film.optString("title"))
                .setMessage(Html.fromHtml(film.optString("description"), 0).toString())
                .setPositiveButton("关闭", null).show());
        JSONArray sources = film.optJSONArray("sources");
        if (sources == null || sources.length() == 0) return scroll;
        // Clamped at both ends before it is used for the chips and the episode list.
        sourceIndex = Math.max(0, Math.min(sourceIndex, sources.length() - 1));
        page.addView(label("播放源", 19, WHITE));
        HorizontalScrollView sourceScroll = new HorizontalScrollView(host);
        LinearLayout sourceRow = new LinearLayout(host);
        for (int i = 0; i < sources.length(); i++) {
            JSONObject source = sources.optJSONObject(i); if (source == null) continue;
            int targetIndex = i;
            // Switching source keeps the current episode position, clamped to the new source's
            // length as in handouEpisodes.
            TextView chip = mobileChip(source.optString("name"), i == sourceIndex, () -> {
                JSONArray episodes = source.optJSONArray("episodes");
                if (episodes == null || episodes.length() == 0) return;
                sourceIndex = targetIndex;
                JSONObject target = episodes.optJSONObject(
                        Math.min(Math.max(0, playingEpisode - 1), episodes.length() - 1));
                if (target != null) play(source, target);
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
            params.setMargins(0, dp(6), dp(8), dp(10)); sourceRow.addView(chip, params);
        }
        sourceScroll.addView(sourceRow); page.addView(sourceScroll);
        JSONObject source = sources.optJSONObject(sourceIndex);
        JSONArray episodes = source.optJSONArray("episodes");
        int count = episodes == null ? 0 : episodes.length();
        page.addView(label("选集 · " + count + " 集", 19, WHITE));
        int batch = Math.max(0, (playingEpisode - 1) / 48);
        if (count > 48) page.addView(action("选择更多剧集 ›", false, this::choosePlayerEpisode));
        int first = batch * 48;
        for (int start = first; start < Math.min(count, first + 48); start += 3) {
            LinearLayout row = new LinearLayout(host); page.addView(row);
            for (int col = 0; col < 3; col++) {
                int index = start + col;
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1);
                params.setMargins(0, dp(6), dp(7), 0);
                if (index >= count) { row.addView(new View(host), params); continue; }
                JSONObject episode = episodes.optJSONObject(index); if (episode == null) continue;
                TextView chip = mobileChip(episode.optString("title"),
                        episode.optInt("index") == playingEpisode, () -> play(source, episode));
                chip.setSingleLine(); chip.setEllipsize(TextUtils.TruncateAt.END);
                chip.setEnabled(episode.optBoolean("available", true)); row.addView(chip, params);
            }
        }
        // Leaves the player through the host.
        page.addView(action("返回影片详情", false, host::exitPlayer));
        return scroll;
    }

}
