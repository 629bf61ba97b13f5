/*
 * Turns one-finger vertical drags over the player into brightness changes on the left half and
 * media volume changes on the right half, and treats a touch that never moves past slop as a tap.
 * onTouch records the start values on ACTION_DOWN, commits to a mode once movement passes slop,
 * and applies each move relative to those start values. A centered HUD text view is added to root
 * on first use by show and hidden 900 ms after release. cancel aborts the current gesture; close
 * stops handling and restores the window brightness captured at construction.
 */
package com.drabetec.app;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

final class PlayerTouchControls implements View.OnTouchListener {
  private final MainActivity host;
  private final FrameLayout root;
  private final BooleanSupplier enabled;
  private final Runnable tap;
  private final AudioManager audio;
  private final float originalBrightness;
  private final int slop;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final TextView hud;
  private final int[] location = new int[2];
  private final Runnable hide = this::hideHud;
  private float downX, downY, startBrightness;
  /**
   * mode is 0 while undecided, -1 once the gesture is rejected, 1 for brightness and 2 for volume.
   */
  private int startVolume, maximum, mode;
  private boolean moved, left, eligible, closed;

  PlayerTouchControls(MainActivity host, FrameLayout root, BooleanSupplier enabled, Runnable tap) {
    this.host = host;
    this.root = root;
    this.enabled = enabled;
    this.tap = tap;
    audio = (AudioManager) host.getSystemService(Context.AUDIO_SERVICE);
    // A negative value means the window has no brightness override; close writes this value back.
    originalBrightness = host.getWindow().getAttributes().screenBrightness;
    // The slop is at least 12 dp, so small finger jitter still counts as a tap.
    slop = Math.max(ViewConfiguration.get(host).getScaledTouchSlop(), dp(12));
    hud = new TextView(host);
    hud.setTextColor(Color.WHITE);
    hud.setTextSize(18);
    hud.setGravity(Gravity.CENTER);
    hud.setPadding(dp(20), dp(14), dp(20), dp(14));
    hud.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
    hud.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    GradientDrawable background = new GradientDrawable();
    background.setColor(0xCC151515);
    background.setCornerRadius(dp(14));
    hud.setBackground(background);
    hud.setVisibility(View.GONE);
  }

  private void hideHud() {
    hud.setVisibility(View.GONE);
  }

  @Override
  public boolean onTouch(View view, MotionEvent event) {
    if (closed) return false;
    // Raw coordinates minus root's screen origin put x and y in root's space, whichever view the
    // listener is attached to.
    root.getLocationOnScreen(location);
    float x = event.getRawX() - location[0];
    float y = event.getRawY() - location[1];
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN -> {
        downX = x;
        downY = y;
        moved = false;
        mode = 0;
        left = x < root.getWidth() / 2f;
        // Drags that start within 24 dp of a side, 64 dp of the top or 132 dp of the bottom never
        // adjust anything, but they can still be taps.
        eligible = enabled.getAsBoolean() && event.getPointerCount() == 1 &&
            x > dp(24) && x < root.getWidth() - dp(24) &&
            y > dp(64) && y < root.getHeight() - dp(132);
        startBrightness = brightness();
        maximum = audio == null ? 0 : audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        startVolume = audio == null ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC);
      }
      case MotionEvent.ACTION_MOVE -> {
        float deltaX = x - downX;
        // The sign is flipped so that an upward drag gives a positive delta and raises the level.
        float deltaY = downY - y;
        if (event.getPointerCount() != 1 || !enabled.getAsBoolean()) {
          eligible = false;
          mode = -1;
        }
        if (Math.abs(deltaX) > slop || Math.abs(deltaY) > slop) moved = true;
        if (mode == 0 && moved) {
          // Vertical movement must exceed horizontal by more than 25%: with deltaY 50 and deltaX
          // 40, 40 × 1.25 = 50 is not less than 50, so the gesture is rejected.
          if (eligible && Math.abs(deltaY) > Math.abs(deltaX) * 1.25f) mode = left ? 1 : 2;
          else mode = -1;
        }
        // A drag across 65% of root's height covers the full range: on a 1000 px root, dragging up
        // 325 px gives a ratio of 0.5.
        float ratio = deltaY / Math.max(1f, root.getHeight() * 0.65f);
        if (mode == 1) {
          // The lower bound of 0.02 keeps the screen from going fully dark.
          float next = Math.max(0.02f, Math.min(1f, startBrightness + ratio));
          WindowManager.LayoutParams parameters = host.getWindow().getAttributes();
          parameters.screenBrightness = next;
          host.getWindow().setAttributes(parameters);
          show("亮度  " + Math.round(next * 100) + "%");
        } else if (mode == 2) {
          if (audio == null || maximum < 1 || audio.isVolumeFixed()) {
            show("当前设备不支持调节媒体音量");
            return true;
          }
          // Volume is scaled to the stream's maximum: with a maximum of 15, a start of 5 and a
          // ratio of 0.5, the result is round(5 + 7.5) = 13.
          int next = Math.max(0, Math.min(maximum, Math.round(startVolume + ratio * maximum)));
          try {
            audio.setStreamVolume(AudioManager.STREAM_MUSIC, next, 0);
            // The volume is read back because the system may apply a different level than the one
            // requested.
            int actual = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
            show(actual == 0 ? "音量  静音" : "音量  " + Math.round(actual * 100f / maximum) + "%");
          } catch (SecurityException ignored) {
            show("系统暂不允许调节媒体音量");
          }
        }
      }
      case MotionEvent.ACTION_UP -> {
        // A cancel sets moved to true and mode to -1, so a cancelled gesture never fires a tap.
        if (!moved && mode == 0) tap.run();
        eligible = false;
        mode = 0;
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 900);
      }
      // A second finger aborts the gesture and hides the HUD at once.
      case MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_POINTER_DOWN -> cancel();
    }
    // Events are consumed while open, which keeps MOVE and UP events coming after DOWN.
    return true;
  }

  void cancel() {
    eligible = false;
    moved = true;
    mode = -1;
    handler.removeCallbacks(hide);
    hud.setVisibility(View.GONE);
  }

  void close() {
    closed = true;
    // A null token clears every pending callback, including the delayed hide.
    handler.removeCallbacksAndMessages(null);
    root.removeView(hud);
    WindowManager.LayoutParams parameters = host.getWindow().getAttributes();
    parameters.screenBrightness = originalBrightness;
    host.getWindow().setAttributes(parameters);
  }

  private int dp(int value) {
    return Math.round(value * host.getResources().getDisplayMetrics().density);
  }

  private float brightness() {
    float value = host.getWindow().getAttributes().screenBrightness;
    // With no window override, the system setting is read and scaled from 0–255 to 0–1; if that
    // read fails, 0.5 is used.
    if (value < 0f) {
      try {
        value = Settings.System.getInt(host.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
      } catch (Exception ignored) {
        value = 0.5f;
      }
    }
    return Math.max(0.02f, Math.min(1f, value));
  }

  private void show(String text) {
    handler.removeCallbacks(hide);
    hud.setText(text);
    hud.setContentDescription(text);
    // The HUD is attached on first use; after close, onTouch returns early, so it is never
    // attached again.
    if (hud.getParent() == null) root.addView(hud, new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,
        Gravity.CENTER));
    hud.bringToFront();
    hud.setVisibility(View.VISIBLE);
  }

}
