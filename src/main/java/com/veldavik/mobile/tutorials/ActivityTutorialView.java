/*
 * Draws a tutorial overlay with an optional see-through window cut into it. render first lets the
 * parent paint the flat overlay. Then, when a window type other than NONE and bounds are both set,
 * it draws a border shape around the bounds and clears the bounds themselves with SRC_OUT
 * compositing. Callers set the type, bounds and border width before the view draws; the setters
 * only assign fields and do not request a redraw.
 */
package com.veldavik.mobile.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

public class ActivityTutorialView extends TutorialOverlayView {

  public enum WindowType {
    CIRCLE,
    NONE,
    OVAL,
    RECTANGLE
  }

  private WindowType windowType = WindowType.NONE;
  private RectF windowBounds;
  /**
   * Border width in pixels around the bounds: added to each side for oval and rectangle, and to
   * the radius for circle.
   */
  private float windowBorderWidth = 38.0f;

  public ActivityTutorialView(Context context) {
    super(context);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public ActivityTutorialView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  public ActivityTutorialView(
      Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
  }

  @Override
  protected void render(Canvas canvas) {
    super.render(canvas);

    // Both checks are needed because the draw helpers dereference windowBounds; as a result the
    // switch below never sees NONE.
    if (windowType != WindowType.NONE && windowBounds != null) {
      renderWindow(canvas);
    }
  }

  private void renderWindow(Canvas canvas) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // With the default overlayAlpha of 0.7, alpha is 0.56 and setAlpha receives round(142.8) =
    // 143.
    float alpha = 0.8f * overlayAlpha;
    paint.setAlpha(Math.round(255 * alpha));
    // SRC_OUT keeps the paint only where the destination is transparent, so over the overlay the
    // border becomes the paint scaled by the overlay's inverse alpha.
    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT));

    switch (windowType) {
      case CIRCLE:
        drawCircularWindow(canvas, paint);
        break;
      case RECTANGLE:
        drawRectangularWindow(canvas, paint);
        break;
      case OVAL:
        drawEllipticalWindow(canvas, paint);
        break;
    }
  }

  private void drawCircularWindow(Canvas canvas, Paint paint) {
    // Only the width sets the radius: for bounds 100 wide, the window radius is 50 and the border
    // circle radius is 88 with the default border of 38.
    float radius = windowBounds.width() / 2.0f;
    canvas.drawCircle(
        windowBounds.centerX(), windowBounds.centerY(), radius + windowBorderWidth, paint);
    // setColor replaces the alpha set earlier, and 0x000000 has zero alpha; SRC_OUT with a
    // zero-alpha source clears the inner pixels entirely.
    paint.setColor(0x000000);
    canvas.drawCircle(windowBounds.centerX(), windowBounds.centerY(), radius, paint);
  }

  private void drawEllipticalWindow(Canvas canvas, Paint paint) {
    RectF outerBounds = getOuterWindowBounds();
    canvas.drawOval(outerBounds, paint);
    // Same clearing step as the circular window.
    paint.setColor(0x000000);
    canvas.drawOval(windowBounds, paint);
  }

  private void drawRectangularWindow(Canvas canvas, Paint paint) {
    RectF outerBounds = getOuterWindowBounds();
    canvas.drawRect(outerBounds, paint);
    // Same clearing step as the circular window.
    paint.setColor(0x000000);
    canvas.drawRect(windowBounds, paint);
  }

  private RectF getOuterWindowBounds() {
    // Grows each side by the border width: bounds (10, 20, 110, 70) with 38 give (-28, -18, 148,
    // 108).
    float left = windowBounds.left - windowBorderWidth;
    float top = windowBounds.top - windowBorderWidth;
    float right = windowBounds.right + windowBorderWidth;
    float bottom = windowBounds.bottom + windowBorderWidth;
    return new RectF(left, top, right, bottom);
  }

  public void setWindowType(WindowType windowType) {
    this.windowType = windowType;
  }

  public WindowType getWindowType() {
    return windowType;
  }

  public void setWindowBounds(RectF windowBounds) {
    this.windowBounds = windowBounds;
  }

  public RectF getWindowBounds() {
    return windowBounds;
  }

  public void setWindowBorderWidth(float windowBorderDimension) {
    this.windowBorderWidth = windowBorderDimension;
  }

  public float getWindowBorderWidth() {
    return windowBorderWidth;
  }
}
