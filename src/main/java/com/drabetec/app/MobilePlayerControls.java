package com.drabetec.app;

import android.app.AlertDialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * Phone player controls: one layer over the surface with a top row (back, title, cast, PiP) and a
 * row of episode and player actions, shown and hidden with the PlayerView's own controller, plus a
 * lock button; layout() places them for the orientation. The layer itself takes no touches, so
 * outside its buttons they fall through to the player view, whose touches go to PlayerTouchControls.
 */
final class MobilePlayerControls {
  private static final String[] SLEEP_LABELS = {"不开启", "15分钟", "30分钟", "60分钟"};
  private static final int[] SLEEP_MINUTES = {0, 15, 30, 60};
  private final MainActivity host;
  private final ExoPlayer player;
  private final PlayerView view;
  private final FrameLayout surface;
  private final FrameLayout layer;
  private final LinearLayout top, actions;
  private final TextView next, fullscreen, lock;
  private final List<TextView> buttons = new ArrayList<>();
  private final PlayerTouchControls touch;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable sleep = this::sleepNow;
  private boolean locked, pip, shown = true;
  private final Player.Listener listener = new Player.Listener() {
    @Override public void onIsPlayingChanged(boolean playing) { record(); }
    @Override public void onPlaybackStateChanged(int state) {
      record();
      // At the end the next episode follows when there is one.
      if (state == Player.STATE_ENDED && host.playerBrowser().hasNextEpisode()) host.playerBrowser().nextEpisode();
    }
  };

  MobilePlayerControls(MainActivity host, ExoPlayer player, PlayerView view, FrameLayout surface, String title) {
    this.host = host;
    this.player = player;
    this.view = view;
    this.surface = surface;
    layer = new FrameLayout(host);
    top = new LinearLayout(host);
    top.setGravity(Gravity.CENTER_VERTICAL);
    top.setPadding(dp(8), dp(6), dp(8), dp(6));
    top.setBackgroundColor(0x66000000);
    top.addView(button("‹", () -> {
      if (host.playerIsLandscape()) host.togglePlayerFullscreen(); else host.exitPlayer();
    }));
    TextView name = host.text(title, 16, Color.WHITE);
    name.setSingleLine(true);
    name.setEllipsize(TextUtils.TruncateAt.END);
    name.setPadding(dp(8), 0, dp(8), 0);
    top.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
    top.addView(button("投屏", host::openSystemCast));
    top.addView(button("小窗", host::enterPlayerPip));
    layer.addView(top, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
    actions = new LinearLayout(host);
    actions.setGravity(Gravity.CENTER);
    next = button("下一集", () -> host.playerBrowser().nextEpisode());
    actions.addView(next);
    actions.addView(button("选集", () -> host.playerBrowser().choosePlayerEpisode()));
    actions.addView(button("线路", () -> host.playerBrowser().choosePlayerSource()));
    actions.addView(button("刷新", host::refreshPlayerSource));
    actions.addView(button("定时", this::chooseSleep));
    fullscreen = button("全屏", host::togglePlayerFullscreen);
    actions.addView(fullscreen);
    layer.addView(actions, new FrameLayout.LayoutParams(-1, -2));
    lock = button("锁定", () -> setLocked(!locked));
    layer.addView(lock, new FrameLayout.LayoutParams(-2, -2));
    surface.addView(layer, new FrameLayout.LayoutParams(-1, -1));
    touch = new PlayerTouchControls(host, surface, () -> !locked && !pip, this::toggle);
    view.setOnTouchListener(touch);
    view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) visibility -> {
      shown = visibility == View.VISIBLE;
      apply();
    });
    player.addListener(listener);
    // playSite keeps the sleep time across episodes, so a new player arms it again.
    if (host.playerSleepAt > 0) handler.postDelayed(sleep, Math.max(0, host.playerSleepAt - SystemClock.elapsedRealtime()));
    layout();
  }

  private int dp(float value) { return Math.round(value * host.getResources().getDisplayMetrics().density); }

  private TextView button(String label, Runnable action) {
    TextView button = host.text(label, 14, Color.WHITE);
    button.setPadding(dp(12), dp(8), dp(12), dp(8));
    GradientDrawable background = new GradientDrawable();
    background.setColor(0x80000000);
    background.setCornerRadius(dp(16));
    button.setBackground(background);
    button.setClickable(true);
    button.setOnClickListener(clicked -> action.run());
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.setMargins(dp(4), 0, dp(4), 0);
    button.setLayoutParams(params);
    buttons.add(button);
    return button;
  }

  private void record() {
    host.recordMobilePlayerState(player.isPlaying(), player.getPlaybackState(), player.getCurrentPosition());
  }

  /** A still touch shows or hides the controls; locked, only the lock button stays. */
  private void toggle() {
    if (locked || pip) return;
    if (view.isControllerFullyVisible()) view.hideController(); else view.showController();
  }

  private void setLocked(boolean value) {
    locked = value;
    lock.setText(locked ? "解锁" : "锁定");
    view.setUseController(!locked && !pip);
    if (locked) touch.cancel(); else view.showController();
    apply();
  }

  private void apply() {
    int rows = shown && !locked && !pip ? View.VISIBLE : View.GONE;
    top.setVisibility(rows);
    actions.setVisibility(rows);
    next.setVisibility(host.playerBrowser().hasNextEpisode() ? View.VISIBLE : View.GONE);
    lock.setVisibility(!pip && (shown || locked) ? View.VISIBLE : View.GONE);
    layer.setVisibility(pip ? View.GONE : View.VISIBLE);
  }

  private void chooseSleep() {
    new AlertDialog.Builder(host).setTitle("定时关闭").setItems(SLEEP_LABELS, (dialog, which) -> {
      handler.removeCallbacks(sleep);
      host.playerSleepAt = SLEEP_MINUTES[which] == 0 ? 0 : SystemClock.elapsedRealtime() + SLEEP_MINUTES[which] * 60_000L;
      if (host.playerSleepAt > 0) handler.postDelayed(sleep, SLEEP_MINUTES[which] * 60_000L);
      Toast.makeText(host, which == 0 ? "已关闭定时" : SLEEP_LABELS[which] + "后暂停播放", Toast.LENGTH_SHORT).show();
    }).setNegativeButton("取消", null).show();
  }

  private void sleepNow() {
    player.pause();
    host.playerSleepAt = 0;
    Toast.makeText(host, "定时已到，已暂停播放", Toast.LENGTH_LONG).show();
  }

  /** Undoes the lock; true only when it was locked. */
  boolean unlock() {
    if (!locked) return false;
    setLocked(false);
    return true;
  }

  /** Lays the layer out again for the current orientation. */
  void layout() {
    boolean landscape = host.playerIsLandscape();
    fullscreen.setText(landscape ? "退出全屏" : "全屏");
    int side = dp(landscape ? 32 : 8);
    top.setPadding(side, dp(landscape ? 6 : 2), side, dp(landscape ? 6 : 2));
    actions.setPadding(side, 0, side, 0);
    for (TextView button : buttons)
      button.setPadding(dp(landscape ? 12 : 8), dp(landscape ? 8 : 4), dp(landscape ? 12 : 8), dp(landscape ? 8 : 4));
    // Landscape: the actions above the controller's time bar and the lock on the left edge. The
    // portrait player is short and narrow: the actions sit under the top row, above the
    // controller's centre buttons, and the lock in its bottom bar between the time and settings.
    FrameLayout.LayoutParams row = (FrameLayout.LayoutParams) actions.getLayoutParams();
    row.gravity = landscape ? Gravity.BOTTOM : Gravity.TOP;
    row.topMargin = landscape ? 0 : dp(34);
    row.bottomMargin = landscape ? dp(56) : 0;
    FrameLayout.LayoutParams edge = (FrameLayout.LayoutParams) lock.getLayoutParams();
    edge.gravity = landscape ? Gravity.LEFT | Gravity.CENTER_VERTICAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
    edge.bottomMargin = landscape ? 0 : dp(14);
    layer.requestLayout();
    apply();
  }

  void setPip(boolean value) {
    pip = value;
    view.setUseController(!locked && !pip);
    if (pip) view.hideController(); else if (!locked) view.showController();
    apply();
  }

  void close() {
    handler.removeCallbacksAndMessages(null);
    player.removeListener(listener);
    touch.close();
    view.setOnTouchListener(null);
    view.setControllerVisibilityListener((PlayerView.ControllerVisibilityListener) null);
    surface.removeView(layer);
  }
}
