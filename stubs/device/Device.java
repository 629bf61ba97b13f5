/*
 * The phone's stand-in: the start. It starts the API server stand-in (stubs/server) and trusts its
 * certificate, points the app's server setting at it as a user would, registers the plugin host
 * stand-in (stubs/pluginhost) for binding, launches the real MainActivity in Robolectric, then
 * takes one command a line from standard input and prints what a person would see. It adds nothing
 * to the app: only what Android, the finger and the screen do. The tests share its set-up.
 *
 *   mvn -q test-compile exec:java -Dexec.mainClass=org.junit.runner.JUnitCore \
 *       -Dexec.args=com.drabetec.app.Device -Dexec.classpathScope=test \
 *       -Drobolectric.usePreinstrumentedJars=false [-Ddevice=wide|tv]
 */
package com.drabetec.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.drabetec.pluginhost.PluginService;
import com.drabetec.stubs.ApiServer;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {
    public static final String PHONE = "w360dp-h760dp-port", WIDE = "w1280dp-h800dp-xlarge-land",
            TV = "w960dp-h540dp-xlarge-land-television";
    private static ApiServer server;
    static ActivityController<MainActivity> controller;
    static Activity front;
    private static int toasts;

    /** The server stand-in, started once on a free loopback port, its certificate trusted. */
    public static synchronized ApiServer server() throws Exception {
        if (server == null) {
            ApiServer.trustCertificate();
            server = ApiServer.start(0);
        }
        return server;
    }

    /** Sets the screen, the server setting and the plugin host, then launches MainActivity. */
    public static MainActivity launch(String qualifiers) throws Exception {
        RuntimeEnvironment.setQualifiers(qualifiers);
        Application app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("MainActivity", Activity.MODE_PRIVATE).edit()
                .putString("server", server().url()).putBoolean("endpointPrivacy015", true).commit();
        PluginService plugin = Robolectric.buildService(PluginService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName("com.drabetec.pluginhost", "com.drabetec.pluginhost.PluginService"), plugin.onBind(new Intent()));
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { front = activity; }
            @Override public void onActivityStarted(Activity activity) { }
            @Override public void onActivityResumed(Activity activity) { front = activity; }
            @Override public void onActivityPaused(Activity activity) { }
            @Override public void onActivityStopped(Activity activity) { }
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
            @Override public void onActivityDestroyed(Activity activity) { }
        });
        toasts = shadowOf(app).getShownToasts().size();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        front = controller.get();
        settle();
        return (MainActivity) front;
    }

    public static MainActivity activity() { return (MainActivity) front; }

    /** Runs the main looper until the app's background work has settled. */
    public static void settle() throws Exception { settle(12); }

    private static void settle(int quietPolls) throws Exception {
        long end = System.currentTimeMillis() + 20_000;
        int quiet = 0;
        while (quiet < quietPolls && System.currentTimeMillis() < end) {
            boolean ran = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
            followOrientation();
            MainActivity host = activity();
            quiet = ran || host.isRequestBusy() || host.isNavigationBusy() ? 0 : quiet + 1;
            Thread.sleep(25);
        }
    }

    /** The screen turns when the app asks for the other orientation, as the sensor would let it. */
    private static void followOrientation() {
        int requested = front.getRequestedOrientation();
        boolean landscape = front.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        // Only the two sensor orientations turn the screen here. Android also turns for fixed
        // requests such as SCREEN_ORIENTATION_LANDSCAPE, which this ignores.
        if (requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE && !landscape
                || requested == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT && landscape) rotate();
    }

    /** Turns the phone a quarter: width and height trade places. */
    public static void rotate() {
        Configuration now = front.getResources().getConfiguration();
        boolean landscape = now.orientation == Configuration.ORIENTATION_LANDSCAPE;
        // These qualifiers have no leading plus, so Robolectric replaces the whole configuration.
        // A wide or TV launch therefore loses its xlarge and television qualifiers on turning,
        // while a real device keeps its size class and UI mode.
        RuntimeEnvironment.setQualifiers("w" + now.screenHeightDp + "dp-h" + now.screenWidthDp + "dp-"
                + (landscape ? "port" : "land"));
        controller.configurationChange(new Configuration(front.getResources().getConfiguration()));
    }

    /** Lets that much app time pass, for timers, one scheduled task at a time. */
    public static void waitFor(long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        while (SystemClock.uptimeMillis() < end) {
            long next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
            if (next == 0) next = end;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, Math.min(end, next) - SystemClock.uptimeMillis())));
            settle(3);
        }
        settle();
    }

    static Dialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog : null;
    }

    private static View root() {
        Dialog dialog = dialog();
        return dialog != null ? dialog.getWindow().getDecorView() : front.getWindow().getDecorView();
    }

    static void views(View view, List<View> into) {
        if (!view.isShown()) return;
        into.add(view);
        if (view instanceof ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views(group.getChildAt(i), into);
    }

    /** The first visible view, dialog button or list item whose text or description is text, else holds it. */
    public static View find(String text) {
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (boolean exact : new boolean[]{true, false})
            for (View view : all) {
                CharSequence description = view.getContentDescription();
                for (CharSequence words : new CharSequence[]{view instanceof TextView label ? label.getText() : null, description})
                    if (words != null && (exact ? words.toString().trim().equals(text) : words.toString().contains(text))) return view;
            }
        return null;
    }

    public static void tap(String text) throws Exception {
        View view = find(text);
        if (view == null) throw new AssertionError("nothing shows " + text + "\n" + screen());
        View target = view;
        while (!target.isClickable() && target.getParent() instanceof View parent && !(parent instanceof ListView)) target = parent;
        // A disabled target throws here, while a finger on a disabled view would simply do
        // nothing.
        if (!view.isEnabled() || !target.isEnabled()) throw new AssertionError(text + " (不可用)");
        if (target.getParent() instanceof ListView list) {
            int position = list.getPositionForView(target);
            list.performItemClick(target, position, list.getItemIdAtPosition(position));
        } else target.performClick();
        settle();
    }

    private static EditText field(String hint) {
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (View view : all)
            if (view instanceof EditText edit && edit.getHint() != null && edit.getHint().toString().contains(hint)) return edit;
        throw new AssertionError("no field " + hint + "\n" + screen());
    }

    /**
     * The text is set in one step, with no key events and no input method, unlike real typing.
     */
    public static void type(String hint, String text) { field(hint).setText(text); }

    public static void enter(String hint) throws Exception {
        EditText edit = field(hint);
        edit.onEditorAction(edit.getImeOptions() & android.view.inputmethod.EditorInfo.IME_MASK_ACTION);
        settle();
    }

    public static void back() throws Exception {
        Dialog dialog = dialog();
        // cancel() closes the dialog even when it is not cancelable, whereas Android's back key
        // leaves such a dialog open.
        if (dialog != null) dialog.cancel(); else front.onBackPressed();
        settle();
    }

    /** A one-finger drag, in dp on the screen. */
    public static void swipe(float x1, float y1, float x2, float y2) throws Exception {
        float density = front.getResources().getDisplayMetrics().density;
        View decor = front.getWindow().getDecorView();
        long down = SystemClock.uptimeMillis();
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x1 * density, y1 * density, 0));
        for (int step = 1; step <= 10; step++) {
            float x = x1 + (x2 - x1) * step / 10, y = y1 + (y2 - y1) * step / 10;
            decor.dispatchTouchEvent(MotionEvent.obtain(down, down + step * 16, MotionEvent.ACTION_MOVE, x * density, y * density, 0));
        }
        decor.dispatchTouchEvent(MotionEvent.obtain(down, down + 200, MotionEvent.ACTION_UP, x2 * density, y2 * density, 0));
        settle();
    }

    /** What a person sees: the screen or the open dialog, new toasts and activities started. */
    public static String screen() {
        StringBuilder out = new StringBuilder();
        if (dialog() != null) out.append("── 对话框 ──\n");
        List<View> all = new ArrayList<>();
        views(root(), all);
        for (View view : all) {
            if (view instanceof EditText edit) out.append("  <").append(edit.getHint()).append(": ").append(edit.getText()).append(">\n");
            else if (view instanceof TextView text && text.getText().length() > 0) {
                boolean action = text.isClickable() || view.getParent() instanceof View parent && parent.isClickable();
                String value = text.getText().toString().replace('\n', ' ');
                out.append(action ? "  [" + value + "]" : "  " + value).append(view.isEnabled() ? "" : " (不可用)").append('\n');
            } else if (view instanceof ImageView image && image.getContentDescription() != null)
                out.append("  (图 ").append(image.getContentDescription()).append(image.getDrawable() == null ? "" : " ✓").append(")\n");
        }
        List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toasts < shown.size(); toasts++)
            out.append("提示：").append((Object) ReflectionHelpers.getField(Shadow.extract(shown.get(toasts)), "text")).append('\n');
        for (Intent intent; (intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            out.append("打开：").append(describe(intent)).append('\n');
        return out.toString();
    }

    private static String describe(Intent intent) {
        Intent inner = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        if (inner != null) return intent.getCharSequenceExtra(Intent.EXTRA_TITLE) + " · " + describe(inner);
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        return intent.getAction() + (intent.getData() == null ? "" : " " + intent.getData())
                + (intent.getType() == null ? "" : " " + intent.getType())
                + (intent.getExtras() == null ? "" : " " + new TreeSet<>(intent.getExtras().keySet()))
                + (stream == null ? "" : " " + stream) + (text == null ? "" : " 「" + text + "」");
    }

    /** A picture of the screen. */
    public static void shot(String file) throws Exception {
        View decor = front.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }

    @Test public void run() throws Exception {
        String kind = System.getProperty("device", "phone");
        launch(kind.equals("wide") ? WIDE : kind.equals("tv") ? TV : PHONE);
        System.out.print(screen());
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
        for (String line; (line = input.readLine()) != null; ) {
            line = line.trim();
            if (line.isEmpty()) continue;
            System.out.println("> " + line);
            String[] word = line.split(" ", 2);
            String rest = word.length > 1 ? word[1] : "";
            try {
                switch (word[0]) {
                    case "tap" -> tap(rest);
                    case "type" -> type(rest.substring(0, rest.indexOf('=')), rest.substring(rest.indexOf('=') + 1));
                    case "enter" -> enter(rest);
                    case "back" -> back();
                    case "swipe" -> {
                        String[] at = rest.trim().split("\\s+");
                        swipe(Float.parseFloat(at[0]), Float.parseFloat(at[1]), Float.parseFloat(at[2]), Float.parseFloat(at[3]));
                    }
                    case "rotate" -> { rotate(); settle(); }
                    case "wait" -> waitFor(Long.parseLong(rest.trim()));
                    case "shot" -> { shot(rest.trim()); System.out.println("已保存 " + rest.trim()); continue; }
                    case "quit" -> { return; }
                    default -> { System.out.println("命令：tap TEXT | type HINT=TEXT | enter HINT | back | swipe X1 Y1 X2 Y2 | rotate | wait MS | shot FILE.png | quit"); continue; }
                }
            } catch (AssertionError | RuntimeException error) {
                System.out.println("无法执行：" + error.getMessage().lines().findFirst().orElse(""));
            }
            System.out.print(screen());
        }
    }
}
