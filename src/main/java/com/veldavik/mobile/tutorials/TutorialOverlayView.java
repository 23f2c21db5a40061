package com.veldavik.mobile.tutorials;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import com.veldavik.mobile.R;
import com.veldavik.mobile.utils.ViewUtils;

/**
 * This class provides the frame for tutorials within the app.
 */
public class TutorialOverlayView extends RelativeLayout {

  /**
   * This is the base opacity from 0 to 1. ActivityTutorialView scales it for the window ring.
   */
  float overlayAlpha = 0.7f;

  public TutorialOverlayView(Context context) {
    super(context);
    build();
  }

  public TutorialOverlayView(Context context, AttributeSet attrs) {
    super(context, attrs);
    build();
  }

  public TutorialOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    build();
  }

  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  TutorialOverlayView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    super(context, attrs, defStyleAttr, defStyleRes);
    build();
  }

  private void build() {
    this.setLayoutParams(
        new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    // Being clickable lets the overlay consume touches so the activity underneath cannot be used
    // during the tutorial.
    this.setClickable(true);
    // RelativeLayout skips drawing by default; without this call the overlay would not be drawn.
    this.setWillNotDraw(false);
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    // The overlay is rendered into its own bitmap so that SRC_OUT windows clear only the overlay,
    // not the activity content drawn beneath it.
    Bitmap pane =
        Bitmap.createBitmap(this.getWidth(), this.getHeight(), Bitmap.Config.ARGB_8888);
    Canvas paneCanvas = new Canvas(pane);
    render(paneCanvas);
    canvas.drawBitmap(pane, 0, 0, null);
    pane.recycle();
    // Children are drawn after the pane, so text and buttons appear on top of the overlay and stay
    // uncut by windows.
    super.dispatchDraw(canvas);
  }

  /**
   * Renders the tutorial view layer. Elements that require clearing parts of the view are
   * rendered in {@link ActivityTutorialView}.
   *
   * @param canvas the canvas which is used to draw the entire tutorial view.
   */
  void render(Canvas canvas) {
    renderOverlay(canvas);
  }

  /**
   * Renders the flat, partly transparent overlay which is located behind all tutorial elements.
   *
   * @param canvas the canvas which the overlay will be drawn on to.
   */
  private void renderOverlay(Canvas canvas) {
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    paint.setColor(ViewUtils.getColor(getContext(), R.color.tutorial_overlay_color));
    paint.setAlpha(Math.round(255 * overlayAlpha));

    canvas.drawRect(new RectF(0.0f, 0.0f, getWidth(), getHeight()), paint);
  }

  public void setOverlayAlpha(float alpha) {
    overlayAlpha = alpha;
  }
}
