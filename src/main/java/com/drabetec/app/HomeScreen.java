/*
 * Builds the home screen as a view tree made in code: a header with a live search box, channel
 * navigation, and a scrolling column of sections. The navigation is a sidebar on wide screens and
 * a horizontal strip otherwise. show() rebuilds the whole tree, while renderSections() rebuilds
 * only the sections column from the mutable filter state: channel, tab, genre, movie type, query,
 * recommendation, rotation and page. Each render filters the shared videos array and, for the
 * "你正在追" channel, the watched ids that the static remember() stores in the "home-history"
 * preferences. Cards lay out a Poster view, which paints a gradient placeholder and then a cover
 * bitmap once CoverArt delivers one.
 */
package com.drabetec.app;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The filter fields outlive each call to show(), so a channel switch rebuilds the layout but keeps
 * the query and the recommendation choice.
 */
final class HomeScreen {
    private static final int BG = 0xff111111;
    private static final int PANEL = 0xff222222;
    private static final int ACCENT = 0xff00c6c8;
    private static final int WHITE = 0xffeeeeee;
    private static final int MUTED = 0xff929292;
    /**
     * Each entry becomes a navigation action; select() sends "纪录片" and "VIP会员" elsewhere instead
     * of making them the channel.
     */
    private static final String[] CHANNELS = {"首页", "你正在追", "VIP会员", "电视剧", "电影", "综艺", "动漫", "少儿", "NBA", "短剧", "传奇游戏库", "纪录片", "体育", "宠物TV", "游戏", "中视频", "短视频", "全部频道"};
    /**
     * Shown only on the three aggregate channels, where the chosen tab stands in for the channel
     * in effective().
     */
    private static final String[] TABS = {"全部", "电视剧", "综艺", "电影", "动漫", "少儿", "纪录片"};
    private final MainActivity host;
    private final JSONObject member;
    private final JSONArray videos;
    private final Runnable account;
    private final Runnable plugins;
    private final Runnable logout;
    private LinearLayout content;
    private LinearLayout sections;
    private String channel = "首页";
    private String tab = "全部";
    private String genre = "全部";
    private String query = "";
    private String recommendation = "全部";
    /**
     * Offset into the visible list, grown in steps of 8 by "换一换" and reduced modulo the list size
     * when used.
     */
    private int rotation;
    /**
     * Zero-based page of 24 cards, clamped against the page count each time a paged list is drawn.
     */
    private int catalogPage;
    /**
     * Cards per grid row, set in show() from the screen width before any grid is built.
     */
    private int columns;
    private boolean wide;
    private String movieGenre = "全部电影";

    HomeScreen(MainActivity host, JSONObject member, JSONArray videos, Runnable account,
               Runnable plugins, Runnable logout) {
        this.host = host;
        this.member = member;
        this.videos = videos;
        this.account = account;
        this.plugins = plugins;
        this.logout = logout;
    }

    /**
     * Converts dp to pixels and rounds, e.g. 14 dp at density 2.75 is 38.5, which rounds to 39 px.
     */
    private int dp(float value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }

    private GradientDrawable background(int color, int radius) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radius));
        return d;
    }

    private TextView label(String text, int size, int color) {
        TextView view = new TextView(host);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setGravity(Gravity.CENTER_VERTICAL);
        return view;
    }

    /**
     * Text size depends on wide, so this must run after show() has set it. Clicks are dropped
     * while the host reports a request in progress. The focus listener restores the active or idle
     * color on blur, giving D-pad focus feedback.
     */
    private TextView action(String text, boolean active, Runnable click) {
        TextView view = label(text, wide ? 16 : 14, active ? ACCENT : MUTED);
        view.setPadding(dp(14), dp(13), dp(14), dp(13));
        view.setFocusable(true);
        view.setClickable(true);
        view.setBackground(background(active ? 0xff173235 : BG, 8));
        view.setOnClickListener(v -> {
            if (!host.isRequestBusy()) {
                click.run();
            }
        });
        view.setOnFocusChangeListener((v, focus) -> {
            view.setBackground(background(focus ? 0xff314349 : (active ? 0xff173235 : BG), 8));
        });
        return view;
    }

    void show() {
        // A width of 840 dp or more gives 4 columns and the sidebar; 600 to 839 dp gives 3
        // columns; anything narrower gives 2.
        wide = host.getResources().getConfiguration().screenWidthDp >= 840;
        columns = wide ? 4 : (host.getResources().getConfiguration().screenWidthDp >= 600 ? 3 : 2);
        LinearLayout root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(BG);
        root.setPadding(0, dp(6), 0, 0);
        root.addView(header(), new LinearLayout.LayoutParams(-1, dp(wide ? 70 : 62)));

        LinearLayout body = new LinearLayout(host);
        // Zero height with weight 1 lets the body take all space left below the fixed-height
        // header.
        root.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // Wide screens get a 170 dp scrolling channel sidebar; narrow screens instead put a
        // channel strip at the top of the content column.
        if (wide) {
            ScrollView leftScroll = new ScrollView(host);
            leftScroll.setVerticalScrollBarEnabled(false);
            LinearLayout left = new LinearLayout(host);
            left.setPadding(dp(12), dp(12), dp(12), dp(20));
            left.setOrientation(LinearLayout.VERTICAL);
            for (String item : CHANNELS) {
                left.addView(action(item, channel.equals(item), () -> select(item)));
            }
            leftScroll.addView(left);
            body.addView(leftScroll, new LinearLayout.LayoutParams(dp(170), -1));
        }
        content = new LinearLayout(host);
        content.setOrientation(LinearLayout.VERTICAL);
        body.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
        if (!wide) {
            HorizontalScrollView strip = new HorizontalScrollView(host);
            strip.setHorizontalScrollBarEnabled(false);
            LinearLayout row = new LinearLayout(host);
            for (String item : CHANNELS) {
                row.addView(action(item, channel.equals(item), () -> select(item)));
            }
            strip.addView(row);
            content.addView(strip);
        }

        ScrollView mainScroll = new ScrollView(host);
        // Fill viewport lets a short section list, such as the empty state, still stretch to the
        // full height.
        mainScroll.setFillViewport(true);
        mainScroll.setClipToPadding(false);
        sections = new LinearLayout(host);
        sections.setOrientation(LinearLayout.VERTICAL);
        sections.setPadding(dp(wide ? 24 : 16), dp(16), dp(wide ? 24 : 16), dp(36));
        mainScroll.addView(sections);
        content.addView(mainScroll, new LinearLayout.LayoutParams(-1, 0, 1));
        // Replaces the entire hierarchy, which is how select() refreshes the channel highlight
        // built here.
        host.setContentView(root);
        // Runs only after sections points at the new column, so the first render lands in the
        // visible tree.
        renderSections();
    }

    private View header() {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(dp(18), 0, dp(16), 0);
        TextView logo = label("▶ 憨豆", wide ? 23 : 19, WHITE);
        logo.setTypeface(null, Typeface.BOLD);
        row.addView(logo, new LinearLayout.LayoutParams(dp(wide ? 170 : 125), -1));
        EditText search = new EditText(host);
        search.setSingleLine(true);
        search.setTextColor(WHITE);
        search.setTextSize(15);
        search.setHintTextColor(MUTED);
        search.setHint("搜索影片、剧集");
        search.setPadding(dp(18), 0, dp(14), 0);
        search.setBackground(background(PANEL, 26));
        // The text is seeded before the watcher is attached. Without that order, a rebuild would
        // fire a render into the previous sections column, which is still non-null while header()
        // runs.
        search.setText(query);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        row.addView(search, new LinearLayout.LayoutParams(0, dp(44), 1));
        search.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // Every keystroke re-filters the whole catalog and redraws the sections; the null
            // check only matters before the first show().
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {
                query = s.toString().trim();
                if (sections != null) renderSections();
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });
        // The IME search key re-reads the text and renders again; returning true consumes the
        // action.
        search.setOnEditorActionListener((v, action, event) -> {
            query = search.getText().toString().trim();
            renderSections();
            return true;
        });
        // Wide headers carry four shortcuts, while narrow ones only offer the account entry.
        if (wide) {
            row.addView(action("片源中心", false, plugins));
            row.addView(action("最近浏览", false, () -> select("你正在追")));
            row.addView(action("会员专区", false, account));
            row.addView(action("退出", false, logout));
        } else {
            row.addView(action("我的", false, account));
        }
        return row;
    }

    /**
     * "纪录片" and "VIP会员" hand off to the host or the account callback and leave the channel
     * unchanged. Any other item resets tab, genre, movie type, rotation and page, then calls
     * show() rather than renderSections(), because the channel highlight lives in the navigation
     * that show() builds.
     */
    private void select(String item) {
        if (item.equals("纪录片")) {
            host.openDocumentary();
        } else if (item.equals("VIP会员")) {
            account.run();
        } else {
            channel = item;
            tab = "全部";
            genre = "全部";
            movieGenre = "全部电影";
            rotation = 0;
            catalogPage = 0;
            show();
        }
    }

    /**
     * The aggregate channels defer to the tab: channel "首页" with tab "电影" yields "电影", while
     * channel "综艺" yields "综艺" whatever the tab says.
     */
    private String effective() {
        return channel.equals("首页") || channel.equals("全部频道") || channel.equals("你正在追") ? tab : channel;
    }

    /**
     * A video is kept only when all four tests pass. In movie mode the category test is delegated
     * to MovieTypes.matches with the chosen movie type. Otherwise
     * CatalogCategories.group(category) must equal effective(), unless that is "全部". The genre
     * test compares the raw category, and the history test applies only on "你正在追".
     */
    private List<JSONObject> filtered() {
        List<JSONObject> output = new ArrayList<>();
        // Read once per call, so the preferences are parsed once rather than once per video.
        Set<Long> watched = history();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (video == null) continue;
            String category = video.optString("category");
            boolean categoryMatches = false;
            if (effective().equals("电影")) {
                categoryMatches = MovieTypes.matches(movieGenre, category, video.optString("genres"),
                        video.optBoolean("theatrical"), video.optBoolean("exclusive"));
            } else {
                categoryMatches = effective().equals("全部") || CatalogCategories.group(category).equals(effective());
            }
            boolean genreMatches = genre.equals("全部") || category.equals(genre);
            boolean continueMatches = !channel.equals("你正在追") || watched.contains(video.optLong("id"));
            // Title and description are joined with a space and lowercased with Locale.ROOT, so
            // the search is case-insensitive regardless of device locale; the query is already
            // trimmed.
            String text = (video.optString("title") + " " + video.optString("description")).toLowerCase(Locale.ROOT);
            boolean searchMatches = query.isEmpty() || text.contains(query.toLowerCase(Locale.ROOT));
            if (categoryMatches && genreMatches && continueMatches && searchMatches) output.add(video);
        }
        // Demo entries are listed after the real catalog.
        output.sort(Comparator.comparingInt(v -> v.optString("category").equals("演示") ? 1 : 0));
        // List.sort is stable, so the catalog order is kept within each group and only "演示"
        // entries move to the end.
        return output;
    }

    /**
     * Clears and rebuilds only the sections column. The order is the membership banner, then the
     * tab bar or the channel heading with genre chips, then the movie-type shelf. After that comes
     * exactly one of: the empty state, the history grid, the search grid, the paged movie list, or
     * the home layout of a rotating batch, recommendations, a paged full list and a footer.
     */
    private void renderSections() {
        // sections is null until show() first runs, so earlier calls do nothing.
        if (sections == null) return;
        sections.removeAllViews();
        LinearLayout benefit = new LinearLayout(host);
        benefit.setGravity(Gravity.CENTER_VERTICAL);
        // "TRIAL" and "MEMBER" get their own messages; any other value, including a missing field,
        // gets the expired message.
        String state = member.optString("state");
        TextView text = label(state.equals("TRIAL") ? "三个月试用 · 好故事，随时开场"
                : (state.equals("MEMBER") ? "会员有效 · 开始你的观影时光" : "观看权限已到期 · 前往会员专区续期"), 13, MUTED);
        benefit.addView(text, new LinearLayout.LayoutParams(0, dp(42), 1));
        benefit.addView(action("片源中心 ›", false, plugins));
        sections.addView(benefit);

        if (channel.equals("首页") || channel.equals("全部频道") || channel.equals("你正在追")) {
            sections.addView(tabBar());
        } else {
            TextView heading = label(channel, 27, WHITE);
            heading.setTypeface(null, Typeface.BOLD);
            sections.addView(heading);
            // Movie channels skip the genre chips because the movie-type shelf below replaces
            // them.
            if (!effective().equals("电影")) {
                sections.addView(genres());
            }
        }
        // The shelf appears whenever movies are in effect, whether chosen by tab or by channel.
        if (effective().equals("电影")) sections.addView(movieTypes());

        List<JSONObject> visible = filtered();
        // With no query, the message depends on whether the history channel or a catalog channel
        // came up empty.
        if (visible.isEmpty()) {
            empty(query.isEmpty() ? (channel.equals("你正在追") ? "还没有浏览记录" : "这个栏目暂未上架影片")
                    : "没有找到“" + query + "”", "可更换类别，或前往片源中心按站点搜索。");
            return;
        }
        // History and search results list every match at once, with no rotation or paging.
        if (channel.equals("你正在追")) {
            heading("最近浏览", visible.size() + " 部影片");
            grid(visible, 0, visible.size());
            return;
        }
        if (!query.isEmpty()) {
            heading("搜索结果", visible.size() + " 部影片");
            grid(visible, 0, visible.size());
            return;
        }
        if (effective().equals("电影")) {
            renderMovies(visible);
            return;
        }
        heading(channel.equals("首页") ? "重磅热播" : channel + "精选", visible.size() + " 部 · 片库收录");
        // Rotate the list so "换一换" shows the next batch of eight.
        int offset = visible.size() > 8 ? rotation % visible.size() : 0;
        // Worked example: 20 visible items and rotation 16 give offset 16, so the batch shows
        // items 16 to 19 and then 0 to 3. With 8 or fewer items the offset stays 0, so "换一换"
        // changes nothing.
        List<JSONObject> shuffled = new ArrayList<>();
        for (int i = 0; i < visible.size(); i++) shuffled.add(visible.get((i + offset) % visible.size()));
        grid(shuffled, 0, Math.min(8, shuffled.size()));
        LinearLayout refreshRow = new LinearLayout(host);
        refreshRow.setGravity(Gravity.END);
        // Only the sections are redrawn; rotation keeps growing by 8 and the modulo above keeps it
        // in range.
        refreshRow.addView(action("换一换 ↻", false, () -> {
            rotation += 8;
            renderSections();
        }));
        sections.addView(refreshRow);

        heading("为你推荐", "按影片类别继续发现");
        sections.addView(recommendationBar());
        List<JSONObject> recommended = new ArrayList<>();
        // Four labels map to explicit keyword lists. The rest drop "节目" and "文化", so "美食文化"
        // becomes "美食", "职场节目" becomes "职场", and "脱口秀" stays as it is.
        String[] wanted = recommendation.equals("旅行节目") ? new String[]{"旅行", "旅游"}
                : recommendation.equals("体育赛事") ? new String[]{"体育", "赛事"}
                : recommendation.equals("喜剧表演") ? new String[]{"喜剧", "相声", "小品"}
                : recommendation.equals("喜剧竞演") ? new String[]{"喜剧", "竞演"}
                : new String[]{recommendation.replace("节目", "").replace("文化", "")};
        // Draws from the rotated list, so the recommendations also shift with "换一换"; at most 12
        // are shown.
        for (JSONObject video : shuffled) {
            // The fields are concatenated without separators, so a keyword can also match across
            // the join between title and description.
            String raw = video.optString("title") + video.optString("description") + video.optString("category");
            // "全部" accepts every video before any keyword is checked.
            boolean match = recommendation.equals("全部");
            for (String w : wanted) if (raw.contains(w)) match = true;
            if (match) recommended.add(video);
        }
        if (recommended.isEmpty()) sections.addView(label("这个推荐栏目暂未上架影片", 14, MUTED));
        else grid(recommended, 0, Math.min(recommended.size(), 12));

        // The full list is paged only above 24 items. For example, 50 items give (50+23)/24 = 3
        // pages, and page index 2 shows items 48 and 49. The clamp keeps a page left over from a
        // larger list in range, and the pages follow the rotated order.
        if (shuffled.size() > 24) {
            int pages = (shuffled.size() + 23) / 24;
            catalogPage = Math.min(catalogPage, pages - 1);
            heading("全部影片", "第 " + (catalogPage + 1) + " / " + pages + " 页");
            grid(shuffled, catalogPage * 24, Math.min(shuffled.size(), (catalogPage + 1) * 24));
            LinearLayout pager = new LinearLayout(host);
            if (catalogPage > 0) pager.addView(action("上一页", false, () -> { catalogPage--; renderSections(); }));
            if (catalogPage + 1 < pages) pager.addView(action("下一页", false, () -> { catalogPage++; renderSections(); }));
            sections.addView(pager);
        }
        TextView footer = label("憨豆  ·  按分类发现下一部好故事", 12, MUTED);
        footer.setPadding(0, dp(24), 0, 0);
        sections.addView(footer);
    }

    /**
     * Picking a tab resets the same state as select() but calls only renderSections(), since the
     * tab bar itself lives inside sections; "纪录片" opens the host's documentary view instead.
     */
    private View tabBar() {
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        for (String item : TABS) {
            row.addView(action(item, tab.equals(item), () -> {
                if (item.equals("纪录片")) host.openDocumentary();
                else {
                    tab = item;
                    genre = "全部";
                    movieGenre = "全部电影";
                    rotation = 0;
                    catalogPage = 0;
                    renderSections();
                }
            }));
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * Builds pill chips from MovieTypes.LABELS plus a "›" button that scrolls the chip row 420 dp
     * to the right.
     */
    private View movieTypes() {
        LinearLayout shelf = new LinearLayout(host);
        shelf.setGravity(Gravity.CENTER_VERTICAL);
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        row.setPadding(0, dp(12), 0, dp(18));
        for (String label : MovieTypes.LABELS) {
            boolean active = movieGenre.equals(label);
            TextView item = action(label, active, () -> {
                movieGenre = label;
                catalogPage = 0;
                renderSections();
            });
            // The focus listener set by action() is replaced here; otherwise blur would restore
            // its 8 dp square background instead of the 28 dp pill.
            item.setBackground(background(active ? 0xff353535 : 0xff292929, 28));
            item.setOnFocusChangeListener((v, focus) -> item.setBackground(background(
                    focus ? 0xff28494b : (active ? 0xff353535 : 0xff292929), 28)));
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(-2, -2);
            p.rightMargin = dp(10);
            row.addView(item, p);
        }
        scroll.addView(row);
        shelf.addView(scroll, new LinearLayout.LayoutParams(0, -2, 1));
        shelf.addView(action("›", false, () -> scroll.smoothScrollBy(dp(420), 0)));
        return shelf;
    }

    /**
     * The page count is at least 1, so the clamp never goes negative. For example, 30 movies give
     * 2 pages and page index 1 shows items 24 to 29. The pager, with its "n / pages" counter,
     * appears only when there is more than one page.
     */
    private void renderMovies(List<JSONObject> movies) {
        int pages = Math.max(1, (movies.size() + 23) / 24);
        catalogPage = Math.min(catalogPage, pages - 1);
        TextView counter = label(movieGenre + " · " + movies.size() + " 部", 12, MUTED);
        counter.setPadding(0, 0, 0, dp(14));
        sections.addView(counter);
        grid(movies, catalogPage * 24, Math.min(movies.size(), (catalogPage + 1) * 24));
        if (pages > 1) {
            LinearLayout pager = new LinearLayout(host);
            if (catalogPage > 0) pager.addView(action("上一页", false, () -> { catalogPage--; renderSections(); }));
            pager.addView(label((catalogPage + 1) + " / " + pages, 14, MUTED));
            if (catalogPage + 1 < pages) pager.addView(action("下一页", false, () -> { catalogPage++; renderSections(); }));
            sections.addView(pager);
        }
    }

    /**
     * Scans the full catalog, not the filtered list, for raw categories whose group equals
     * effective(). The TreeSet removes duplicates and orders the chips by String natural order
     * after the leading "全部" chip.
     */
    private View genres() {
        TreeSet<String> values = new TreeSet<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.optJSONObject(i);
            if (video != null && CatalogCategories.group(video.optString("category")).equals(effective()))
                values.add(video.optString("category"));
        }
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        row.addView(action("全部", genre.equals("全部"), () -> { genre = "全部"; renderSections(); }));
        for (String value : values) row.addView(action(value, genre.equals(value), () -> { genre = value; renderSections(); }));
        scroll.addView(row);
        return scroll;
    }

    private View recommendationBar() {
        HorizontalScrollView scroll = new HorizontalScrollView(host);
        scroll.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(host);
        for (String value : new String[]{"全部", "旅行节目", "美食文化", "职场节目", "体育赛事", "喜剧表演", "脱口秀", "电竞", "东北喜剧", "喜剧竞演"}) {
            // The choice survives channel and tab switches, because neither select() nor tabBar()
            // resets it.
            row.addView(action(value, recommendation.equals(value), () -> { recommendation = value; renderSections(); }));
        }
        scroll.addView(row);
        return scroll;
    }

    /**
     * The title takes the remaining width through its weight, which pushes the subtitle to the
     * right edge.
     */
    private void heading(String title, String subtitle) {
        LinearLayout row = new LinearLayout(host);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(22), 0, dp(16));
        TextView view = label(title, wide ? 25 : 22, WHITE);
        view.setTypeface(null, Typeface.BOLD);
        row.addView(view, new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(label(subtitle, 12, MUTED));
        sections.addView(row);
    }

    /**
     * The trailing action points the user at the plugins callback as the way out of an empty
     * result.
     */
    private void empty(String title, String hint) {
        TextView label = label(title, 22, WHITE);
        label.setPadding(dp(12), dp(70), dp(12), dp(15));
        sections.addView(label);
        sections.addView(label(hint, 14, MUTED));
        sections.addView(action("浏览插件片源 ›", false, plugins));
    }

    /**
     * Lays out the half-open range [start, end) in rows of columns cells. For example, with 3
     * columns, start 0 and end 8, rows begin at 0, 3 and 6. The last row holds items 6 and 7 plus
     * one blank View, so every card keeps an equal width.
     */
    private void grid(List<JSONObject> videos, int start, int end) {
        for (int offset = start; offset < end; offset += columns) {
            LinearLayout row = new LinearLayout(host);
            row.setPadding(0, 0, 0, dp(20));
            sections.addView(row);
            for (int column = 0; column < columns; column++) {
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
                // Only cells after the first get a left margin, so rows stay flush with the
                // section padding.
                params.setMargins(column == 0 ? 0 : dp(12), 0, 0, 0);
                int index = offset + column;
                row.addView(index < end ? card(videos.get(index)) : new View(host), params);
            }
        }
    }

    /**
     * The card's click passes the video's id and title to the host; focus tints the card and
     * scales it by 2.5% for D-pad feedback.
     */
    private View card(JSONObject video) {
        LinearLayout card = new LinearLayout(host);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setFocusable(true);
        card.setClickable(true);
        card.setPadding(dp(3), dp(3), dp(3), dp(8));
        card.setBackground(background(BG, 10));
        String title = video.optString("title");
        String category = video.optString("category");
        Poster poster = new Poster(host, title, category, CoverArt.url(host, video));
        // Gives screen readers the title and category, since the poster is drawn on a canvas.
        poster.setContentDescription(title + "，" + category);
        card.addView(poster, new LinearLayout.LayoutParams(-1, -2));
        TextView name = label(title, wide ? 18 : 16, WHITE);
        name.setMaxLines(1);
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setPadding(0, dp(10), 0, dp(4));
        card.addView(name);
        // Drop the leading source note from imported descriptions.
        String desc = video.optString("description").replaceAll("\\s+", " ")
                .replaceFirst("^来源[：:][^。]*。\\s*仅当前列出的剧集通过首帧解码检测。\\s*", "");
        // "演示" entries always show a fixed description, and an empty description falls back to the
        // category.
        if (category.equals("演示")) desc = "播放器演示影片";
        if (desc.isEmpty()) desc = category;
        TextView sub = label(desc, 12, MUTED);
        sub.setMaxLines(1);
        sub.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(sub);
        card.setOnFocusChangeListener((v, focus) -> {
            card.setBackground(background(focus ? 0xff28393b : BG, 10));
            card.setScaleX(focus ? 1.025f : 1f);
            card.setScaleY(focus ? 1.025f : 1f);
        });
        card.setOnClickListener(v -> host.openVideo(video.optLong("id"), title));
        return card;
    }

    /**
     * Static, so it can be called without a HomeScreen. It writes a most-recent-first list capped
     * at 60 entries and moves a repeated id to the front, e.g. old [5, 7, 9] and id 7 become [7,
     * 5, 9]. Any JSON or storage failure is swallowed and leaves the old list in place.
     */
    static void remember(android.content.Context context, long id, String title) {
        try {
            JSONArray old = new JSONArray(context.getSharedPreferences("home-history", MainActivity.MODE_PRIVATE).getString("entries", "[]"));
            JSONArray updated = new JSONArray();
            updated.put(new JSONObject().put("id", id).put("title", title));
            // The new entry counts toward the cap, so at most 59 older entries are kept.
            for (int i = 0; i < old.length() && updated.length() < 60; i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && item.optLong("id") != id) updated.put(item);
            }
            context.getSharedPreferences("home-history", MainActivity.MODE_PRIVATE).edit().putString("entries", updated.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    /**
     * Entries without an id contribute 0. If an element is not an object, getJSONObject throws,
     * and the ids gathered before it are still returned.
     */
    private Set<Long> history() {
        Set<Long> ids = new HashSet<>();
        try {
            JSONArray array = new JSONArray(host.getSharedPreferences("home-history", MainActivity.MODE_PRIVATE).getString("entries", "[]"));
            for (int i = 0; i < array.length(); i++) ids.add(array.getJSONObject(i).optLong("id"));
        } catch (Exception ignored) {
        }
        return ids;
    }

    /**
     * Paints a palette gradient with a play mark first, then covers it with the cover bitmap once
     * one arrives, and draws the title and category on top either way.
     */
    private final class Poster extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        private final String title;
        private final String category;
        private final String url;
        private final int color;
        private Bitmap bitmap;

        Poster(android.content.Context context, String title, String category, String url) {
            super(context);
            this.title = title;
            this.category = category;
            this.url = url;
            // Masking clears the sign bit, so the remainder is 0 to 5 and the same title always
            // gets the same color.
            int index = (title.hashCode() & 0x7fffffff) % 6;
            int[] palette = {0xff203d49, 0xff493235, 0xff2d3d38, 0xff3c3351, 0xff4b402c, 0xff283d53};
            color = palette[index];
        }

        @Override protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            // An empty URL skips loading, and a result that arrives after the view has left the
            // window is dropped rather than stored.
            if (!url.isEmpty()) CoverArt.load(url, value -> {
                if (isAttachedToWindow()) {
                    bitmap = value;
                    invalidate();
                }
            });
        }

        @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            // Height always follows width at 16:9, e.g. 320 px wide gives 180 px tall; the height
            // spec is ignored.
            setMeasuredDimension(width, Math.round(width * 9f / 16f));
        }

        @Override protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            paint.setShader(new LinearGradient(0, 0, w, h, color, 0xff171b20, Shader.TileMode.CLAMP));
            canvas.drawRoundRect(0, 0, w, h, dp(9), dp(9), paint);
            paint.setShader(null);
            paint.setColor(0x1464cccc);
            canvas.drawCircle(w * .78f, h * .34f, h * .8f, paint);
            paint.setColor(0x1872a9bd);
            canvas.drawCircle(w * .92f, h * .3f, h * .57f, paint);

            // A translucent ring and triangle form a play mark centered at 78% of the width.
            paint.setColor(0x35ffffff);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(dp(1));
            canvas.drawCircle(w * .78f, h * .5f, dp(22), paint);
            paint.setStyle(Paint.Style.FILL);
            Path triangle = new Path();
            triangle.moveTo(w * .78f - dp(5), h * .5f - dp(9));
            triangle.lineTo(w * .78f + dp(9), h * .5f);
            triangle.lineTo(w * .78f - dp(5), h * .5f + dp(9));
            triangle.close();
            canvas.drawPath(triangle, paint);

            if (bitmap != null) {
                canvas.save();
                Path clip = new Path();
                clip.addRoundRect(0, 0, w, h, dp(9), dp(9), Path.Direction.CW);
                canvas.clipPath(clip);
                // Center-crop example: a 320x180 view and a 400x400 bitmap give scale max(0.8,
                // 0.45) = 0.8. The image becomes 320x320 with its top at -70, and the rounded clip
                // trims the overflow.
                float scale = Math.max(w / bitmap.getWidth(), h / bitmap.getHeight());
                float actualW = bitmap.getWidth() * scale;
                float actualH = bitmap.getHeight() * scale;
                RectF target = new RectF((w - actualW) / 2, (h - actualH) / 2,
                        (w + actualW) / 2, (h + actualH) / 2);
                // The paint still carries the translucent color from the play mark, so the alpha
                // is reset to draw the bitmap fully opaque.
                paint.setAlpha(255);
                canvas.drawBitmap(bitmap, null, target, paint);
                // A darkening vertical gradient over the cover keeps the text drawn next readable.
                paint.setShader(new LinearGradient(0, 0, 0, h, 0x20202020, 0xd0111111, Shader.TileMode.CLAMP));
                canvas.drawRect(0, 0, w, h, paint);
                paint.setShader(null);
                canvas.restore();
            }
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            paint.setColor(0xffe1e7e9);
            paint.setTextSize(dp(wide ? 19 : 16));
            // The title is ellipsized to 65% of the width, which keeps it clear of most of the
            // play mark on the right.
            CharSequence shortTitle = TextUtils.ellipsize(title, new TextPaint(paint),
                    w * .65f, TextUtils.TruncateAt.END);
            canvas.drawText(shortTitle.toString(), dp(12), h * .56f, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(dp(10));
            paint.setColor(0xffadbec4);
            // The category sits 14 dp above the bottom edge, in smaller and dimmer text than the
            // title.
            canvas.drawText(category, dp(12), h - dp(14), paint);
        }
    }
}
