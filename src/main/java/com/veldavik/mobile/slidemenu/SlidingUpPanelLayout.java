package com.veldavik.mobile.slidemenu;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A layout of two children: the main content (first) and a panel (second) that slides up from the
 * bottom. Collapsed, only the panel's dragger view shows (the given dragger height) below the
 * content; expanded, the panel is shown up to the max content height ratio of this layout. The
 * dragger view can be dragged up and down; a tap on it is left to its own click handler.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    private View draggerView;
    private int draggerHeight;
    /**
     * The default of 1 lets the expanded panel take the whole height.
     */
    private float maxContentHeightRatio = 1f;
    private boolean interceptingPanelEvents;

    private boolean expanded;
    /**
     * 0 = collapsed, 1 = expanded; in between while dragging.
     */
    private float slideOffset;

    private final int touchSlop;
    private boolean dragging;
    private float downY;
    private float downOffset;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * When true, touches that start on the dragger view and move are taken over to drag the panel.
     */
    public void setInterceptingPanelEvents(boolean interceptingPanelEvents) {
        this.interceptingPanelEvents = interceptingPanelEvents;
    }

    /**
     * Sets the view (inside the panel) that is shown collapsed and dragged, and its height in
     * pixels. A null view hides the panel entirely and turns dragging off.
     */
    public void setDraggerView(View draggerView, int draggerHeight) {
        this.draggerView = draggerView;
        // With no dragger, the height is forced to 0 so nothing is reserved for a collapsed strip.
        this.draggerHeight = draggerView == null ? 0 : draggerHeight;
        if (draggerView == null) {
            collapse();
        }
        requestLayout();
    }

    /**
     * Share of this layout's height the expanded panel may take at most, e.g. 0.74.
     */
    public void setMaxContentHeightRatio(float maxContentHeightRatio) {
        this.maxContentHeightRatio = maxContentHeightRatio;
        requestLayout();
    }

    public boolean isExpanded() {
        return expanded;
    }

    public void expand() {
        // Does nothing without a dragger, so a panel with no dragger stays hidden.
        if (draggerView == null) return;
        expanded = true;
        slideOffset = 1f;
        requestLayout();
    }

    public void collapse() {
        expanded = false;
        slideOffset = 0f;
        requestLayout();
    }

    private View getContentView() {
        return getChildCount() > 0 ? getChildAt(0) : null;
    }

    private View getPanelView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * Height the collapsed panel shows: the dragger height while the dragger is visible, else 0.
     */
    private int getCollapsedHeight() {
        // A GONE dragger reserves no space, but an INVISIBLE one still does.
        return draggerView != null && draggerView.getVisibility() != View.GONE ? draggerHeight : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        // Always takes the full size from the specs, whatever their mode.
        setMeasuredDimension(width, height);

        int collapsedHeight = getCollapsedHeight();
        View content = getContentView();
        if (content != null) {
            // The content is shortened by the collapsed strip, so the dragger sits below the
            // content instead of covering it.
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(Math.max(0, height - collapsedHeight), MeasureSpec.EXACTLY));
        }
        View panel = getPanelView();
        if (panel != null) {
            // Height 1000, ratio 0.74 and dragger 120 allow at most 740. The panel is never
            // allowed less than the dragger strip, and AT_MOST lets it be shorter.
            int maxPanelHeight = Math.max(collapsedHeight, (int) (height * maxContentHeightRatio));
            panel.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(maxPanelHeight, MeasureSpec.AT_MOST));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int collapsedHeight = getCollapsedHeight();

        View content = getContentView();
        if (content != null) {
            content.layout(0, 0, width, content.getMeasuredHeight());
        }
        View panel = getPanelView();
        if (panel != null) {
            int panelHeight = panel.getMeasuredHeight();
            // Panel 740, collapsed 120 and offset 0.5 give 120 + 310 = 430 visible. At offset 0
            // only the dragger strip shows, and the rest of the panel lies below the bottom edge.
            int visibleHeight = collapsedHeight + (int) (slideOffset * Math.max(0, panelHeight - collapsedHeight));
            int top = height - visibleHeight;
            panel.layout(0, top, width, top + panelHeight);
        }
    }

    private boolean isOnDragger(MotionEvent event) {
        if (draggerView == null || draggerView.getVisibility() != View.VISIBLE || draggerView.getParent() == null) {
            return false;
        }
        Rect rect = new Rect();
        draggerView.getDrawingRect(rect);
        // Maps the dragger's rectangle into this layout's coordinates, which are the ones touch
        // events use here.
        offsetDescendantRectToMyCoords(draggerView, rect);
        return rect.contains((int) event.getX(), (int) event.getY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!interceptingPanelEvents) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = false;
                if (isOnDragger(event)) {
                    downY = event.getY();
                    downOffset = slideOffset;
                } else {
                    // -1 marks a gesture that did not start on the dragger. A down event inside
                    // this view never has a negative Y.
                    downY = -1;
                }
                // The down event is never taken, so the dragger's own click handler still gets
                // taps.
                return false;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && Math.abs(event.getY() - downY) > touchSlop) {
                    dragging = true;
                    // From here the rest of the gesture goes to onTouchEvent, and the children
                    // receive a cancel.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only gestures taken over in onInterceptTouchEvent are handled here.
        if (!dragging) {
            return false;
        }
        View panel = getPanelView();
        int range = panel == null ? 0 : Math.max(0, panel.getMeasuredHeight() - getCollapsedHeight());
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                if (range > 0) {
                    // Moving up raises the offset. With a range of 620, a 310 px upward move from
                    // collapsed gives 0.5. The result is clamped to 0..1.
                    slideOffset = Math.max(0f, Math.min(1f, downOffset + (downY - event.getY()) / range));
                    requestLayout();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                // On release the panel snaps open at the halfway point or beyond, and shut below
                // it.
                if (slideOffset >= 0.5f) {
                    expand();
                } else {
                    collapse();
                }
                return true;
            default:
                return true;
        }
    }
}
