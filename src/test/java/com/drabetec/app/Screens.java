/*
 * Base for the app tests: it runs them under Robolectric and gives short helpers that delegate to
 * Device, so each test reads as taps and checks of on-screen text against the shared ApiServer.
 */
package com.drabetec.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.drabetec.stubs.ApiServer;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** What the job tests share: the start's set-up (stubs/device) and a person's view of the screen. */
@RunWith(RobolectricTestRunner.class)
public abstract class Screens {
    static ApiServer server() throws Exception { return Device.server(); }

    static MainActivity phone() throws Exception { return Device.launch(Device.PHONE); }

    static void tap(String text) throws Exception { Device.tap(text); }

    /** Starts, then logs out to the welcome screen. */
    static void welcome() throws Exception {
        phone();
        Device.activity().logoutAccount();
        Device.settle();
    }

    /** Taps the n-th (from 1) visible view whose text is text. */
    static void tap(String text, int n) throws Exception {
        java.util.List<android.view.View> all = new java.util.ArrayList<>();
        Device.views(Device.activity().getWindow().getDecorView(), all);
        for (android.view.View view : all)
            if (view instanceof android.widget.TextView label && label.getText().toString().equals(text) && --n == 0) {
                view.performClick();
                Device.settle();
                return;
            }
        throw new AssertionError("no " + text);
    }

    static void see(String text) { assertNotNull("expected " + text + "\n" + Device.screen(), Device.find(text)); }

    static void notSee(String text) { assertNull("did not expect " + text, Device.find(text)); }

    static void toast(String text) {
        // showedToast looks at every toast shown so far, so an earlier toast with the same text
        // also passes.
        if (!ShadowToast.showedToast(text)) throw new AssertionError("no toast " + text + ", last: " + ShadowToast.getTextOfLatestToast());
    }

    static int count(String path) throws Exception {
        // Matches paths by substring while holding the server's lock, so /register also counts any
        // longer path that contains it.
        synchronized (server()) { return (int) server().paths.stream().filter(value -> value.contains(path)).count(); }
    }
}
