/*
 * Start-up and account flows on the phone layout. A first start signs in a guest and stores its
 * token in TokenVault. The server setting validates and normalises the address, registration and
 * login show their rule messages, and social login reports its start to the server. Logout or a
 * rejected token returns to the welcome screen. Tests begin from phone() or from welcome(), which
 * logs out first. All share one ApiServer, so counts on it are compared with values read when the
 * test begins.
 */
package com.drabetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class StartTest extends Screens {
    @Test public void firstStartOpensTheLibraryWithAGuestTrial() throws Exception {
        MainActivity app = phone();
        see("山海之间");
        see("首页");
        assertFalse(app.api.token.isEmpty());
        // The token in memory must equal the one TokenVault persists.
        assertEquals(app.api.token, new TokenVault(app).get());
    }

    @Test public void serverSettingRefusesABadAddressAndKeepsAGoodOne() throws Exception {
        MainActivity app = phone();
        tap("我的");
        tap("设置");
        tap("服务器设置");
        // Plain http, a missing host, a user part and a query each get the same toast and leave
        // the server form open.
        for (String bad : new String[]{"http://127.0.0.1:1", "https://", "https://user@127.0.0.1:1", "https://127.0.0.1:1/?a=b"}) {
            Device.type("https://", bad);
            tap("保存并重新登录");
            toast("请输入有效的HTTPS服务地址");
            see("连接你的服务");
        }
        // Trailing slashes are dropped, so the saved setting equals the plain url. Changing server
        // clears the token, and the welcome screen shows.
        Device.type("https://", server().url() + "///");
        tap("保存并重新登录");
        see("好故事，随时开场。");
        assertEquals(server().url(), app.getPreferences(MainActivity.MODE_PRIVATE).getString("server", ""));
        assertTrue(app.api.token.isEmpty());
    }

    @Test public void registerFollowsItsRulesThenLoginOpensTheLibrary() throws Exception {
        welcome();
        tap("注册账号");
        Device.type("账号", "ab");
        Device.type("密码", "short");
        tap("注册并开启试用");
        // ab is under 4 characters and short is under 10, so one message names both rules.
        see("注册账号需4–32位字母数字下划线，密码需10–64位");
        // A time-based suffix keeps the name from clashing with accounts already on the shared
        // server.
        String name = "reader_" + System.nanoTime() % 100000;
        Device.type("账号", name);
        Device.type("密码", "longpassword1");
        Device.type("再次输入密码", "longpassword2");
        tap("注册并开启试用");
        see("两次密码输入不一致");
        Device.type("再次输入密码", "longpassword1");
        tap("注册并开启试用");
        toast("注册成功，请登录");
        see("欢迎回来");
        tap("登录");
        // The login form starts empty after registering, so logging in at once asks for both
        // fields.
        see("请输入账号和密码");
        Device.type("账号", name);
        Device.type("密码", "wrongpassword");
        tap("登录");
        see("账号或密码不正确，请检查后重试");
        Device.type("密码", "longpassword1");
        tap("登录");
        see("山海之间");
    }

    @Test public void socialLoginStartsAtTheServer() throws Exception {
        welcome();
        tap("已有账号登录");
        int before = server().socialStarts.size();
        // The app cannot finish this login and shows a toast, but the server must already hold the
        // start, found at the index counted before the tap.
        tap("微信登录");
        toast("授权登录组件尚未就绪，请使用已有账号或稍后重试");
        JSONObject start = server().socialStarts.get(before);
        assertEquals("wechat", start.getString("provider"));
        assertFalse(start.getString("deviceId").isEmpty());
    }

    @Test public void licencesShowTheNoticesAndApacheText() throws Exception {
        welcome();
        tap("开源许可");
        see("ZXing");
        see("Apache License");
        tap("返回");
        see("好故事，随时开场。");
    }

    @Test public void logoutAndAnExpiredSessionBringTheSameGuestBack() throws Exception {
        MainActivity app = phone();
        int accounts = server().accounts.size();
        tap("我的");
        tap("设置");
        tap("退出当前账号");
        tap("退出");
        see("好故事，随时开场。");
        assertTrue(new TokenVault(app).get().isEmpty());
        tap("立即免费试用");
        see("山海之间");
        // A token the server no longer knows: the next request answers 401.
        synchronized (server()) { server().tokens.remove(app.api.token); }
        tap("我的");
        tap("会员权益与套餐");
        // The 401 sends the app back to the welcome screen with this toast instead of showing the
        // member page.
        see("好故事，随时开场。");
        toast("会话已过期，请继续观看或重新登录");
        tap("立即免费试用");
        see("山海之间");
        // No new account is created: the free trial after logout and after expiry brings back the
        // same guest.
        assertEquals(accounts, server().accounts.size());
    }
}
