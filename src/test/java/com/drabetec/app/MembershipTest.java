/*
 * UI tests for membership, redemption, invitations and app sharing. They run against the test
 * server, whose payment switch, orders and bindings they read and change. Intents the app starts
 * are captured by Robolectric's application shadow and read back, so the tests can check URIs and
 * extras without launching other apps. Files shared through the app's content provider are queried
 * with a cursor to check their name, type and size.
 */
package com.drabetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.ImageView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class MembershipTest extends Screens {
    @Test public void membershipPageShowsPlansUnpaidOrdersAndTheRenewalCode() throws Exception {
        // Online payment is off for the first part; the finally block turns it back on so later
        // tests see the default.
        server().setPaymentEnabled(false);
        try {
            phone();
            tap("我的");
            tap("会员权益与套餐");
            see("有效期至");
            assertTrue(((ImageView) Device.find("续期二维码")).getDrawable() != null);
            // While payment is off, the plan buttons are disabled.
            assertFalse(Device.find("月度会员  1元").isEnabled());
            see("会员在线购买暂未开通");
            tap("打开续期页面");
            Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // The renewal page opens as an external view intent at the server URL plus /renew.
            assertEquals(server().url() + "/renew", view.getDataString());
            server().setPaymentEnabled(true);
            tap("我已办理，刷新权限");
            // The order count is read before buying, so the new order is the one found at that
            // index.
            int orders = server().orders.size();
            tap("年度会员  8元");
            tap("支付宝支付");
            toast("请按支付平台提示完成订单");
            JSONObject order = server().orders.get(orders);
            assertEquals("year", order.getString("plan"));
            assertEquals("alipay", order.getString("channel"));
            assertEquals("UNPAID", order.getString("status"));
        } finally {
            server().setPaymentEnabled(true);
        }
    }

    @Test public void redeemCardChecksTheCodeAndTheServerRefusesIt() throws Exception {
        phone();
        tap("我的");
        tap("兑换会员卡");
        tap("确认兑换");
        see("请输入兑换码");
        // The field is found by its hint; a code without the GL- prefix is rejected with a format
        // message, and a well-formed unknown code then gets the server's refusal.
        Device.type("GL-", "VIP-2024");
        tap("确认兑换");
        see("兑换码格式不正确，应以 GL- 开头");
        Device.type("GL-", "GL-1234-5678");
        tap("确认兑换");
        see("兑换码无效或已被使用");
        tap("返回会员页面");
        see("我的憨豆会员");
    }

    @Test public void invitationsCopyTheLinkShareThePosterAndBindAnInviter() throws Exception {
        MainActivity app = phone();
        Api other = new Api(server().url());
        // A second guest, created directly through Api with its own installation id and secret,
        // provides an inviter code that is not the app's own.
        other.token = ((JSONObject) other.call("/auth/guest", new JSONObject().put("installationId", "other-phone")
                .put("installationSecret", "other-secret").put("deviceName", "test"))).getString("accessToken");
        String code = ((JSONObject) other.call("/referral", null)).getString("code");
        tap("我的");
        tap("邀请好友");
        see("我的邀请码：hd");
        tap("复制邀请链接");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(MainActivity.CLIPBOARD_SERVICE);
        // The copied link must begin with the server URL, /invite/ and the app's own code.
        assertTrue(clipboard.getPrimaryClip().getItemAt(0).getText().toString().startsWith(server().url() + "/invite/hd"));
        tap("生成并分享邀请海报");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The chooser wraps the send intent, so the poster URI is read from the inner intent's
        // EXTRA_STREAM.
        Uri poster = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.drabetec.app.files/invite.png", poster.toString());
        try (Cursor cursor = app.getContentResolver().query(poster, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The second column is read as the file size; more than 1000 bytes shows the image was
            // actually written.
            assertTrue(cursor.getLong(1) > 1000);
        }
        // The code is entered in upper case, so binding must accept it whatever the letter case.
        Device.type("邀请人", code.toUpperCase());
        tap("绑定邀请人");
        toast("已绑定，满足有效使用条件后自动计入邀请");
        assertEquals(1, server().boundCount(code));
        // A second bind is refused because an inviter is already set.
        tap("绑定邀请人");
        toast("已绑定过邀请人");
    }

    @Test public void shareAppOffersTheInstalledPackage() throws Exception {
        MainActivity app = phone();
        tap("我的");
        tap("分享APP");
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        Uri apk = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content://com.drabetec.app.files/app.apk", apk.toString());
        assertEquals("application/vnd.android.package-archive", app.getContentResolver().getType(apk));
        try (Cursor cursor = app.getContentResolver().query(apk, null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The first column is read as the file's display name, which includes the version.
            assertEquals("憨豆-0.19.0.apk", cursor.getString(0));
        }
    }
}
