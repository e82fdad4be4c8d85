/*
 * A switch-style view that draws a track and a round knob inside a fixed 220 by 106 drawing space,
 * scaled and centered to fit the view. Callers drive it only through render(), which stores the
 * requested state plus busy and live flags and animates position between 0 and 1 whenever the
 * requested state flips. onDraw reads position and the flags. While busy or live, it schedules a
 * redraw every 32 ms to animate the spinner, pulse ring and bars. Accessibility services see a
 * checkable Switch whose checked value is the requested state.
 */
package ru.torlanix.tunnel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.animation.PathInterpolator;
import android.widget.Switch;

final class NeoToggle extends View {
  /**
   * Knob fill colors: AMBER while pending, MINT when confirmed and not pending, OFF otherwise.
   */
  private static final int OFF = 0xff4d5960, MINT = 0xff36f9c7, AMBER = 0xfff4c987;
  /**
   * Cycle lengths in ms for the five live bars, so each bar rises and falls at its own rate.
   */
  private static final float[] BAR_PERIODS = {900, 800, 1100, 700, 900};
  private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
  private final Shader track = new LinearGradient(0, 8, 180, 88, 0xff273137, 0xff12191c, Shader.TileMode.CLAMP);
  private final Shader glow = new RadialGradient(0, 0, 68, new int[] {0x5736f9c7, 0x0036f9c7}, null, Shader.TileMode.CLAMP);
  private final Shader highlight = new LinearGradient(0, 0, 198, 0, 0x0036f9c7, 0x5036f9c7, Shader.TileMode.CLAMP);
  private final Shader core = new LinearGradient(-22, -22, 20, 24, 0x40ffffff, 0x00ffffff, Shader.TileMode.CLAMP);
  private ValueAnimator slide;
  /**
   * target is the last requested on/off state, pending mirrors busy and confirmed mirrors live
   * from render().
   */
  private boolean target, pending, confirmed;
  /**
   * Animated knob position from 0 (off) to 1 (on); it also sets how strongly the track highlight
   * shows.
   */
  private float position;

  NeoToggle(Context c) {
    super(c);
    setClickable(true);
    setFocusable(true);
    setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
  }

  void render(boolean state, boolean busy, boolean live, boolean enabled, String description) {
    // Worked out before any field or the enabled flag changes, so a redraw is requested only when
    // something visible differs; position changes redraw through the animator listener instead.
    boolean visual = target != state || pending != busy || confirmed != live || isEnabled() != enabled;
    setEnabled(enabled);
    if (!description.equals(getContentDescription())) setContentDescription(description);
    if (target != state) {
      target = state;
      if (slide != null) slide.cancel();
      // Starts from the current position, so reversing mid-slide continues from where the knob is
      // instead of jumping to an end.
      slide = ValueAnimator.ofFloat(position, state ? 1 : 0).setDuration(400);
      slide.setInterpolator(new PathInterpolator(.25f, 1f, .5f, 1f));
      slide.addUpdateListener(animator -> {
        position = (float) animator.getAnimatedValue();
        invalidate();
      });
      slide.start();
    }
    pending = busy;
    confirmed = live;
    if (visual) invalidate();
  }

  @Override public CharSequence getAccessibilityClassName() { return Switch.class.getName(); }

  @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
    super.onInitializeAccessibilityNodeInfo(info);
    info.setCheckable(true);
    info.setChecked(target);
  }

  @Override protected void onDetachedFromWindow() {
    if (slide != null) slide.cancel();
    // Snaps to the end value, so a view that is attached again draws at rest instead of partway
    // through a cancelled slide.
    position = target ? 1 : 0;
    super.onDetachedFromWindow();
  }

  @Override protected void drawableStateChanged() { super.drawableStateChanged(); invalidate(); }

  @Override protected void onWindowVisibilityChanged(int visibility) {
    super.onWindowVisibilityChanged(visibility);
    if (visibility == VISIBLE) invalidate();
  }

  private void color(int c) { p.setShader(null); p.setColor(c); p.setStyle(Paint.Style.FILL); }
  /**
   * The white base colour makes the alpha argument fade the shader without tinting it.
   */
  private void shader(Shader s, int alpha) { color(Color.WHITE); p.setShader(s); p.setAlpha(alpha); }

  @Override protected void onDraw(Canvas c) {
    super.onDraw(c);
    // Fits the design box without stretching. For example, a 440x106 view gives min(2, 1) = 1,
    // leaving 110 px of side margin on each side.
    float scale = Math.min(getWidth() / 220f, getHeight() / 106f);
    // knobX runs from 46 when off to 174 when on, so t = 0.5 puts the knob at the center, 110.
    float t = position, knobX = 46 + t * 128;
    boolean animate = ValueAnimator.areAnimatorsEnabled();
    // With system animations off, time stays 0, which freezes the bars and spinner, and the redraw
    // loop at the end does not restart.
    long time = animate ? SystemClock.uptimeMillis() : 0;
    c.save();
    c.translate((getWidth() - 220 * scale) / 2, (getHeight() - 106 * scale) / 2);
    c.scale(scale, scale);
    // Pressing shrinks everything by 3% around the box center at (110, 53).
    if (isPressed() && isEnabled()) c.scale(.97f, .97f, 110, 53);

    color(0x60000000);
    c.drawRoundRect(7, 15, 213, 101, 43, 43, p);
    shader(track, 255);
    c.drawRoundRect(7, 10, 213, 96, 43, 43, p);
    // The highlight and dot grid fade in with the slide, but they stay hidden while a change is
    // pending even if the switch is on.
    if (t > 0 && !pending) {
      shader(highlight, (int) (t * 255));
      c.drawRoundRect(8, 11, 212, 95, 42, 42, p);
      color(0x2536f9c7);
      // Dot grid, clipped to the rounded ends of the track.
      for (int x = 30; x <= 190; x += 8) for (int y = 29; y <= 77; y += 8) {
        // inset is how far a dot lies beyond the straight middle stretch 52..168. An end dot is
        // kept only within radius 35 of the end's center line at y 53; e.g. x 30, y 29 gives
        // hypot(22, 24) ≈ 32.6, so it is drawn.
        double inset = x < 52 ? 52 - x : x > 168 ? x - 168 : 0;
        if (inset == 0 || Math.hypot(inset, y - 53) <= 35) c.drawCircle(x, y, 1, p);
      }
    }
    color(isFocused() ? 0xff36f9c7 : 0xff39494b);
    p.setStyle(Paint.Style.STROKE);
    p.setStrokeWidth(isFocused() ? 2 : 1);
    c.drawRoundRect(7, 10, 213, 96, 43, 43, p);

    if (confirmed) {
      color(MINT);
      for (int i = 0; i < BAR_PERIODS.length; i++) {
        // wave swings between 0 and 1, so heights range from 7 to 21. The 0.13 phase step per bar
        // keeps the bars out of step with one another.
        double phase = time / BAR_PERIODS[i] + i * .13, wave = .5 - Math.cos(2 * Math.PI * phase) * .5;
        float height = (float) (7 + wave * 14);
        c.drawRoundRect(72 + i * 7, 63 - height, 76 + i * 7, 63, 2, 2, p);
      }
    }

    c.save();
    c.translate(knobX, 53);
    if (confirmed) {
      shader(glow, 255);
      c.drawCircle(0, 0, 68, p);
    }
    color(0x54000000);
    c.drawCircle(0, 4, 33, p);
    color(pending ? AMBER : confirmed ? MINT : OFF);
    c.drawCircle(0, 0, 32, p);
    shader(core, 255);
    c.drawCircle(0, 0, 25, p);
    color(confirmed || pending ? 0xff153831 : 0xffc0ccce);
    p.setStrokeWidth(2.5f);
    p.setStrokeCap(Paint.Cap.ROUND);
    if (pending) {
      p.setStyle(Paint.Style.STROKE);
      // time % 950 times 0.37894738 spans 0..360 degrees, so the 245-degree arc makes one full
      // turn every 950 ms.
      c.drawArc(-10, -10, 10, 10, time % 950 * .37894738f, 245, false, p);
    } else if (confirmed) {
      p.setStyle(Paint.Style.STROKE);
      c.drawCircle(0, 0, 8, p);
      p.setAlpha(76);
      // The faint ring grows from radius 12 to 16 over each 1500 ms, then starts again.
      c.drawCircle(0, 0, 12 + (time % 1500) / 1500f * 4, p);
    } else {
      c.drawLine(-8, 0, 8, 0, p);
    }
    c.restore();
    c.restore();
    // The redraw loop continues only while an animated state is showing on a visible window;
    // onWindowVisibilityChanged restarts it when the window becomes visible again.
    if (animate && (pending || confirmed) && isShown() && getWindowVisibility() == VISIBLE) {
      postInvalidateDelayed(32);
    }
  }
}
