package com.drabetec.app;

import java.util.Arrays;
import java.util.Locale;

/** 二级分类归入版块大类；未匹配规则的归入「其他」。 */
final class CatalogCategories {

    /**
     * Null is treated as "". The first matching rule wins. "纪录短剧" gives 短剧 and "动画电影" gives 动漫.
     * The loose endsWith rules come last, so "纪录片" lands in 纪录片, not 电影.
     */
    static String group(String category) {
        String categories = category == null ? "" : category;

        if (categories.contains("短剧") || Arrays.asList("古装仙侠", "女频恋爱", "年代穿越",
                "成长逆袭", "现代都市", "脑洞悬疑", "反转爽剧", "职场商战").contains(categories)) {
            return "短剧";
        }
        if (categories.contains("纪录")) {
            return "纪录片";
        }
        if (categories.contains("少儿") || categories.contains("儿童") || categories.contains("亲子")) {
            return "少儿";
        }
        if (categories.contains("动漫") || categories.contains("动画")) {
            return "动漫";
        }
        if (categories.contains("综艺")) {
            return "综艺";
        }
        // Locale.ROOT makes the NBA match case-insensitive without locale-specific case rules.
        if (categories.toUpperCase(Locale.ROOT).contains("NBA")) {
            return "NBA";
        }
        if (categories.contains("体育") || categories.contains("赛事")) {
            return "体育";
        }
        if (categories.contains("宠物")) {
            return "宠物TV";
        }
        if (categories.contains("游戏")) {
            return "游戏";
        }
        if (categories.contains("短视频")) {
            return "短视频";
        }
        if (categories.contains("中视频")) {
            return "中视频";
        }
        if (categories.contains("电视剧") || categories.endsWith("剧") || categories.contains("剧集")) {
            return "电视剧";
        }
        if (categories.contains("电影") || categories.endsWith("片")) {
            return "电影";
        }
        return "其他";
    }
}
