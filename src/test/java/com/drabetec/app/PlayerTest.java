/*
 * UI tests for playback against the test server. The server records a session for each play
 * request, and the tests read its fields (film, episode, source, renewals, refresh, ended) to
 * check renewal, release, refresh and source switching. They also check the phone controls:
 * episode and source pickers, fullscreen, brightness and volume swipes, lock, sleep timer,
 * still-touch toggling, picture-in-picture, cast and downloads. Device.waitFor advances device
 * time, which lets timers of many minutes run within a test.
 */
package com.drabetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayerTest extends Screens {
    /**
     * Holds the server's monitor while walking the sessions map and takes the last value as the
     * newest, which assumes the map iterates in insertion order.
     */
    static JSONObject lastSession() throws Exception {
        synchronized (server()) {
            JSONObject last = null;
            for (JSONObject session : server().sessions.values()) last = session;
            return last;
        }
    }

    static String lastSessionId() throws Exception {
        synchronized (server()) {
            String last = null;
            for (String id : server().sessions.keySet()) last = id;
            return last;
        }
    }

    /** Waits until the player has given up on the placeholder media, so nothing changes under the finger. */
    static void stalled() throws Exception {
        // Tries up to 100 times, each step sleeping 50 ms of real time and advancing half a second
        // of device time, until the unplayable-media toast shows, then advances one more second.
        for (int i = 0; i < 100 && !ShadowToast.showedToast("视频暂时无法播放，请返回后更换线路或重试"); i++) {
            Thread.sleep(50);
            Device.waitFor(500);
        }
        Device.waitFor(1_000);
    }

    @Test public void anEpisodePlaysRenewsAndIsReleasedOnLeaving() throws Exception {
        phone();
        tap("江河万里");
        tap("第2集");
        MainActivity app = Device.activity();
        assertTrue(app.isSitePlaying());
        see("江河万里 · 第2集");
        String id = lastSessionId();
        JSONObject session = lastSession();
        assertEquals("d1", session.getString("filmId"));
        assertEquals(2, session.getInt("episode"));
        // Forty seconds of device time must bring at least one renewal without changing the
        // session id.
        Device.waitFor(40_000);
        assertTrue("renewed", session.optInt("renewals") > 0);
        assertEquals(id, lastSessionId());
        Device.back();
        see("剧集 · 6 集");
        assertFalse(app.isSitePlaying());
        // Release is expected to arrive asynchronously, so the test polls for up to two seconds of
        // real time.
        for (int i = 0; i < 100 && !session.optBoolean("ended"); i++) Thread.sleep(20);
        assertTrue("released", session.optBoolean("ended"));
    }

    @Test public void anEndedSessionLeavesThePlayerAndAnExpiredTrialOpensRenewal() throws Exception {
        phone();
        tap("深海");
        tap("第1集");
        Device.waitFor(5_000);
        // Once the server marks the session ended, the next renewal must make the app leave the
        // player with a toast.
        lastSession().put("ended", true);
        Device.waitFor(40_000);
        toast("播放会话已结束，请重新播放");
        see("剧集 · 5 集");
        assertFalse(Device.activity().isSitePlaying());
        // After the server expires access, starting an episode must open the membership page
        // instead.
        server().expireAll(0);
        tap("第1集");
        see("我的憨豆会员");
        see("观看权限已到期，请续期后观看");
    }

    @Test public void phoneControlsDriveEpisodesSourcesRefreshFullscreenLockAndSleep() throws Exception {
        phone();
        tap("白夜追踪");
        tap("第2集");
        tap("下一集");
        see("白夜追踪 · 第4集");
        tap("选集");
        tap("第5集");
        see("白夜追踪 · 第5集");
        tap("线路");
        see("播放源");
        Device.back();
        int plays = count("/documentary/play");
        tap("刷新");
        // Refresh sends exactly one more play request, with the refresh flag set on its session.
        assertEquals(plays + 1, count("/documentary/play"));
        assertTrue(lastSession().getBoolean("refresh"));
        tap("全屏");
        MainActivity app = Device.activity();
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, app.getResources().getConfiguration().orientation);
        see("退出全屏");
        float brightness = app.getWindow().getAttributes().screenBrightness;
        AudioManager audio = (AudioManager) app.getSystemService(MainActivity.AUDIO_SERVICE);
        int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        // An upward swipe on the left side must raise brightness, and one on the right side must
        // raise the volume.
        Device.swipe(150, 180, 150, 60);
        assertTrue(app.getWindow().getAttributes().screenBrightness > Math.max(0, brightness));
        Device.swipe(600, 180, 600, 60);
        assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > volume);
        // Locking hides the action rows and leaves only unlock; the first back unlocks, and the
        // second leaves fullscreen for portrait.
        tap("锁定");
        notSee("下一集");
        see("解锁");
        Device.back();
        see("锁定");
        see("下一集");
        Device.back();
        assertEquals(Configuration.ORIENTATION_PORTRAIT, app.getResources().getConfiguration().orientation);
        tap("定时");
        tap("15分钟");
        // Fifteen minutes plus one second of device time lets the timer pause playback, show its
        // toast and reset playerSleepAt to 0.
        Device.waitFor(15 * 60_000 + 1_000);
        toast("定时已到，已暂停播放");
        assertEquals(0, Device.activity().playerSleepAt);
    }

    @Test public void aStillTouchTogglesTheControlsAndPictureInPictureAndCastNeedTheDevice() throws Exception {
        phone();
        tap("雨巷");
        tap("正片");
        stalled();
        // A swipe that starts and ends at the same point counts as a still touch; the controls
        // start shown, so the first one hides them and the second brings them back.
        Device.swipe(60, 130, 60, 130);
        Device.waitFor(1_000);
        notSee("投屏");
        Device.swipe(60, 130, 60, 130);
        Device.waitFor(1_000);
        see("投屏");
        tap("小窗");
        // Without the picture-in-picture system feature, the tap only shows an unsupported toast.
        toast("此设备不支持系统小窗播放");
        tap("投屏");
        toast("此设备未提供系统无线投屏，请使用手机自带的投屏功能");
        MainActivity app = Device.activity();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        tap("小窗");
        // The test calls the mode-change callback itself: the controls must hide while in
        // picture-in-picture and come back after it ends.
        app.onPictureInPictureModeChanged(true, app.getResources().getConfiguration());
        notSee("小窗");
        app.onPictureInPictureModeChanged(false, app.getResources().getConfiguration());
        see("小窗");
    }

    @Test public void phoneDetailsPaneSwitchesSourcesAndLegacyPaneListsEpisodes() throws Exception {
        phone();
        tap("山海之间");
        tap("正片");
        see("视频");
        see("影评");
        see("☆\n收藏");
        tap("备用线路");
        // Picking the backup source must start a session for source s2.
        assertEquals("s2", lastSession().getString("source"));
        Device.launch(Device.WIDE);
        tap("长街");
        MainActivity app = Device.activity();
        // The other details pane is set as the content view directly, on the wide layout.
        app.setContentView(app.playerBrowser().playerDetails());
        see("选集 · 60 集");
        see("选择更多剧集 ›");
        tap("第2集");
        see("‹ 返回选集");
        assertEquals(2, lastSession().getInt("episode"));
    }

    @Test public void downloadsOnlyWhatTheServerAllowsAndListsThem() throws Exception {
        phone();
        tap("夜航");
        tap("正片");
        tap("↓\n下载");
        // When the server grants no offline rights, the download button shows this notice instead
        // of saving.
        see("当前片源仅开放在线播放，服务端尚未授予离线下载权限。收藏后可在我的收藏中继续观看。");
        tap("知道了");
        Device.back();
        Device.back();
        tap("山海之间");
        tap("正片");
        tap("↓\n下载");
        see("保存视频");
        tap("下载");
        toast("已开始下载，可在我的下载查看");
        Device.back();
        Device.back();
        tap("我的");
        tap("我的下载");
        see("山海之间 · 正片 · ");
    }
}
