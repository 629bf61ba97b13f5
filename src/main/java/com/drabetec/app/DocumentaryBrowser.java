/*
 * Drives the documentary section of MainActivity: it loads a paged catalog, shows a search box and
 * a grid of cards, then on a card click fetches the film's routes and episodes and starts
 * playback. Each screen is rebuilt through host.shell and host.page, and host.request runs the API
 * call and passes the result to the rendering callback. Episode buttons hand a /documentary/play
 * call to host.playPlugin, and Api routes that call to its playback path.
 */
package com.drabetec.app;

import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** 纪录片浏览与播放。 */
final class DocumentaryBrowser {
    private final MainActivity host;
    /**
     * The last requested catalog page and search text, kept so that back buttons on the episode
     * screens reload the same catalog view.
     */
    private int page = 1;
    private String query = "";

    DocumentaryBrowser(MainActivity host) { this.host = host; }

    void home() { load(1, ""); }

    /**
     * Converts dp to pixels with rounding; for example, 54 at density 2.0 gives 108.
     */
    private int dp(int value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }

    /**
     * Breakpoints on the current width in dp: 840 or more gives 4 columns, 600 to 839 gives 3, and
     * anything narrower gives 2.
     */
    private int columns() {
        int width = host.getResources().getConfiguration().screenWidthDp;
        return width >= 840 ? 4 : width >= 600 ? 3 : 2;
    }

    /**
     * Zero-width spaces are stripped before trimming, so invisible padding does not end up in
     * labels.
     */
    private String title(JSONObject item) { return item.optString("title").replace("\u200B", "").trim(); }

    private void load(int target, String searchText) {
        // Returns early while another host request is pending, so page and query are not changed
        // for a load that never starts.
        if (host.isRequestBusy()) return;
        page = target;
        query = searchText;
        host.shell("纪录片", "正在加载影片目录…");
        // The search text is URI-encoded into q; the page size of 24 must match the page
        // arithmetic in render.
        host.request(() -> host.api.call("/documentary/catalog?page=" + target + "&pageSize=24&q=" +
                Uri.encode(searchText), null), body -> render((JSONObject) body));
    }

    private void render(JSONObject data) {
        // Ceiling division by 24 with a floor of 1: a total of 49 gives (49+23)/24 = 3 pages, and
        // a total of 0 still gives 1.
        int total = data.optInt("total"), pages = Math.max(1, (total + 23) / 24);
        host.shell("纪录片", total + " 部 · 第 " + page + " / " + pages + " 页");
        EditText search = new EditText(host);
        search.setTextColor(Color.WHITE);
        search.setHintTextColor(0xFF929292);
        search.setHint("搜索纪录片");
        search.setText(query);
        search.setSingleLine(true);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        host.page.addView(search, new LinearLayout.LayoutParams(-1, dp(54)));
        // The keyboard's search action and the button both restart from page 1 with the trimmed
        // text.
        search.setOnEditorActionListener((view, actionId, event) -> {
            load(1, search.getText().toString().trim());
            return true;
        });
        host.addButton("搜索", () -> load(1, search.getText().toString().trim()));
        JSONArray items = data.optJSONArray("items");
        if (items == null || items.length() == 0) host.page.addView(host.text("没有找到相关纪录片，请换个关键词。", 17, 0xFF929292));
        // Rows advance by the column count, and cells past the end are empty Views, so the last
        // row's cards keep the width of full rows; for example, 5 items in 2 columns give rows
        // [0,1], [2,3], [4, blank].
        for (int index = 0; items != null && index < items.length(); index += columns()) {
            LinearLayout row = new LinearLayout(host);
            host.page.addView(row);
            for (int column = 0; column < columns(); column++) {
                LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(0, -2, 1);
                layout.setMargins(0, dp(14), dp(12), dp(8));
                View cell;
                if (index + column >= items.length()) {
                    cell = new View(host);
                } else {
                    JSONObject film = items.optJSONObject(index + column);
                    // A non-object entry is skipped without a placeholder, so that row has one
                    // cell fewer and its other cards widen.
                    if (film == null) continue;
                    cell = card(film);
                }
                row.addView(cell, layout);
            }
        }
        if (page > 1) host.addButton("上一页", () -> load(page - 1, query));
        if (page < pages) host.addButton("下一页", () -> load(page + 1, query));
        host.addButton("返回首页", host::loadHome);
    }

    private View card(JSONObject film) {
        LinearLayout item = new LinearLayout(host);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setPadding(dp(9), dp(9), dp(9), dp(9));
        item.setBackgroundColor(0xFF202B32);
        item.setFocusable(true);
        item.setClickable(true);
        FrameLayout frame = new FrameLayout(host);
        frame.setBackgroundColor(0xFF293D48);
        // The title text sits beneath the poster ImageView in the same frame, so it stays visible
        // while no image is shown.
        TextView fallback = host.text(title(film), 18, Color.WHITE);
        fallback.setGravity(Gravity.CENTER);
        fallback.setPadding(dp(12), 0, dp(12), 0);
        frame.addView(fallback, new FrameLayout.LayoutParams(-1, -1));
        ImageView poster = new ImageView(host);
        poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
        poster.setContentDescription(title(film));
        frame.addView(poster, new FrameLayout.LayoutParams(-1, -1));
        // Posters are 135dp tall in the 4-column layout and 120dp tall otherwise.
        item.addView(frame, new LinearLayout.LayoutParams(-1, dp(columns() == 4 ? 135 : 120)));
        String posterUrl = CoverArt.url(host, film);
        if (!posterUrl.isEmpty()) PosterCache.bind(poster, posterUrl);
        TextView name = host.text(title(film), 16, Color.WHITE);
        name.setMaxLines(2);
        name.setEllipsize(TextUtils.TruncateAt.END);
        item.addView(name);
        TextView description = host.text(film.optString("description"), 12, 0xFFA4B0B7);
        description.setMaxLines(1);
        item.addView(description);
        // Focus changes swap the background, so the selected card stands out when moving between
        // cards with keys.
        item.setOnFocusChangeListener((view, focused) ->
                item.setBackgroundColor(focused ? 0xFF315A5A : 0xFF202B32));
        item.setOnClickListener(view -> detail(film.optString("id"), title(film)));
        return item;
    }

    /**
     * Opens the episode screen on the first route and the first block of 48 episodes.
     */
    private void detail(String filmId, String filmTitle) {
        host.request(() -> host.api.call("/documentary/films/" + filmId + "/episodes", null),
                body -> episodes(filmId, filmTitle, (JSONObject) body, 0, 0));
    }

    /**
     * Switching route or episode block re-renders from the same data object without a new request;
     * source is an index into sources, and episodePage counts blocks of 48.
     */
    private void episodes(String filmId, String filmTitle, JSONObject data, int source, int episodePage) {
        host.shell(filmTitle, "纪录片 · 选择线路与剧集");
        JSONArray sources = data.optJSONArray("sources");
        if (sources == null || sources.length() == 0) {
            host.page.addView(host.text("这部影片暂时没有可用线路。", 17, 0xFF929292));
            host.addButton("返回纪录片", () -> load(page, query));
            return;
        }
        for (int index = 0; index < sources.length(); index++) {
            JSONObject route = sources.optJSONObject(index);
            int chosen = index;
            if (route != null) host.addButton((index == source ? "✓ " : "") +
                    route.optString("name", route.optString("id")), () -> episodes(filmId, filmTitle, data, chosen, 0));
        }
        JSONObject route = sources.optJSONObject(source);
        // An out-of-range source index gives null; the empty object that replaces it yields 0
        // episodes and an empty source id.
        if (route == null) route = new JSONObject();
        JSONArray episodes = route.optJSONArray("episodes");
        String sourceId = route.optString("id");
        int total = episodes != null ? episodes.length() : 0;
        host.page.addView(host.text(total + " 集 · " + route.optString("name", sourceId), 16, 0xFF00C6C8));
        if (total == 0) host.page.addView(host.text("当前线路没有剧集，请更换线路。", 16, 0xFF929292));
        // Episode page 2 starts at index 96 and ends at 143, or earlier on the last block.
        int size = 48, start = episodePage * size;
        for (int index = start; index < Math.min(total, start + size); index++) {
            JSONObject episode = episodes.optJSONObject(index);
            if (episode == null) continue;
            // The episode number sent to play comes from the entry's index field, not its position
            // in the list; a missing field gives 0.
            int number = episode.optInt("index");
            String episodeTitle = episode.optString("title", "第" + number + "集");
            host.addButton(episodeTitle, () -> host.playPlugin(() ->
                    host.api.call("/documentary/play", new JSONObject().put("filmId", filmId)
                            .put("source", sourceId).put("episode", number)), filmTitle + " · " + episodeTitle));
        }
        if (episodePage > 0) host.addButton("前48集", () -> episodes(filmId, filmTitle, data, source, episodePage - 1));
        // Shown only while episodes remain beyond the current block.
        if (start + size < total) host.addButton("后48集", () -> episodes(filmId, filmTitle, data, source, episodePage + 1));
        host.addButton("返回纪录片", () -> load(page, query));
    }
}
