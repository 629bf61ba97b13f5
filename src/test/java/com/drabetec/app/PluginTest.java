/*
 * End-to-end checks of the source centre and its play tickets. Each test launches MainActivity
 * through Device in the wide layout and drives it only by on-screen text, using the Screens
 * helpers. Site lists, categories, search, details and play answers come through PluginClient from
 * PluginService, whose PAGE of 3 decides what each category page shows. Entitlement and ticket
 * state live in the shared ApiServer. Timed cases advance Robolectric's paused main looper with
 * Device.waitFor, so minutes of playback pass in app time rather than real time.
 */
package com.drabetec.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

public class PluginTest extends Screens {
    /** Plays 贝塔视频's 草原 4K from the source centre: playback outside the site browser. */
    static void playMeadow() throws Exception {
        // Each tap needs the screen the previous one opened, so the order is fixed. The double
        // space is part of the row text, as in 山谷来信  HD below.
        tap("片源中心");
        tap("贝塔视频");
        tap("纪录片");
        tap("草原  4K");
        tap("正片");
    }

    @Test public void sourceCenterListsSitesCategoriesPagesSearchesAndPlays() throws Exception {
        Device.launch(Device.WIDE);
        tap("片源中心");
        see("[样本已播放] 阿尔法影视");
        see("[分类已验证] 贝塔视频");
        // Before the toggle the list holds only some sites. 伽马搜索 appears only after 显示全部候选源, and
        // 样例站 and 艾普西隆 stay hidden even then.
        notSee("伽马搜索");
        tap("显示全部候选源");
        see("[可试搜索] 伽马搜索");
        see("[运行异常] 德尔塔");
        notSee("样例站");
        notSee("艾普西隆");
        tap("仅显示已验证分类");
        tap("阿尔法影视");
        tap("电影");
        // PluginService returns three rows per page, so 山谷来信 shows on page 1 and 冬日 only after 下一页
        // asks for page 2.
        see("第 1 页");
        see("山谷来信  HD");
        tap("下一页");
        see("冬日  HD");
        tap("返回分类");
        tap("搜索本站影片");
        Device.type("输入片名", "山谷");
        tap("搜索");
        see("山谷来信");
        see("山谷回声");
        tap("山谷来信");
        // The detail shows one 正片 per line, and 直链 and 网页 are the line names that PluginService
        // joins with $$$.
        see("直链");
        see("网页");
        tap("正片");
        see("‹ 返回选集");
        // No visible text marks playback, so the test asks the activity directly.
        assertTrue(Device.activity().isSitePlaying());
    }

    @Test public void ticketsRefuseParsedAndPlainLinesAndAnExpiredTrial() throws Exception {
        Device.launch(Device.WIDE);
        tap("片源中心");
        tap("阿尔法影视");
        tap("电影");
        tap("山谷来信");
        // The second 正片 leads to a page address rather than a .mp4 or .m3u8 file. PluginService
        // answers parse 1 for it, and the app refuses it with this toast.
        tap("正片", 2);
        toast("这条线路需要网页解析，当前播放器尚不支持，请换其他线路");
        tap("返回站点");
        tap("电影");
        tap("北方的河");
        tap("正片");
        // This title's line gives no usable HTTPS address, so playback is refused with a toast
        // rather than starting.
        toast("当前线路未返回有效HTTPS播放地址");
        // Entitlement ends at once, so the next play, even of a title that was accepted before,
        // shows the renewal notice instead of a toast.
        server().expireAll(0);
        tap("返回站点");
        tap("电影");
        tap("山谷来信");
        tap("正片");
        see("观看权限已到期，请扫码续期");
    }

    @Test public void callsMadeWhileConnectingShareTheConnection() throws Exception {
        PluginClient client = new PluginClient(Device.launch(Device.WIDE));
        ExecutorService callers = Executors.newFixedThreadPool(2);
        Future<JSONObject> first = callers.submit(() -> client.call(new JSONObject().put("method", "list")));
        Future<JSONObject> second = callers.submit(() -> client.call(new JSONObject().put("method", "list")));
        // The pause lets both calls start while the connection is still pending. The loop then
        // pumps the main looper, where binding and Messenger replies are delivered, since neither
        // caller thread advances it.
        Thread.sleep(200);
        while (!first.isDone() || !second.isDone()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            Thread.sleep(10);
        }
        assertTrue(first.get().has("sites"));
        assertTrue(second.get().has("sites"));
        client.close();
        callers.shutdown();
    }

    @Test public void aTicketRefreshThatMeetsAnotherCallWaitsForIt() throws Exception {
        Device.launch(Device.WIDE);
        playMeadow();
        Device.waitFor(235_000);
        // After 235 s of playback, the request below stays busy through 10 s of app time until
        // hold is released. That is the call a ticket refresh must wait for, and 70 s later
        // playback must still run with no expiry message.
        CountDownLatch hold = new CountDownLatch(1);
        Device.activity().request(() -> hold.await(30, TimeUnit.SECONDS), value -> { });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        hold.countDown();
        Device.waitFor(70_000);
        assertTrue(Device.activity().isSitePlaying());
        notSee("播放授权已到期，请刷新权限后继续");
    }

    @Test public void aTicketEndsWithTheEntitlementWhenThatComesFirst() throws Exception {
        Device.launch(Device.WIDE);
        // Entitlement ends 40 s from now. Playback still runs at 20 s and shows the expiry message
        // by 45 s, so the ticket ends with the entitlement.
        server().expireAll(40);
        playMeadow();
        Device.waitFor(20_000);
        assertTrue(Device.activity().isSitePlaying());
        Device.waitFor(25_000);
        see("播放授权已到期，请刷新权限后继续");
    }
}
