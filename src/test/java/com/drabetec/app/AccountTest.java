/*
 * UI tests for the rankings and personal screens. Each test starts a phone-sized activity through
 * phone() and drives it by visible text with the Screens helpers and Device gestures against the
 * test server. The tests check paging and swiping between ranking kinds, history and shortcuts,
 * favourites and playlists kept in shared preferences, messages, settings, and submitting
 * discussions and reviews.
 */
package com.drabetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

public class AccountTest extends Screens {
    @Test public void rankingsPageAndSwipeBetweenKinds() throws Exception {
        phone();
        tap("排行");
        see("按今日热度排序");
        String day = Device.screen();
        // Order is checked by where the two titles fall in the screen's text dump.
        assertTrue(day.indexOf("长街") < day.indexOf("白夜追踪"));
        tap("总排行榜");
        see("按累计热度排序");
        see("1 / 2");
        tap("下一页");
        see("2 / 2");
        // A right-to-left swipe moves to the next ranking kind; the opposite swipe further down
        // comes back to the previous one.
        Device.swipe(300, 400, 60, 400);
        see("按豆瓣评分排序");
        see("片库暂未匹配");
        tap("城市的记忆");
        // A ranked title with no exact library match shows this notice instead of opening a film
        // with the same name.
        see("当前片库没有准确匹配的影片，不会跳转到同名的其他版本。可以回首页搜索别名。");
        tap("知道了");
        Device.swipe(60, 400, 300, 400);
        see("按累计热度排序");
        tap("深海");
        see("剧集 · 5 集");
    }

    @Test public void myPageShowsHistoryAndShortcuts() throws Exception {
        phone();
        tap("月下猫咖");
        tap("‹ 返回");
        tap("我的");
        see("观看历史");
        see("月下猫咖");
        see("全部观看历史 ›");
        for (String shortcut : new String[]{"我的收藏", "我的下载", "分享APP", "系统消息", "设置", "会员权益与套餐", "邀请好友", "领取奖励", "兑换会员卡", "我的片单"})
            see(shortcut);
        tap("月下猫咖");
        see("剧集 · 12 集");
    }

    @Test public void favouritesAndTheThreePlaylists() throws Exception {
        MainActivity app = phone();
        tap("硅谷往事");
        tap("第1集");
        tap("☆\n收藏");
        toast("已收藏到本机");
        see("★\n收藏");
        for (String list : new String[]{"想看", "已看"}) {
            tap("＋\n加入片单");
            tap(list);
            toast("已加入" + list + "片单");
        }
        // After the two additions, the array stored under list-2 must hold this film's id as its
        // first entry.
        JSONArray seen = new JSONArray(app.getSharedPreferences("handou-library", 0).getString("list-2", "[]"));
        assertEquals("t5", seen.getJSONObject(0).getString("id"));
        Device.back();
        Device.back();
        tap("我的");
        tap("我的收藏");
        see("硅谷往事 ›");
        tap("返回我的");
        tap("我的片单");
        tap("在看");
        see("暂无记录");
        tap("返回我的");
        tap("我的片单");
        tap("想看");
        tap("硅谷往事 ›");
        see("剧集 · 8 集");
    }

    @Test public void messagesShowTheReleaseNotice() throws Exception {
        phone();
        tap("我的");
        tap("系统消息");
        see("欢迎使用憨豆");
        see("0.19.0 更新");
        tap("返回我的");
        see("观看历史");
    }

    @Test public void settingsDarkModeVersionContactAndServer() throws Exception {
        MainActivity app = phone();
        tap("我的");
        tap("设置");
        tap("版本检测");
        see("服务器发布版本：0.19.0");
        tap("关闭");
        tap("联系我们");
        see("运营方尚未配置对外联系邮箱。请通过向你提供安装包的服务渠道反馈。");
        tap("关闭");
        tap("隐私政策");
        tap("关闭");
        tap("深色模式");
        // Switching dark mode must leave a new activity instance in place, which then shows the
        // home screen again.
        assertTrue(Device.activity() != app);
        see("山海之间");
        tap("我的");
        tap("设置");
        see("开启");
        tap("服务器设置");
        see("连接你的服务");
    }

    @Test public void discussionsAndReviewsListComposeAndSubmit() throws Exception {
        phone();
        tap("山海之间");
        tap("正片");
        tap("讨论");
        see("结尾那场雨拍得真好。");
        tap("也来说一句");
        tap("提交");
        see("参与讨论");
        Device.type("分享观影感受", "配乐很好听");
        tap("提交");
        toast("已提交，审核后公开");
        see("配乐很好听");
        // A new post is shown to its author at once, marked as awaiting review.
        see("待审核（仅自己可见）");
        tap("影评");
        see("8.0 / 10 · 2人已评");
        see("★★★★★ · 10分");
        tap("评价这部影片");
        Device.type("写下你的影评", "值得再看一遍");
        tap("提交");
        toast("已提交，审核后公开");
        see("值得再看一遍");
    }
}
