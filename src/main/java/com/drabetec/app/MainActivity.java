/*
 * Runs the whole app from one Activity. On launch it picks a palette, then routes to server setup,
 * a guest sign-in or the library, depending on the stored server address and token. Each screen is
 * rebuilt from scratch through shell() plus helper views. Server calls take one of two paths:
 * request() is single-flight on one worker thread, while navigate() runs cancellable calls on a
 * small pool. Both hand results back through the main-thread handler and treat 401 as a lost
 * session and 403 as a membership prompt. Playback builds an ExoPlayer from a server ticket,
 * schedules entitlement, refresh and expiry timers, and releases server playback sessions on a
 * separate executor when the player stops.
 */
package com.drabetec.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.app.PictureInPictureParams;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.InputType;
import android.util.Rational;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.ui.PlayerView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.UnknownHostException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen, network and player state all live here. Main-thread code changes screen state;
 * background lambdas capture what they need and post results back through handler, where a
 * captured generation value is compared before anything is touched.
 */
public class MainActivity extends Activity {
    /**
     * Unit of background work passed to request(), navigate() and playPlugin(); a thrown exception
     * is routed to the caller's failure handling instead of done.
     */
    interface Task { Object run() throws Exception; }
    /**
     * Main-thread callback that receives the Task's return value; callers cast it to the
     * JSONObject or JSONArray that their endpoint returns.
     */
    interface Done { void run(Object result); }

    Api api;
    private TokenVault vault;
    /**
     * These are the TV and large-screen palette; onCreate overwrites them for phone UI, which is
     * why they are not final.
     */
    private int BG=Color.rgb(11,18,24), PANEL=Color.rgb(23,35,44), GREEN=Color.rgb(125,226,189);
    private int WHITE=Color.rgb(235,242,244), MUTED=Color.rgb(154,173,185);
    LinearLayout page;
    Consumer<String> debugPlaybackObserver;
    /**
     * One thread serialises request() work, guest sign-in and login, so only one of these runs at
     * any moment and each waits behind the one before it.
     */
    private final ExecutorService worker=Executors.newSingleThreadExecutor();
    /**
     * Two threads and a one-slot queue; when the queue is full, DiscardOldestPolicy drops the
     * queued task, and cancelNavigation also clears the queue, so only recent navigations are ever
     * pending.
     */
    private final ThreadPoolExecutor navigationWorker=new ThreadPoolExecutor(2,2,30,
        TimeUnit.SECONDS,new ArrayBlockingQueue<>(1),new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Runs Api.Scope.disconnect for cancelled navigations on its own thread, so cancelNavigation
     * returns at once instead of waiting for the disconnect.
     */
    private final ExecutorService navigationCancels=Executors.newSingleThreadExecutor();
    /**
     * navigationScope is non-null only while a navigation is in flight; isNavigationBusy() reports
     * exactly that.
     */
    private Future<?> navigationFuture; private Api.Scope navigationScope;
    /**
     * Every cancelNavigation increments navigationSequence, and a navigation delivers its result
     * only if the value it captured still matches. navigationError keeps the last failure text so
     * cancel callbacks can display it.
     */
    private long navigationSequence; private String navigationError="加载失败，请重试";
    private final ExecutorService sessionReleases=Executors.newSingleThreadExecutor();
    /**
     * Written on the main thread and read from the worker inside playPlugin, hence volatile; it
     * holds the newest release so the next ticket request can wait for it.
     */
    private volatile Future<?> pendingSessionRelease;
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * busy is request()'s single-flight flag: set before work starts and cleared in the posted
     * callback. button() clicks are ignored while it is set. foreground follows onStart/onStop,
     * except that picture-in-picture and the cast settings screen keep it true.
     */
    private boolean busy, siteUiActive, tv, foreground, activityResumed;
    /**
     * Remembers whether the player was playing when cast settings were opened, so onResume can
     * start it again.
     */
    private boolean resumeAfterCast;
    /**
     * generation is incremented by every screen change and every new player. Async callbacks
     * compare it with the value they captured and stop if it moved. releaseApi is a client used
     * only by the session-release thread. pluginTicket re-fetches the ticket for non-episode
     * playback.
     */
    private int generation=0; private ExoPlayer player; private Api releaseApi; private Task pluginTicket;
    /**
     * A non-null sitePlaybackReturn marks site playback. It changes the refresh timing, skips
     * entitlement polling, and is where leaving the player goes. playerSleepAt is kept across
     * playSite's stopPlayer and otherwise zeroed.
     */
    private Runnable sitePlaybackReturn; long playerSleepAt;
    private PluginBrowser pluginBrowser; private DocumentaryBrowser documentaryBrowser;
    private SiteBrowser siteBrowser; private long currentEpisode; private String currentTitle="";
    private String selectedCategory="全部";
    /**
     * While castSettingsOpen is true, onStop keeps the player and the foreground flag instead of
     * stopping playback.
     */
    private boolean castSettingsOpen; private FrameLayout playbackRoot; private PlayerView playbackView;
    private LinearLayout playbackShell; private View embeddedDetails; private MobilePlayerControls mobileControls;
    /**
     * The ticket now playing; its playbackSessionId is what stopPlayer hands to releaseSession.
     */
    private JSONObject currentPlaybackTicket;

    /**
     * Picks the palette from device type and the stored dark flag, then restores system bars so
     * they take those colours. Next it builds the API client from the saved server or the build
     * default. Finally it routes to one of three start screens.
     */
    @Override public void onCreate(Bundle state){ super.onCreate(state);
        // The TV check must run first: isPhoneUi() reads tv, and the TV layout uses larger padding
        // and text and hides the renewal-page button.
        tv=(getResources().getConfiguration().uiMode&Configuration.UI_MODE_TYPE_MASK)==Configuration.UI_MODE_TYPE_TELEVISION;
        if(isPhoneUi()){BG=0xfff5f5f7;PANEL=0xffededf0;GREEN=0xffff8b21;WHITE=0xff222222;MUTED=0xff85858c;}
        if(isPhoneUi()&&getSharedPreferences("handou",MODE_PRIVATE).getBoolean("dark",false)){
            BG=0xff11151a;PANEL=0xff222830;WHITE=0xffeeeeee;MUTED=0xffa3abb5;
        }
        // Called only after the palette is settled, because restoreSystemBars paints the bars with
        // BG and picks light or dark bar icons from the same dark flag.
        restoreSystemBars();
        vault=new TokenVault(this); api=new Api(getPreferences(MODE_PRIVATE).getString("server",BuildConfig.API_BASE_URL));
        api.token=vault.get();
        // One-time migration: reset to the default endpoint and drop stored credentials.
        if(!getPreferences(MODE_PRIVATE).getBoolean("endpointPrivacy015",false)){
            // The migration flag is written at the end, so the reset runs once per install and
            // later launches keep whatever server the user saves.
            api.baseUrl=BuildConfig.API_BASE_URL; api.token="";vault.clear();
            getPreferences(MODE_PRIVATE).edit().putString("server",api.baseUrl).remove("lastBuildEndpoint")
                .putBoolean("endpointPrivacy015",true).apply();
        }
        pluginBrowser=new PluginBrowser(this); documentaryBrowser=new DocumentaryBrowser(this);
        siteBrowser=new SiteBrowser(this);
        // An empty base URL opens server setup, a missing token starts a guest session, and
        // otherwise the library loads.
        if(api.baseUrl.isEmpty()) showServer(); else if(api.token.isEmpty()) startGuest(); else loadHome();
    }
    /**
     * Converts dp to pixels by display density and rounds; for example, 14 dp at density 2.75 is
     * 38.5, which rounds to 39 px.
     */
    private int dp(float v){return Math.round(v*getResources().getDisplayMetrics().density);}
    /**
     * Rounded panel background; a stroke of 0 means no border, otherwise a 2 dp outline.
     */
    private GradientDrawable box(int fill,int stroke){GradientDrawable d=new GradientDrawable();
        d.setColor(fill);d.setCornerRadius(dp(14));if(stroke!=0)d.setStroke(dp(2),stroke);return d;}

    TextView text(String value,int size,int color){TextView view=new TextView(this);view.setText(value);
        view.setTextSize(size);view.setTextColor(color);view.setPadding(0,dp(6),0,dp(6));return view;}
    /**
     * Starts a new screen. It cancels navigation, bumps generation so callbacks from the old
     * screen are dropped, and stops the player, which also releases its session. It then replaces
     * the content with a scrolling page. Callers must call shell() before adding views, because
     * page then points at the new layout.
     */
    void shell(String title,String subtitle){cancelNavigation();siteUiActive=false;generation++;stopPlayer();
        ScrollView scroller=new ScrollView(this);scroller.setBackgroundColor(BG);scroller.setFillViewport(true);
        page=new LinearLayout(this);page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(tv?48:22),dp(tv?28:20),dp(tv?48:22),dp(32));
        scroller.addView(page,new FrameLayout.LayoutParams(-1,-2));setContentView(scroller);
        page.addView(text("HANDOU   /   憨豆",14,GREEN)); page.addView(text(title,tv?34:30,WHITE));
        if(!subtitle.isEmpty())page.addView(text(subtitle,14,MUTED));}
    /**
     * Focus swaps in a highlighted, outlined box so D-pad users can see the selection. Clicks are
     * ignored while busy, so a tap cannot start a second request() that would be dropped anyway.
     */
    private Button button(String label,Runnable action){Button view=new Button(this);view.setText(label);
        view.setTextColor(WHITE);view.setTextSize(16);view.setAllCaps(false);
        view.setBackground(box(PANEL,0));view.setPadding(dp(20),dp(12),dp(20),dp(12));view.setFocusable(true);
        view.setOnFocusChangeListener((v,focused)->view.setBackground(box(focused?Color.rgb(34,61,58):PANEL,focused?GREEN:0)));
        view.setOnClickListener(v->{if(!busy)action.run();});LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(-1,
            dp(tv?60:56));params.setMargins(0,dp(10),0,0);view.setLayoutParams(params);return view;}
    void addButton(String label,Runnable action){page.addView(button(label,action));}
    /**
     * Gets a guest token with an installation id plus the vault's secret, then stores it and loads
     * the library. The generation is captured after shell() and the buttons, which do not change
     * it, so leaving this screen makes late replies a no-op.
     */
    private void startGuest(){if(api.baseUrl.isEmpty()){showServer();return;}
        shell("正在开启憨豆","首次使用免费试用一个月，到期后可选择1元/月或8元/年会员");
        TextView status=text("正在安全连接服务…",16,MUTED);page.addView(status);
        Button retry=button("重试",this::startGuest);retry.setVisibility(View.GONE);page.addView(retry);
        addButton("已有账号登录",()->showAuth(false));addButton("设置服务器",this::showServer);int startedGeneration=generation;
        // The installation id is created on first use and persisted, so later guest sign-ins from
        // this install send the same id.
        worker.execute(()->{try{String installationId=getPreferences(MODE_PRIVATE).getString("installation-id","");
            if(installationId.isEmpty()){installationId=UUID.randomUUID().toString();
                getPreferences(MODE_PRIVATE).edit().putString("installation-id",installationId).apply();}
            String token=((JSONObject)api.call("/auth/guest",new JSONObject().put("installationId",installationId)
                .put("installationSecret",vault.installationSecret())
                .put("deviceName",Build.MANUFACTURER+" "+
                    Build.MODEL))).getString("accessToken");
                // The token goes into the vault on the worker. It is applied to api, and the
                // library is loaded, only if the screen is still current.
                vault.put(token);handler.post(()->{if(!isDestroyed()&&generation==startedGeneration){api.token=token;loadHome();}});
            }catch(Exception error){handler.post(()->{ if(!isDestroyed()&&generation==startedGeneration){
                // Api.Error messages come from the server and are shown as they are; any other
                // failure gets a generic network message. In both cases the retry button appears.
                status.setText(error instanceof Api.Error?error.getMessage():"连接失败，请检查网络后重试");
                retry.setVisibility(View.VISIBLE);}});}});}
    private void showWelcome(){
        shell("好故事，随时开场。","无需注册，首次开启免费试用一个月");
        addButton("立即免费试用 / 继续观看",this::startGuest);addButton("已有账号登录",()->showAuth(false));
        addButton("注册账号",()->showAuth(true));addButton("设置服务器",this::showServer);
        addButton("开源许可",this::showLicenses);
    }

    /**
     * Loads referral data through request() and builds the invitation page from its code, link and
     * counters. optString and optInt fall back to empty text and 0 when a field is missing.
     */
    void openInvitations() {
        request(() -> api.call("/referral", null), response -> {
            JSONObject data = (JSONObject) response;
            shell("邀请好友", "每邀请3位有效新用户奖励30天，每月最多奖励30天");
            page.addView(text(data.optString("rule"), 15, MUTED));
            page.addView(text("已生效邀请：" + data.optInt("qualified")
                + " · 已奖励：" + data.optInt("rewardedDays") + "天", 17, WHITE));
            String code = data.optString("code");
            String link = data.optString("url");
            page.addView(text("我的邀请码：" + code, 21, GREEN));
            addButton("复制邀请链接", () -> {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("憨豆邀请", link));
                toast("已复制，好友安装后可在邀请页填写邀请码");
            });
            addButton("生成并分享邀请海报", () -> shareInvitePoster(code, link));
            EditText input = field("填写邀请人的邀请码（可选）", false);
            // The code is trimmed and lower-cased with Locale.ROOT, so " AB12 " is sent as "ab12"
            // on any device language.
            addButton("绑定邀请人", () -> request(() -> api.call("/referral/bind", new JSONObject()
                .put("code", input.getText().toString().trim().toLowerCase(Locale.ROOT))), result ->
                toast("已绑定，满足有效使用条件后自动计入邀请")));
            addButton("返回片库", this::loadHome);
        });
    }

    /**
     * Draws a 720×1040 poster with text and a QR code of the link, saves it as PNG under the cache
     * directory, and opens a share chooser. Any exception, from QR encoding through startActivity,
     * ends in the same toast.
     */
    private void shareInvitePoster(String code, String link) {
        try {
            Bitmap bitmap = Bitmap.createBitmap(720, 1040, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(0xfff5f5f7);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(0xffff8b21);
            paint.setTextSize(50);
            paint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText("憨豆", 58, 100, paint);
            paint.setColor(0xff222222);
            paint.setTextSize(37);
            canvas.drawText("好故事，随时开场", 58, 178, paint);
            paint.setTypeface(Typeface.DEFAULT);
            paint.setTextSize(27);
            canvas.drawText("新用户免费试用一个月", 58, 242, paint);
            canvas.drawText("邀请3位有效新用户，奖励30天", 58, 293, paint);
            // The QR matrix is 420×420 pixels, one boolean per pixel, matching the loops below.
            BitMatrix matrix = new MultiFormatWriter().encode(
                link, BarcodeFormat.QR_CODE, 420, 420);
            paint.setColor(Color.WHITE);
            // The white square spans 138–582 by 340–784, which is 444 px. The 420 px code is drawn
            // from (150, 352), leaving a 12 px quiet margin on every side: 150−138 = 12 and
            // 582−570 = 12.
            canvas.drawRect(138, 340, 582, 784, paint);
            paint.setColor(Color.BLACK);
            // Plots one point per dark pixel, up to 420×420 = 176,400 drawPoint calls.
            for (int y = 0; y < 420; y++) {
                for (int x = 0; x < 420; x++) {
                    if (matrix.get(x, y)) {
                        canvas.drawPoint(150 + x, 352 + y, paint);
                    }
                }
            }
            paint.setTextSize(26);
            canvas.drawText("邀请码：" + code, 75, 846, paint);
            paint.setTextSize(21);
            canvas.drawText("每月最多奖励30天，详情以活动页面为准", 58, 906, paint);
            canvas.drawText("安卓下载后填写邀请码；iPhone可使用网页版", 58, 951, paint);
            File directory = new File(getCacheDir(), "referral");
            directory.mkdirs();
            File output = new File(directory, "invite.png");
            try (FileOutputStream stream = new FileOutputStream(output)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
            }
            // The bitmap is recycled once the PNG is written, because only the file is shared from
            // here on.
            bitmap.recycle();
            Uri uri = Uri.parse("content://" + getPackageName() + ".files/invite.png");
            // FLAG_GRANT_READ_URI_PERMISSION lets whichever app the user picks read the content
            // URI; the link also goes along as plain text.
            Intent share = new Intent(Intent.ACTION_SEND).setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_TEXT, link)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(share, "分享憨豆邀请海报"));
        } catch (Exception ignored) {
            toast("无法生成海报，请先复制邀请链接");
        }
    }

    /**
     * Sends the provider plus this device's id and name through request(), so busy gating and the
     * shared 401/403/410 handling apply.
     */
    private void beginSocialLogin(String provider) {
        request(() -> api.call("/auth/social/start", new JSONObject()
            .put("provider", provider).put("deviceId", deviceId())
            .put("deviceName", Build.MANUFACTURER + " " + Build.MODEL)),
            response -> toast("授权登录组件尚未就绪，请使用已有账号或稍后重试"));
    }

    /**
     * Concatenates the third-party notice, a newline and the Apache licence text, then decodes the
     * bytes as UTF-8. try-with-resources closes both asset streams, and any read failure shows a
     * fallback line instead.
     */
    private void showLicenses() {
        shell("开源许可", "感谢开源项目的贡献者");
        try (InputStream notice = getAssets().open("licenses/THIRD_PARTY_NOTICES.txt");
             InputStream apache = getAssets().open("licenses/Apache-2.0.txt")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = notice.read(buffer)) != -1) bytes.write(buffer, 0, count);
            bytes.write('\n');
            while ((count = apache.read(buffer)) != -1) bytes.write(buffer, 0, count);
            page.addView(text(bytes.toString("UTF-8"), 12, MUTED));
        } catch (Exception error) {
            page.addView(text("许可文件暂时无法读取", 16, MUTED));
        }
        addButton("返回", this::showWelcome);
    }

    /**
     * Password fields get the masked text variation; other fields use the visible-password
     * variation rather than plain text.
     */
    private EditText field(String hint,boolean password){EditText v=new EditText(this);v.setHint(hint);
        v.setHintTextColor(MUTED);v.setTextColor(WHITE);v.setSingleLine(true);v.setTextSize(17);
        v.setInputType(password?InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD:InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        v.setPadding(dp(16),dp(12),dp(16),dp(12));v.setBackground(box(PANEL,0));
        // Adds itself to the current page before returning, so the field belongs to whatever
        // screen shell() last built.
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-1,dp(60));p.topMargin=dp(12);page.addView(v,p);return v;}
    /**
     * The device id is created lazily and persisted under its own key, separate from the
     * installation id used for guest sign-in.
     */
    private String deviceId(){String id=getPreferences(MODE_PRIVATE).getString("device","");
        if(id.isEmpty()){id=UUID.randomUUID().toString();getPreferences(MODE_PRIVATE).edit().putString("device",id).apply();}
        return id;}
    /**
     * Login and registration share one form; registration also checks format and confirmation
     * locally before any call is made.
     */
    private void showAuth(boolean register){shell(register?"创建你的憨豆账号":"欢迎回来",
        register?"账号4–32位字母数字下划线；密码10–64位。试用从注册成功开始。":"在手机和电视上继续你的观看旅程");
        EditText username=field("账号",false);EditText password=field("密码",true);
        EditText confirm=register?field("再次输入密码",true):null;TextView status=text("",15,MUTED);page.addView(status);
        // The one-element array is a mutable flag the lambdas can change. The no-op action passed
        // to button() is replaced by setOnClickListener below, so this button is not gated by
        // busy; authenticating[0] and setEnabled(false) stop double submits instead.
        boolean[] authenticating={false};int startedGeneration=generation;Button submit=button(register?"注册并开启试用":"登录",()->{});page.addView(submit);
        submit.setOnClickListener(v->{if(authenticating[0])return;String input=username.getText().toString().trim();
            String value=password.getText().toString();if(input.isEmpty()||value.isEmpty()){
                status.setText("请输入账号和密码");return;}
            // Registration needs 4–32 letters, digits or underscores and a password of 10–64
            // chars. For example, "ab_12" passes, "ab" fails, and a 9-char password fails.
            if(register&&(!input.matches("[A-Za-z0-9_]{4,32}")||value.length()<10||
                value.length()>64)){status.setText("注册账号需4–32位字母数字下划线，密码需10–64位");return;}
            if(register&&!value.equals(confirm.getText().toString())){status.setText("两次密码输入不一致");return;}
            if(api.baseUrl.isEmpty()){status.setText("尚未配置服务地址，请返回设置");return;}
            authenticating[0]=true;submit.setEnabled(false);submit.setText(register?"正在注册…":"正在登录…");
            status.setText("正在连接服务，请稍候…");
            // Hiding the keyboard is best effort; a failure there must not block the login call.
            try{((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(password.getWindowToken(),0);}catch(Exception ignored){}
            // body and failure are copied into final locals because the posted lambda can only
            // capture effectively final values.
            worker.execute(()->{Object body=null;Exception failure=null;
            try{body=api.call(register?"/register":"/login",
                new JSONObject().put("username",input).put("password",value).put("deviceId",deviceId())
                .put("deviceName",Build.MANUFACTURER+" "+Build.MODEL));}
            catch(Exception error){failure=error;}Exception finalFailure=failure;Object finalBody=body;
            // Dropped when the screen changed, so only the current form gets its button and status
            // restored.
            handler.post(()->{if(isDestroyed()||generation!=startedGeneration)return;authenticating[0]=false;
                submit.setEnabled(true);submit.setText(register?"注册并开启试用":"登录");
                // Errors are matched in this order: timeout, DNS failure, TLS failure, then
                // Api.Error, where 401 means bad credentials and other statuses show the server's
                // message. Anything else gets a generic network message.
                if(finalFailure!=null){String message=finalFailure instanceof SocketTimeoutException
                    ?"连接超时，请检查网络后重试；也可切换Wi-Fi或移动网络"
                    :finalFailure instanceof UnknownHostException
                        ?"服务域名解析失败，请检查网络或DNS后重试"
                        :finalFailure instanceof SSLException
                            ?"安全连接失败，请检查手机日期时间和网络"
                            :finalFailure instanceof Api.Error?((Api.Error)finalFailure).status==401
                                ?"账号或密码不正确，请检查后重试":finalFailure.getMessage()
                                : "连接失败，请检查网络后重试";
                    status.setText(message);return;}
                // A successful registration does not sign the user in; it reopens the login form.
                if(register){
                    showAuth(false);toast("注册成功，请登录");
                    return;
                }
                // An empty token counts as a failure. Any failure clears both api.token and the
                // vault, so no half-saved session survives.
                try{String token=((JSONObject)finalBody).getString("accessToken");
                    if(token.isEmpty())throw new Exception();vault.put(token);api.token=token;
                    status.setText("登录成功，正在加载片库…");loadHome();}
                catch(Exception error){api.token="";vault.clear();status.setText("登录响应或安全存储异常，请重试");}});});});
        if(!register)addButton("微信登录",()->beginSocialLogin("wechat"));
        addButton("返回",this::showWelcome);}
    /**
     * Trims the input and strips every trailing slash, so "…/api///" becomes "…/api". It then
     * validates the address before anything is saved.
     */
    private void showServer(){shell("连接你的服务","输入管理员提供的服务地址");EditText server=field("https://…",false);server.setText(api.baseUrl);addButton("保存并重新登录",()->{String value=server.getText().toString().trim().replaceAll("/+$","");
        // The address is rejected if it has no host, or has a query, fragment or user info, or if
        // ServerEndpoint.allowed refuses it. URI.create throwing also lands in the toast.
        try{URI uri=URI.create(value);if(uri.getHost()==null||uri.getRawQuery()!=null||
            uri.getRawFragment()!=null||uri.getUserInfo()!=null||
            !ServerEndpoint.allowed(uri))throw new Exception();}catch(Exception e){toast("请输入有效的HTTPS服务地址");return;}
        // Switching servers clears the token and the vault, since the old token was issued by the
        // previous server.
        getPreferences(MODE_PRIVATE).edit().putString("server",value).apply();api.baseUrl=value;api.token="";vault.clear();showWelcome();});addButton("返回",this::showWelcome);}

    boolean isRequestBusy(){return busy;}boolean isSitePlaying(){return player!=null;}
    boolean isSiteUiActive(){return siteUiActive;}void markSiteUiActive(){siteUiActive=true;}
    /**
     * Does what shell() does, cancelling navigation, invalidating callbacks and stopping playback,
     * but leaves the content view for the caller to build.
     */
    void beginSiteFrame(){cancelNavigation();generation++;stopPlayer();siteUiActive=false;}

    boolean isNavigationBusy(){return navigationScope!=null;}

    /**
     * Safe to call when nothing is in flight. It bumps the sequence, marks the scope cancelled,
     * queues its disconnect unless that executor is already shut down, interrupts the running
     * future, and empties the pending queue.
     */
    void cancelNavigation(){navigationSequence++;Api.Scope scope=navigationScope;
        navigationScope=null;if(scope!=null){scope.cancelled=true;if(!navigationCancels.isShutdown())
            navigationCancels.execute(scope::disconnect);}if(navigationFuture!=null)navigationFuture.cancel(true);
        navigationWorker.getQueue().clear();}

    void navigate(Task task, Done done) {
        navigate(task, done, null);
    }

    /**
     * Cancels any earlier navigation, then captures the sequence, the generation and a base URL
     * plus token key. The task runs on navigationWorker between api.beginNavigation and
     * endNavigation. On success, done runs only if none of those values changed. The failure path
     * does not compare the session key, so 401/403 handling still runs after a token change.
     */
    void navigate(Task task, Done done, Runnable cancelled) {
        cancelNavigation(); long sequence=navigationSequence; int start=generation;
        // The newline joins base URL and token into one key, so a change to either one invalidates
        // the success result.
        String sessionKey=api.baseUrl+"\n"+api.token;
        Api.Scope scope=new Api.Scope();navigationScope=scope;
        navigationFuture=navigationWorker.submit(()->{api.beginNavigation(scope);try {
            Object value=task.run(); handler.post(()->{
                if(scope.cancelled||isDestroyed()||sequence!=navigationSequence||
                    start!=generation||!sessionKey.equals(api.baseUrl+"\n"+api.token))return;
                // navigationScope is cleared before done runs, so isNavigationBusy() is already
                // false inside the callback.
                navigationScope=null;done.run(value);});
        } catch (Exception error) { handler.post(() -> {
                if(scope.cancelled||isDestroyed()||sequence!=navigationSequence||start!=generation)return;
                navigationScope=null;
                // Unrecognised exceptions include their simple class name; an IOException, for
                // example, shows the generic retry text followed by "（IOException）".
                navigationError=error instanceof SocketTimeoutException
                    ?"请求超时，请重试或切换网络":error instanceof UnknownHostException
                        ?"域名解析失败，请检查网络":error instanceof SSLException
                            ?"安全连接失败，请检查手机日期和网络":error instanceof Api.Error
                                ?error.getMessage():"请求失败，请重试（"+
                                error.getClass().getSimpleName()+"）";
                // The cancel callback runs before the 401/403 handling, so a caller's fallback UI
                // may be replaced at once by the welcome or membership screen.
                if(cancelled!=null)cancelled.run();
                if(error instanceof Api.Error&&((Api.Error)error).status==401){
                    api.token="";vault.clear();showWelcome();
                    toast("会话已过期，请继续观看或重新登录");return;}
                if(error instanceof Api.Error&&((Api.Error)error).status==403){
                    showRenewal(null,error.getMessage());return;}toast(error instanceof Api.Error?
                    error.getMessage():"加载超时或连接失败，请点击重试");});
        } finally { api.endNavigation(); } });}

    void request(Task task, Done done) {
        request(task, done, null);
    }

    /**
     * Single-flight: a call made while busy returns silently, and its task is dropped rather than
     * queued. busy is cleared first in either posted branch. If the screen changed meanwhile, a
     * returned ticket that carries a playbackSessionId is released instead of delivered.
     */
    void request(Task task, Done done, Runnable failed) {
        if (busy) return; busy=true; int start=generation; worker.execute(()->{
            try {
                Object value=task.run();
                handler.post(()->{busy=false;if(isDestroyed()||start!=generation){
                    if(value instanceof JSONObject&&!((JSONObject)value)
                        .optString("playbackSessionId").isEmpty())releaseSession((JSONObject)value);return;}
                    done.run(value);});
            } catch (Exception error) {
                handler.post(()->{busy=false;if(isDestroyed()||start!=generation)return;
                    if(failed!=null)failed.run();
                    if(error instanceof Api.Error&&((Api.Error)error).status==401){
                        api.token="";vault.clear();showWelcome();
                        toast("会话已过期，点击继续观看即可恢复试用身份");return;}
                    if(error instanceof Api.Error&&((Api.Error)error).status==403){
                        stopPlayer();showRenewal(null,error.getMessage());return;}
                    // 410 stops playback and leaves the site player with the server's message.
                    if(error instanceof Api.Error&&((Api.Error)error).status==410){
                        stopPlayer();leaveSitePlayer();toast(error.getMessage());return;}
                    // IllegalStateException messages are shown as they are; playPlugin uses one
                    // for its wait timeout.
                    toast(error instanceof Api.Error || error instanceof IllegalStateException
                        ? error.getMessage():"连接失败，请检查网络与服务地址");});
            }
        });
    }

    void openDocumentary(){ siteBrowser.category("MOVIE_4K"); }

    void openSourceCenter(){ pluginBrowser.home(); }

    void openServerSettings(){ showServer(); }

    SiteBrowser playerBrowser(){ return siteBrowser; }

    boolean hasSitePlaybackContext(){return sitePlaybackReturn!=null;}
    void exitPlayer(){stopPlayer();leaveSitePlayer();}
    /**
     * Sets the flag that the ticket Task can read through consumeSourceRefresh(), then fetches a
     * fresh ticket at the current position.
     */
    void refreshPlayerSource(){if(player!=null){sourceRefreshRequired=true;refreshPlayback();}}
    /**
     * Phone UI means not TV and a smallest width under 600 dp; for example, a 411 dp phone is
     * phone UI and an 800 dp tablet is not.
     */
    boolean isPhoneUi(){return !tv&&getResources().getConfiguration().smallestScreenWidthDp<600;}

    void openRedeemCard(){
        shell("兑换会员","兑换后绑定当前账号，请先确认正在使用的账号");
        EditText code=field("输入 GL- 开头的会员兑换码",false);
        TextView status=text("月卡按1个自然月、年卡按12个自然月延长；已有权益顺延",15,MUTED);page.addView(status);
        Button submit=new Button(this);submit.setText("确认兑换");page.addView(submit);
        // This plain Button is not busy-gated; disabling it while the call runs stops repeat taps,
        // and both navigate callbacks enable it again.
        submit.setOnClickListener(clicked->{String value=code.getText().toString().trim();if(value.isEmpty()){
            status.setText("请输入兑换码");return;}submit.setEnabled(false);status.setText("正在核验兑换码…");
            navigate(()->api.call("/membership/redeem",new JSONObject().put("code",value)),
                response->{JSONObject data=(JSONObject)response;code.setText("");status.setText("兑换成功，权益至 "+
                    data.optString("expiresAt"));submit.setEnabled(true);
                },()->{status.setText(navigationError);submit.setEnabled(true);});});
        addButton("返回会员页面",this::openMembership);
    }
    void openMembership(){navigate(()->api.call("/entitlement",null),response->showRenewal((JSONObject)response,""));}
    /**
     * The local token and the vault are cleared only after the server accepts the logout; a
     * failure keeps the session.
     */
    void logoutAccount(){request(()->api.call("/logout",new JSONObject()),response->{api.token="";vault.clear();showWelcome();});}

    /**
     * stopPlayer() zeroes playerSleepAt, so it is saved and restored around the call. The retry
     * window then starts now and the refresh flag resets before playPlugin runs.
     */
    void playSite(Task task,String title,Runnable back){long sleepAt=playerSleepAt;stopPlayer();playerSleepAt=sleepAt;sitePlaybackReturn=back;
        sourceRefreshRequired=false;sourceRetryWindow=SystemClock.elapsedRealtime();playPlugin(task,title);}
    private volatile boolean sourceRefreshRequired; private int documentaryRetries;
    private long sourceRetryWindow;
    /**
     * Read-and-clear: only the first caller after a refresh request sees true.
     */
    boolean consumeSourceRefresh(){boolean value=sourceRefreshRequired;sourceRefreshRequired=false;return value;}
    /**
     * The return action is cleared before it runs, so the action can set up a new one without it
     * being wiped.
     */
    private void leaveSitePlayer(){Runnable back=sitePlaybackReturn;sitePlaybackReturn=null;if(back!=null)back.run();else loadHome();}
    /**
     * Clears the plugin ticket and site return so nothing from earlier playback leaks in. Inactive
     * entitlements go to renewal and active ones to the site browser. On failure, the loading page
     * gets the error and retry buttons.
     */
    void loadHome() {
        pluginTicket=null;sitePlaybackReturn=null;shell("正在加载你的片库…","");
        navigate(() -> api.call("/entitlement", null), result -> {
            JSONObject entitlement = (JSONObject) result;
            if (!entitlement.optBoolean("active")) { showRenewal(entitlement, ""); return; }
            siteBrowser.home(entitlement);
        }, () -> { page.addView(text(navigationError, 16, MUTED));
            addButton("重新加载", this::loadHome); addButton("设置服务器", this::showServer); });
    }
    private void renderHome(JSONObject entitlement,JSONArray videos){generation++;stopPlayer();
        new HomeScreen(this,entitlement,videos,()->showRenewal(entitlement,""),
            ()->pluginBrowser.home(),()->request(()->api.call("/logout",new JSONObject()),response->{api.token="";
            vault.clear();showWelcome();})).show();
    }

    /**
     * Records the title, then lists episodes. Null entries are skipped, and each button starts
     * playback with "title · episode".
     */
    void openVideo(long videoId,String title){ HomeScreen.remember(this,videoId,title); request(()->api.call("/videos/"+videoId+"/episodes",null),result->{
            shell(title,"选择一集，开始观看");JSONArray episodes=(JSONArray)result;
            if(episodes.length()==0)page.addView(text("暂无可播放剧集",18,MUTED));
            for(int i=0;i<episodes.length();i++){JSONObject episode=episodes.optJSONObject(i); if(episode==null)continue;
                long episodeId=episode.optLong("id"); String episodeTitle=episode.optString("title");
                addButton(episodeTitle,()->startPlayback(episodeId,title+" · "+episodeTitle));}
            addButton("返回片库",this::loadHome);});}

    /**
     * Without a message, the text depends on whether the entitlement is known and inactive. A null
     * entitlement with a token gets only refresh and back buttons; a known entitlement gets
     * expiry, contact text and an optional renewal QR.
     */
    private void showRenewal(JSONObject entitlement,String message){
        if(message.isEmpty())message=entitlement!=null&&!entitlement.optBoolean("active")
            ?"免费试用已结束，开通会员继续观看":"新用户免费试用一个月 · 到期后可选择月度或年度会员";
        shell("我的憨豆会员",message);
        addButton("兑换会员卡",this::openRedeemCard);addMembershipPlans();
        if(!api.token.isEmpty())addButton("邀请好友 · 获取奖励时长",this::openInvitations);
        if(entitlement==null&&!api.token.isEmpty()){addButton("刷新会员状态",()->request(()->api.call("/entitlement",null),
                response->showRenewal((JSONObject)response,"")));addButton("返回片库",this::loadHome);return;}
        if(entitlement!=null){page.addView(text("有效期至 "+date(entitlement.optString("expiresAt")),20,GREEN));
            page.addView(text(entitlement.optString("contactText","请联系管理员续期"),16,WHITE));
            String renewalUrl=entitlement.optString("renewalUrl");
            // Only https renewal URLs become a 320×320 QR bitmap, filled pixel by pixel and shown
            // at 240 dp.
            if(renewalUrl.startsWith("https://")){try{BitMatrix matrix=new MultiFormatWriter().encode(
                renewalUrl,BarcodeFormat.QR_CODE,320,320);Bitmap qr=Bitmap.createBitmap(320,320,
                Bitmap.Config.ARGB_8888);for(int y=0;y<320;y++){for(int x=0;x<320;x++)qr.setPixel(x,y,
                matrix.get(x,y)?Color.BLACK:Color.WHITE);}ImageView image=new ImageView(this);image.setImageBitmap(qr);
                image.setContentDescription("续期二维码");LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                dp(240),dp(240));params.topMargin=dp(18);page.addView(image,params);
                if(!tv)addButton("打开续期页面",()->startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse(renewalUrl))));
            }catch(Exception error){page.addView(text("二维码暂时无法生成",16,MUTED));}}
            else page.addView(text("管理员尚未设置续期二维码，请按上方联系方式办理。",16,MUTED));
            addButton("我已办理，刷新权限",()->request(()->api.call("/entitlement",null),
                response->showRenewal((JSONObject)response,"")));}
        addButton("返回片库",this::loadHome);}
    /**
     * The container is added right away, so the plans appear where this was called, even though
     * the buttons after it are added first. Because it goes through request(), nothing loads if
     * another request is in flight.
     */
    private void addMembershipPlans(){LinearLayout plansBox=new LinearLayout(this);
        plansBox.setOrientation(LinearLayout.VERTICAL);page.addView(plansBox);
        request(()->api.call("/bootstrap",null),response->{JSONObject bootstrap=(JSONObject)response;
            JSONArray plans=bootstrap.optJSONArray("plans");plansBox.addView(text("选择会员套餐",21,WHITE));
            if(plans!=null)for(int index=0;index<plans.length();index++){JSONObject plan=plans.optJSONObject(index);
                // Dialog index 0 picks the first channel and anything else the second. Plan
                // buttons are enabled only when the server reports paymentEnabled.
                if(plan==null)continue;Button button=button(plan.optString("name")+"  "+plan.optString("displayPrice"),()->
                    new AlertDialog.Builder(this).setTitle("选择支付方式").setItems(new String[]{"微信支付","支付宝支付"},(dialog,i)->
                        request(()->api.call("/billing/orders",new JSONObject().put("plan",plan.getString("id"))
                            .put("channel",i==0?"wechat":"alipay")),order->toast("请按支付平台提示完成订单")))
                        .setNegativeButton("取消",null).show());button.setEnabled(bootstrap.optBoolean("paymentEnabled",false));
                plansBox.addView(button);}
            if(!bootstrap.optBoolean("paymentEnabled",false))plansBox.addView(text(
                bootstrap.optString("paymentMessage","会员在线购买暂未开通，请稍后再试"),14,MUTED));
            plansBox.addView(text("按次购买，不自动续费",13,MUTED));});}

    /**
     * Clearing pluginTicket makes refreshPlayback re-fetch through the episode endpoint.
     */
    private void startPlayback(long episodeId,String title){ pluginTicket=null; request(()->api.call("/episodes/"+episodeId+"/play",new JSONObject()),result->{
            currentEpisode=episodeId;currentTitle=title;renderPlayer((JSONObject)result,0L);});}

    /**
     * Resets the one-retry counter, then on the worker waits up to 12 s for the previous session
     * release before fetching the new ticket. If the app left the foreground meanwhile, the new
     * session is released at once. On failure with no player, control returns to the site screen.
     */
    void playPlugin(Task ticket,String title){documentaryRetries=0;pluginTicket=ticket;request(() -> {
                // Wait for the previous session release before requesting a new one.
                Future<?> cleanup=pendingSessionRelease;
                // A timeout becomes an IllegalStateException, whose message request() shows as a
                // toast.
                if(cleanup!=null)try{cleanup.get(12,TimeUnit.SECONDS);}catch(TimeoutException error){
                    throw new IllegalStateException("正在结束上一次播放，请稍后重试");}
                return ticket.run();},
            result -> { if(!foreground){releaseSession((JSONObject)result);return;}
                currentEpisode=0;currentTitle=title;renderPlayer((JSONObject)result,0L); }, () -> {
                Runnable back=sitePlaybackReturn; if(back!=null&&player==null){sitePlaybackReturn=null;back.run();}});}

    /**
     * The new ticket's session id is passed as the one to keep, so a refresh that reuses the same
     * session does not release it. generation is bumped afterwards, so timers and listeners from
     * the old player are ignored.
     */
    private void renderPlayer(JSONObject ticket,long resumeAt){stopPlayer(ticket.optString("playbackSessionId"));generation++;
        currentPlaybackTicket=ticket;
        FrameLayout surface=new FrameLayout(this);surface.setBackgroundColor(Color.BLACK);
        // Phone UI nests the player in a vertical shell with the details panel; other devices give
        // the surface the whole screen.
        PlayerView view=isPhoneUi()?(PlayerView)getLayoutInflater().inflate(R.layout.sg_phone_player,null)
            :new PlayerView(this);view.setBackgroundColor(Color.BLACK);
        view.setControllerShowTimeoutMs(10_000);view.setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        surface.addView(view,new FrameLayout.LayoutParams(-1,-1));playbackRoot=surface;playbackView=view;
        if(isPhoneUi()){playbackShell=new LinearLayout(this);playbackShell.setOrientation(LinearLayout.VERTICAL);
            playbackShell.setBackgroundColor(BG);setContentView(playbackShell);layoutPlaybackSurface();}
        else setContentView(surface);
        // Only https media URLs are accepted; any other scheme throws into the catch, which stops
        // playback and returns home.
        try { String url=ticket.getString("url");if(!url.startsWith("https://"))throw new Exception("当前版本暂不支持这条媒体线路");
            // Ticket headers are sent with every HTTP request the player makes for this media.
            Map<String,String> headers=new HashMap<>();JSONObject ticketHeaders=ticket.optJSONObject("headers");
            if(ticketHeaders!=null){Iterator<String> keys=ticketHeaders.keys();
                while(keys.hasNext()){String key=keys.next();headers.put(key,ticketHeaders.getString(key));}}
            DefaultHttpDataSource.Factory httpSource=new DefaultHttpDataSource.Factory()
                .setDefaultRequestProperties(headers);
            player=new ExoPlayer.Builder(this).setMediaSourceFactory(new DefaultMediaSourceFactory(
                new DefaultDataSource.Factory(this,httpSource))).build();
            view.setPlayer(player);if(!isPhoneUi()){TextView back=text("‹ 返回选集",16,Color.WHITE);back.setPadding(
                dp(16),dp(8),dp(16),dp(8));back.setBackgroundColor(0x88000000);
                back.setOnClickListener(v->exitPlayer());surface.addView(back,new FrameLayout.LayoutParams(
                -2,-2,Gravity.TOP|Gravity.LEFT));}
            else mobileControls=new MobilePlayerControls(this,player,view,surface,currentTitle);applyPlayerWindow();
            MediaItem.Builder item=new MediaItem.Builder().setUri(url);
            String mimeType=ticket.optString("mimeType");
            if(!mimeType.isEmpty())item.setMimeType(mimeType);
            player.setMediaItem(item.build());
            player.seekTo(resumeAt);player.prepare();player.play();view.requestFocus();
                // Registered after prepare(), but listener callbacks arrive on the main looper, so
                // early errors still reach it.
                player.addListener(new Player.Listener(){@Override public void onPlayerError(PlaybackException error){
                    // The retry counter resets when more than 120 s have passed since the window
                    // started; an error 150 s after the last reset therefore allows a fresh retry.
                    long now=SystemClock.elapsedRealtime();if(now-sourceRetryWindow>120_000){documentaryRetries=0;
                        sourceRetryWindow=now;}
                    // documentaryRetries++<1 is true only at 0, so each 120 s window allows one
                    // automatic refresh. The refresh waits a random 1–3 s and is skipped if the
                    // player changed or the app left the foreground.
                    if(ticket.optString("provider").equals("DOCUMENTARY")&&pluginTicket!=null&&documentaryRetries++<1){
                        sourceRefreshRequired=true;toast("正在加密获取最新片源…");int start=generation;
                        handler.postDelayed(()->{if(player!=null&&foreground&&generation==start)refreshPlayback();},
                            1_000+new Random().nextInt(2_000));return;}
                    toast("视频暂时无法播放，请返回后更换线路或重试");}
                    @Override public void onRenderedFirstFrame(){ recordSiteFirstFrame(ticket); }});
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            // Entitlement is polled every 30 s only for episode playback, never for site playback.
            if(sitePlaybackReturn==null)handler.postDelayed(entitlementCheck,30_000);
            // Expiry uses the gap between the server's expiresAt and serverTime, so the device
            // clock does not matter. A 600 s gap gives expiry after 598 s, and a refresh after
            // min(240 s, 568 s) = 240 s.
            long expiresAt=Instant.parse(ticket.getString("expiresAt")).toEpochMilli();
            long serverNow=Instant.parse(ticket.getString("serverTime")).toEpochMilli();
            long delay=Math.max(0,expiresAt-serverNow-2_000);
            handler.postDelayed(ticketExpiry,delay);
            // Refreshes are scheduled only when more than 45 s remain. Site playback renews after
            // a random 25–35 s; episodes refresh 30 s before expiry, at most after 240 s.
            if(delay>45_000)handler.postDelayed(ticketRefresh,sitePlaybackReturn!=null
                ?25_000+new Random().nextInt(10_000):Math.min(240_000,delay-30_000));
        } catch (Exception error) { stopPlayer();toast("播放授权或媒体配置无效");loadHome(); }
    }

    private void recordSiteFirstFrame(JSONObject ticket){}

    private final Runnable entitlementCheck = this::checkDuringPlayback;
    // request() would drop the renewal or refresh while another call is in flight, so it is
    // retried in 2 s.
    private final Runnable ticketRefresh=()->{if(busy)handler.postDelayed(this.ticketRefresh,2_000);
        else if(sitePlaybackReturn!=null)renewSitePlayback();else refreshPlayback();};
    /**
     * Expiry stops playback, which releases the session, and opens the membership screen with an
     * expired-authorisation message.
     */
    private final Runnable ticketExpiry=()->{stopPlayer();showRenewal(null,"播放授权已到期，请刷新权限后继续");};
    /**
     * Stops polling once the player is gone or the app is in the background. An inactive
     * entitlement stops playback and opens renewal; otherwise the next check is scheduled 30 s
     * later.
     */
    private void checkDuringPlayback(){ if(player==null||!foreground)return;
        request(()->api.call("/entitlement",null),response->{JSONObject entitlement=(JSONObject)response;
            if(!entitlement.optBoolean("active")){stopPlayer();showRenewal(entitlement,"观看权限已到期");return;}
            if(player!=null)handler.postDelayed(entitlementCheck,30_000);});}
    /**
     * The current position is read before the call, so the rebuilt player resumes where this one
     * was.
     */
    private void refreshPlayback(){ if(player==null||!foreground)return; long position=player.getCurrentPosition();
        request(pluginTicket==null?()->api.call("/episodes/"+currentEpisode+"/play",new JSONObject()):pluginTicket,
            result->renderPlayer((JSONObject)result,position));}
    /**
     * Renews the current site session instead of fetching a new ticket. It then moves the expiry
     * timer and schedules the next renewal.
     */
    private void renewSitePlayback(){if(player==null||!foreground||currentPlaybackTicket==null)return;
        String filmId=currentPlaybackTicket.optString("filmId");
        String session=currentPlaybackTicket.optString("playbackSessionId");int start=generation;
        request(()->api.call("/documentary/renew",new JSONObject().put("filmId",filmId)
            .put("playbackSessionId",session)),result->{if(player==null||generation!=start)return;
                JSONObject data=(JSONObject)result;try{long expiresAt=Instant.parse(data.getString("expiresAt")).toEpochMilli();
                    long delay=Math.max(0,expiresAt-
                        Instant.parse(data.getString("serverTime")).toEpochMilli()-2_000);
                    handler.removeCallbacks(ticketExpiry);handler.postDelayed(ticketExpiry,delay);
                    // Renews after min(delay − 5 s, random 25–35 s) when more than 15 s remain;
                    // for example, a 20 s delay renews after 15 s.
                    if(delay>15_000)handler.postDelayed(ticketRefresh,Math.min(delay-5_000,25_000+
                        new Random().nextInt(10_000)));}
                catch(Exception ignored){stopPlayer();showRenewal(null,"播放授权无效，请重新进入");}});}
    /**
     * Token and base URL are captured now, so a later logout or server change still releases this
     * session with the credentials it was created under. releaseApi is reused when both match and
     * is touched only on the single release thread. Failures are ignored, and nothing is queued
     * after onDestroy has shut the executor.
     */
    private void releaseSession(JSONObject ticket){if(ticket==null)return;String session=ticket.optString("playbackSessionId");
        if(session.isEmpty())return;String token=api.token;String baseUrl=api.baseUrl;if(sessionReleases.isShutdown())return;
        pendingSessionRelease=sessionReleases.submit(()->{try{if(releaseApi==null||!releaseApi.baseUrl.equals(baseUrl)||
            !releaseApi.token.equals(token)){releaseApi=new Api(baseUrl);releaseApi.token=token;}
            releaseApi.call("/documentary/release",new JSONObject().put("playbackSessionId",session));
        }catch(Exception ignored){}});}
    private void stopPlayer() { stopPlayer(""); }

    // Releases the current playback session unless its id equals retainedSession.
    private void stopPlayer(String retainedSession) { if(retainedSession.isEmpty()&&isPhoneUi()
        &&getRequestedOrientation()!=android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        if(retainedSession.isEmpty())playerSleepAt=0;
        castSettingsOpen=false;if(currentPlaybackTicket!=null&&
            !currentPlaybackTicket.optString("playbackSessionId").equals(retainedSession))
            releaseSession(currentPlaybackTicket);
        currentPlaybackTicket=null;handler.removeCallbacks(entitlementCheck);
        handler.removeCallbacks(ticketRefresh);handler.removeCallbacks(ticketExpiry);
        if(mobileControls!=null){mobileControls.close();mobileControls=null;}
        if (player != null) { player.release(); player = null; }
        playbackRoot=null;playbackView=null;playbackShell=null;embeddedDetails=null;restoreSystemBars();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Shows the expiry as a local date in the Asia/Shanghai zone, which is ahead of UTC, so a
     * late-evening UTC instant shows the next day. An unparseable value shows a placeholder.
     */
    private String date(String value){try{return Instant.parse(value).atZone(ZoneId.of("Asia/Shanghai"))
        .toLocalDate().toString();}catch(Exception e){return "待刷新";}}
    private void toast(String message){Toast.makeText(this,message,Toast.LENGTH_LONG).show();}

    @Override protected void onStart(){super.onStart();foreground=true;
        if(siteBrowser!=null)siteBrowser.resumeSync();}

    @Override protected void onResume(){super.onResume();activityResumed=true;
        // Coming back from cast settings resumes playback only if it was playing when they opened.
        if(castSettingsOpen){castSettingsOpen=false;if(resumeAfterCast&&player!=null)player.play();}}

    @Override protected void onPause(){activityResumed=false;super.onPause();}

    /**
     * In picture-in-picture or cast settings, the player and the foreground flag stay as they are.
     * Otherwise playback stops, except during a configuration change.
     */
    @Override protected void onStop(){if(siteBrowser!=null)siteBrowser.pauseSync();
        if(isInPictureInPictureMode()||castSettingsOpen){foreground=true;super.onStop();return;}
        foreground=false;
        if(!isChangingConfigurations())stopPlayer();
        super.onStop();}

    @Override public void onTrimMemory(int level){super.onTrimMemory(level);if(level>=TRIM_MEMORY_RUNNING_LOW)PosterCache.trimMemory();}

    /**
     * cancelNavigation runs before the executors shut down, so its disconnect is already queued;
     * shutdown() still runs queued tasks, which also lets a pending session release finish.
     * Removing every handler callback keeps timers from firing after destruction.
     */
    @Override protected void onDestroy(){cancelNavigation();navigationWorker.shutdownNow();
        navigationCancels.shutdown();
        generation++;worker.shutdownNow();sessionReleases.shutdown();
        if(pluginBrowser!=null)pluginBrowser.close();
        handler.removeCallbacksAndMessages(null);super.onDestroy();}
    /**
     * Back is handled in priority order: unlock the player controls, leave landscape fullscreen,
     * exit site playback, then go to the welcome screen without a token, or let the site browser
     * go back before falling back to the library.
     */
    @Override public void onBackPressed(){
        if(mobileControls!=null&&mobileControls.unlock())return;
        if(player!=null&&isPhoneUi()&&getResources().getConfiguration().orientation==
            Configuration.ORIENTATION_LANDSCAPE){togglePlayerFullscreen();return;}
        if(sitePlaybackReturn!=null){exitPlayer();return;}
        if(api.token.isEmpty())showWelcome();else if(siteBrowser==null||!siteBrowser.back())loadHome();
    }

    /**
     * Shows the system bars and returns to normal cutout handling. Bars get BG, with dark icons
     * only on the light phone theme.
     */
    private void restoreSystemBars(){View decor=getWindow().getDecorView();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if(Build.VERSION.SDK_INT>=28){WindowManager.LayoutParams attrs=getWindow().getAttributes();
            attrs.layoutInDisplayCutoutMode=WindowManager.LayoutParams
                .LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT;getWindow().setAttributes(attrs);}
        if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(true);
            WindowInsetsController controller=decor.getWindowInsetsController();
            if(controller!=null)controller.show(WindowInsets.Type.systemBars());}
        int flags=0;if(isPhoneUi()&&!getSharedPreferences("handou",MODE_PRIVATE).getBoolean("dark",false))
            flags=View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);getWindow().setStatusBarColor(BG);getWindow().setNavigationBarColor(BG);}

    /**
     * Phone landscape playback goes immersive: fullscreen flag, short-edge cutout layout, and bars
     * hidden until swiped. Every other case restores normal bars, then paints them black for the
     * player.
     */
    private void applyPlayerWindow(){if(isPhoneUi()&&getResources().getConfiguration().orientation==
            Configuration.ORIENTATION_LANDSCAPE){getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            if(Build.VERSION.SDK_INT>=28){WindowManager.LayoutParams attrs=getWindow().getAttributes();
                attrs.layoutInDisplayCutoutMode=WindowManager.LayoutParams
                    .LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;getWindow().setAttributes(attrs);}
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN|
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            if(Build.VERSION.SDK_INT>=30){getWindow().setDecorFitsSystemWindows(false);
                WindowInsetsController controller=getWindow().getInsetsController();
                if(controller!=null){controller.setSystemBarsBehavior(WindowInsetsController
                    .BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);controller.hide(WindowInsets.Type.systemBars());}}
            return;}
        restoreSystemBars();getWindow().setStatusBarColor(Color.BLACK);
        getWindow().setNavigationBarColor(Color.BLACK);getWindow().getDecorView().setSystemUiVisibility(0);}

    /**
     * While playing, the surface and window mode are laid out again and the controls relaid at
     * once and again after 250 ms. Site screens relayout only when no request is in flight.
     */
    @Override public void onConfigurationChanged(Configuration newConfig){super.onConfigurationChanged(newConfig);
        if(player!=null){layoutPlaybackSurface();applyPlayerWindow();if(mobileControls!=null)mobileControls.layout();
            handler.postDelayed(()->{if(player!=null){if(mobileControls!=null)mobileControls.layout();
                }},250);return;}
        if(siteUiActive&&!busy&&siteBrowser!=null)siteBrowser.relayout();}

    boolean playerIsLandscape(){return getResources().getConfiguration().orientation==
        Configuration.ORIENTATION_LANDSCAPE;}
    void togglePlayerFullscreen(){setRequestedOrientation(playerIsLandscape()?
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
        android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);}

    /**
     * Dropping the cached details view makes layoutPlaybackSurface ask the site browser for a new
     * one.
     */
    void refreshEmbeddedDetails(){if(player!=null&&playbackShell!=null){embeddedDetails=null;
        layoutPlaybackSurface();}}

    /**
     * Downloads are offered only when the ticket grants downloadAllowed, the URL is https, and the
     * media is MP4 by mime type or path. Stream formats are refused with a toast.
     */
    void downloadCurrentVideo(){JSONObject ticket=currentPlaybackTicket;
        if(ticket==null||!ticket.optBoolean("downloadAllowed",false)){
            new AlertDialog.Builder(this).setTitle("离线下载")
                .setMessage("当前片源仅开放在线播放，服务端尚未授予离线下载权限。收藏后可在我的收藏中继续观看。")
                .setPositiveButton("知道了",null).show();return;}
        String url=ticket.optString("url");String mime=ticket.optString("mimeType");
        if(!url.startsWith("https://")||(!mime.equals("video/mp4")&&!Uri.parse(url).getPath()
                .toLowerCase(Locale.ROOT).endsWith(".mp4"))){toast("此片源为流媒体，暂不支持离线保存");return;}
        new AlertDialog.Builder(this).setTitle("保存视频")
            .setMessage("将保存到系统下载目录，可能消耗较多流量。继续？")
            .setPositiveButton("下载",(dialog,value)->{try{DownloadManager.Request request=
                new DownloadManager.Request(Uri.parse(url));request.setTitle(currentTitle);
                request.setMimeType("video/mp4");request.setNotificationVisibility(
                    DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // A timestamp in the name keeps repeated downloads from colliding.
                request.setDestinationInExternalFilesDir(this,Environment.DIRECTORY_DOWNLOADS,
                    "handou-"+System.currentTimeMillis()+".mp4");
                JSONObject headers=ticket.optJSONObject("headers");if(headers!=null){
                    Iterator<String> keys=headers.keys();while(keys.hasNext()){
                        String key=keys.next();request.addRequestHeader(key,headers.optString(key));}}
                DownloadManager manager=(DownloadManager)getSystemService(DOWNLOAD_SERVICE);
                // Each enqueued id and title is appended to a JSON list in preferences, which
                // starts as "[]" when nothing is stored yet.
                long id=manager.enqueue(request);SharedPreferences store=
                    getSharedPreferences("handou-library",MODE_PRIVATE);JSONArray downloads=
                    new JSONArray(store.getString("downloads","[]"));
                downloads.put(new JSONObject().put("downloadId",id).put("title",currentTitle));
                store.edit().putString("downloads",downloads.toString()).apply();
                toast("已开始下载，可在我的下载查看");
                }catch(Exception error){toast("下载创建失败");}})
            .setNegativeButton("取消",null).show();}

    /**
     * Works only with the phone shell. Landscape or picture-in-picture lets the player fill the
     * shell. Otherwise it gets 16:9 of the width, so 1080 px wide gives 607.5, rounded to 608 px,
     * and the details panel takes the remaining height.
     */
    void layoutPlaybackSurface(){if(playbackRoot==null||playbackShell==null)return;
        boolean fullscreen=playerIsLandscape()||isInPictureInPictureMode();
        playbackShell.removeAllViews();int width=getResources().getDisplayMetrics().widthPixels;
        int playerHeight=fullscreen?-1:Math.round(width*9f/16f);
        playbackShell.addView(playbackRoot,new LinearLayout.LayoutParams(-1,playerHeight));
        if(!fullscreen){if(embeddedDetails==null)embeddedDetails=siteBrowser.playerDetails();
            playbackShell.addView(embeddedDetails,new LinearLayout.LayoutParams(-1,0,1));}}

    /**
     * Checks the device feature first, then requests a 16:9 window that animates from the player's
     * visible bounds. A false return means the system declined.
     */
    void enterPlayerPip(){if(player==null)return;
        if(!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)){
            toast("此设备不支持系统小窗播放");return;}
        try{Rect sourceRect=new Rect();playbackRoot.getGlobalVisibleRect(sourceRect);
            boolean entered=enterPictureInPictureMode(new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(16,9)).setSourceRectHint(sourceRect).build());
            if(!entered)toast("小窗未开启，请在系统设置中允许画中画");
        }catch(Exception error){toast("无法开启小窗，请检查系统画中画权限");}}
    /**
     * Tries the standard cast settings action first, then the Wi-Fi display one, using the first
     * that resolves to an activity. Playback is paused first, and the player is stopped if the
     * activity has not resumed within 180 s.
     */
    void openSystemCast(){String[] actions={Settings.ACTION_CAST_SETTINGS,"android.settings.WIFI_DISPLAY_SETTINGS"};
        for(String action:actions){Intent intent=new Intent(action);
            if(intent.resolveActivity(getPackageManager())==null)continue;
            new AlertDialog.Builder(this).setTitle("系统无线投屏")
                .setMessage("请先连接同一局域网中的电视或接收器，选择屏幕镜像。返回后继续播放。此入口不发送影片播放地址，不是独立DLNA推流。"+
                    "可以先在这里连接电视，再返回影片播放。")
                .setPositiveButton("打开投屏设置",(dialog,value)->{
                    resumeAfterCast=player!=null&&player.getPlayWhenReady();
                    if(player!=null)player.pause();
                    castSettingsOpen=true;
                    try{startActivity(intent);
                        handler.postDelayed(()->{if(castSettingsOpen&&!activityResumed){
                            castSettingsOpen=false;stopPlayer();}},180_000);
                    }catch(Exception error){castSettingsOpen=false;
                        if(resumeAfterCast&&player!=null)player.play();toast("无法打开投屏设置");}})
                .setNegativeButton("取消",null).show();return;}
        toast("此设备未提供系统无线投屏，请使用手机自带的投屏功能");}
    @Override public void onPictureInPictureModeChanged(boolean inPictureInPicture,Configuration configuration){
        super.onPictureInPictureModeChanged(inPictureInPicture,configuration);if(player==null)return;
        layoutPlaybackSurface();if(mobileControls!=null)mobileControls.setPip(inPictureInPicture);
        // After leaving picture-in-picture, if the activity has not resumed within 700 ms and is
        // not back in picture-in-picture, playback is stopped.
        if(!inPictureInPicture){applyPlayerWindow();handler.postDelayed(()->{
            if(player!=null&&!activityResumed&&!isInPictureInPictureMode())stopPlayer();},700);}}

    void recordMobilePlayerState(boolean playing,int state,long positionMs){}

}
