/*
 * Focused checks of three pieces with no screen driving. They cover how Api maps server failures,
 * cancelled navigation and guest credentials; how the invite file provider serves and refuses
 * content URIs; and which address CoverArt.url picks. Api is pointed straight at the shared
 * ApiServer's url. A request count taken from the server's recorded paths shows whether a call
 * ever left the app.
 */
package com.drabetec.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InterruptedIOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RulesTest extends Screens {
    @Test public void apiTurnsFailuresIntoErrorsAndStopsCancelledCalls() throws Exception {
        Api api = new Api(server().url());
        // A 401 answer to a call made without login keeps its status in Error.status and reaches
        // the user as this message.
        Api.Error envelope = assertThrows(Api.Error.class, () -> api.call("/entitlement", null));
        assertEquals(401, envelope.status);
        assertEquals("登录已失效，请重新登录", envelope.getMessage());
        // The extra path makes the server answer 403 with a body that is not JSON, and the message
        // then names the status and the proxy rules.
        Api.Error notJson = assertThrows(Api.Error.class, () -> new Api(server().url() + "/media/none").call("/x", null));
        assertEquals(403, notJson.status);
        assertEquals("网络入口拒绝请求（403），请联系管理员检查代理规则", notJson.getMessage());
        // A plain http address is refused with an HTTPS message rather than failing as a network
        // error.
        Api.Error plain = assertThrows(Api.Error.class, () -> new Api("http://127.0.0.1:9").call("/entitlement", null));
        assertEquals("服务器必须使用HTTPS", plain.getMessage());
        Api.Scope scope = new Api.Scope();
        scope.cancelled = true;
        // Counting before and after shows that the cancelled scope stops the call before any
        // request reaches the server.
        int calls = count("/register");
        api.beginNavigation(scope);
        try {
            assertThrows(InterruptedIOException.class, () -> api.call("/register", new JSONObject()));
        } finally {
            // Ended in finally so that a failed assertion does not leave the cancelled scope on
            // api, which the guest calls below reuse.
            api.endNavigation();
        }
        assertEquals(calls, count("/register"));
        JSONObject guest = (JSONObject) api.call("/auth/guest", new JSONObject().put("installationId", "rules")
                .put("installationSecret", "one").put("deviceName", "test"));
        assertFalse(guest.getString("accessToken").isEmpty());
        // The installation id is now bound to secret one, so the same id with another secret is
        // refused with 403.
        Api.Error secret = assertThrows(Api.Error.class, () -> api.call("/auth/guest", new JSONObject()
                .put("installationId", "rules").put("installationSecret", "two").put("deviceName", "test")));
        assertEquals(403, secret.status);
    }

    @Test public void inviteFilesServeTwoPathsReadOnly() throws Exception {
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        Uri poster = Uri.parse("content://com.drabetec.app.files/invite.png");
        Uri unknown = Uri.parse("content://com.drabetec.app.files/other.txt");
        // Until the poster file exists under cache/referral, opening it fails just as an unknown
        // path does.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(poster, "r"));
        java.io.File file = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "referral/invite.png");
        file.getParentFile().mkdirs();
        java.nio.file.Files.write(file.toPath(), new byte[]{1, 2, 3});
        resolver.openFileDescriptor(poster, "r").close();
        // Only read mode is served, and other.txt is refused even for reading.
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(poster, "rw"));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(unknown, "r"));
        // The requested title column is ignored. The cursor gives the display name and size
        // instead, here the poster's shown name and its 3 bytes.
        try (Cursor cursor = resolver.query(poster, new String[]{"title"}, null, null, null)) {
            assertEquals("_display_name", cursor.getColumnName(0));
            assertEquals("_size", cursor.getColumnName(1));
            assertTrue(cursor.moveToFirst());
            assertEquals("憨豆邀请海报.png", cursor.getString(0));
            assertEquals(3, cursor.getLong(1));
        }
        try (Cursor cursor = resolver.query(unknown, null, null, null, null)) {
            // An unknown path yields an empty cursor rather than an exception.
            assertEquals(0, cursor.getCount());
        }
        // The type is image/png even for a path the provider will not open.
        assertEquals("image/png", resolver.getType(unknown));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(poster, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(poster, null, null));
    }

    @Test public void coverArtPrefersTheItemsOwnAddressAndUpgradesHttp() throws Exception {
        android.content.Context context = RuntimeEnvironment.getApplication();
        // coverUrl wins over posterUrl, and its http is raised to https. posterUrl is used only
        // when coverUrl is absent, since an empty coverUrl gives an empty result. A non-web scheme
        // or no address at all also gives an empty result.
        assertEquals("https://a/1.png", CoverArt.url(context, new JSONObject().put("coverUrl", "http://a/1.png").put("posterUrl", "https://b/2.png")));
        assertEquals("https://b/2.png", CoverArt.url(context, new JSONObject().put("posterUrl", "https://b/2.png")));
        assertEquals("", CoverArt.url(context, new JSONObject().put("coverUrl", "").put("posterUrl", "https://b/2.png")));
        assertEquals("", CoverArt.url(context, new JSONObject().put("coverUrl", "ftp://a/1.png")));
        assertEquals("", CoverArt.url(context, new JSONObject().put("id", "m1")));
    }
}
