/*
 * Maps a secondary category name to a top-level section by testing keyword, suffix and exact-name
 * rules in a fixed order; the first rule that matches wins.
 */
package com.drabetec.app;

import java.util.Arrays;
import java.util.Locale;

/** 二级分类归入版块大类；未匹配规则的归入「其他」。 */
final class CatalogCategories {

    /**
     * A null name becomes empty, which matches no rule and falls through to 其他.
     */
    static String group(String category) {
        String name = category == null ? "" : category;

        if (name.contains("短剧") || Arrays.asList("古装仙侠", "女频恋爱", "年代穿越",
                "成长逆袭", "现代都市", "脑洞悬疑", "反转爽剧", "职场商战").contains(name)) {
            return "短剧";
        }
        // Rule order settles overlaps: 纪录片 stops here, before the trailing-片 rule that would make
        // it 电影, and 少儿动画 stops at the next rule, before the 动漫 test.
        if (name.contains("纪录")) {
            return "纪录片";
        }
        if (name.contains("少儿") || name.contains("儿童") || name.contains("亲子")) {
            return "少儿";
        }
        if (name.contains("动漫") || name.contains("动画")) {
            return "动漫";
        }
        if (name.contains("综艺")) {
            return "综艺";
        }
        // Upper-casing with Locale.ROOT makes nba or Nba match too, whatever the device locale.
        if (name.toUpperCase(Locale.ROOT).contains("NBA")) {
            return "NBA";
        }
        if (name.contains("体育") || name.contains("赛事")) {
            return "体育";
        }
        if (name.contains("宠物")) {
            return "宠物TV";
        }
        if (name.contains("游戏")) {
            return "游戏";
        }
        if (name.contains("短视频")) {
            return "短视频";
        }
        if (name.contains("中视频")) {
            return "中视频";
        }
        // The suffix tests are last-resort catch-alls: a name such as 古装剧 lands here only because
        // no earlier keyword matched.
        if (name.contains("电视剧") || name.endsWith("剧") || name.contains("剧集")) {
            return "电视剧";
        }
        if (name.contains("电影") || name.endsWith("片")) {
            return "电影";
        }
        return "其他";
    }
}
