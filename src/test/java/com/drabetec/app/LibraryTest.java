/*
 * UI tests for the library screens, run on phone and wide layouts against the test server. count()
 * reports how many requests reached an endpoint, so the tests can check page caching and version
 * polling as well as what is on screen. Other tests cover sorting and filtering, the filter toggle
 * in landscape, details with episode batches and sources, trimming and de-duplicating history,
 * back navigation and the poster cache.
 */
package com.drabetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class LibraryTest extends Screens {
    @Test public void libraryPagesSearchesAndCachesPagesOnPhone() throws Exception {
        phone();
        see("首页 · 30 部");
        tap("下一页");
        see("2 / 2");
        tap("电视剧");
        see("电视剧 · 6 部");
        see("长街");
        notSee("山海之间");
        int catalogs = count("/documentary/catalog");
        tap("推荐");
        tap("电视剧");
        // Revisiting the category must not raise the request count, because catalogue pages
        // younger than two minutes are reused.
        assertEquals("a page younger than two minutes is not fetched again", catalogs, count("/documentary/catalog"));
        Device.type("搜索影片", "长");
        Device.enter("搜索影片");
        see("搜索结果 · 1 部");
        see("长街");
        notSee("白夜追踪");
    }

    @Test public void wideScreenHasSideNavigationAndTools() throws Exception {
        Device.launch(Device.WIDE);
        see("热门推荐");
        see("30 部 · 第 1 / 2 页");
        tap("纪录片");
        see("江河万里");
        see("片源中心");
        see("最近浏览");
        tap("会员");
        see("我的憨豆会员");
    }

    @Test public void phoneSortsFiltersAndTogglesFiltersInLandscape() throws Exception {
        phone();
        tap("电影");
        tap("最热");
        String screen = Device.screen();
        assertTrue(screen.indexOf("星海拾光") < screen.indexOf("山海之间"));
        tap("筛选：中国香港");
        see("电影 · 1 部");
        see("夜航");
        Device.rotate();
        Device.settle();
        see("展开筛选");
        // In landscape the filter row starts collapsed behind a toggle.
        notSee("筛选：全部类型");
        tap("展开筛选");
        see("筛选：全部类型");
        see("收起筛选");
        // The category and the collapse toggle are clicked as views directly; the filters must end
        // up collapsed again, showing the new category.
        Device.find("电视剧").performClick();
        Device.find("收起筛选").performClick();
        Device.settle();
        see("电视剧 · 6 部");
        see("展开筛选");
    }

    @Test public void filmDetailsShowSourcesEpisodeBatchesRelatedAndHistory() throws Exception {
        phone();
        tap("长街");
        see("剧集 · 60 集");
        see("类型：年代 / 剧情");
        // Episodes come in batches, so episode 49 stays hidden until the 49—60 batch is chosen.
        notSee("第49集");
        tap("49—60");
        see("第49集");
        tap("备用线路");
        see("剧集 · 30 集");
        see("相关推荐");
        see("白夜追踪");
        tap("‹ 返回");
        tap("◷");
        see("最近浏览");
        see("长街");
    }

    @Test public void historyKeepsTheNewest60WithoutRepeats() throws Exception {
        MainActivity app = phone();
        JSONArray old = new JSONArray();
        // The test seeds 60 entries with t1 at index 5, so opening that film must move it to the
        // front rather than add a duplicate.
        for (int i = 0; i < 60; i++) old.put(new JSONObject().put("id", i == 5 ? "t1" : "old" + i).put("title", "旧" + i));
        app.getSharedPreferences("site-history", 0).edit().putString("items", old.toString()).commit();
        tap("长街");
        JSONArray items = new JSONArray(app.getSharedPreferences("site-history", 0).getString("items", ""));
        assertEquals(60, items.length());
        assertEquals("t1", items.getJSONObject(0).getString("id"));
        // With t1 moved to the front, old0 sits at index 1 and old1 at index 2, and the list stays
        // at 60 entries because the duplicate was removed.
        assertEquals("old1", items.getJSONObject(2).getString("id"));
        for (int i = 1; i < items.length(); i++) assertFalse(items.getJSONObject(i).getString("id").equals("t1"));
    }

    @Test public void aNewCatalogRevisionReloadsTheScreen() throws Exception {
        phone();
        int catalogs = count("/documentary/catalog");
        // In 80 seconds of device time at least one version poll must happen, but an unchanged
        // revision must not refetch the catalogue.
        Device.waitFor(80_000);
        assertTrue(count("/documentary/version") >= 1);
        assertEquals(catalogs, count("/documentary/catalog"));
        server().bumpRevision();
        // After the revision changes, the polling within the next 160 seconds must trigger exactly
        // one more catalogue fetch.
        Device.waitFor(160_000);
        assertEquals(catalogs + 1, count("/documentary/catalog"));
        see("山海之间");
    }

    @Test public void backLeavesDetailsThenTheCategoryAndRotationRelaysOut() throws Exception {
        phone();
        tap("综艺");
        tap("周末去哪儿");
        see("剧集 · 6 集");
        Device.back();
        see("综艺 · 3 部");
        Device.back();
        see("首页 · 30 部");
        // Back on the home screen stays on the home screen.
        Device.back();
        see("首页 · 30 部");
        tap("排行");
        Device.back();
        see("首页 · 30 部");
        Device.rotate();
        Device.settle();
        see("首页 · 30 部");
    }

    @Test public void postersLoadIntoTheirCardsAndTheCacheCanBeCleared() throws Exception {
        // Emptying the memory tier first forces the posters through the file path, so files appear
        // in the posters folder.
        PosterCache.trimMemory();
        MainActivity app = phone();
        ImageView cover = (ImageView) Device.find("山海之间封面");
        assertNotNull(cover.getDrawable());
        // A second card is expected to have no image yet at this point.
        assertTrue(((ImageView) Device.find("夜航封面")).getDrawable() == null);
        File posters = new File(app.getCacheDir(), "posters");
        assertTrue(posters.list().length > 0);
        tap("我的");
        tap("设置");
        tap("清除缓存");
        tap("清除");
        toast("缓存已清理");
        // Clearing the cache removes the posters folder itself.
        assertFalse(posters.exists());
    }
}
