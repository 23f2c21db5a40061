// Stand-in for com.jeremyfeinstein.slidingmenu.lib.SlidingMenu (jfeinstein10 SlidingMenu): a small
// working left side menu. A FrameLayout holding the menu ("behind") view and the content ("above")
// view; showing the menu reveals the behind view and slides the content right by the menu width
// (the width minus the behind offset). A tap on the uncovered content closes the menu; with touch
// mode TOUCHMODE_FULLSCREEN and sliding enabled, a horizontal swipe opens or closes it.
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {

    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int TOUCHMODE_NONE = 2;

    public static final int LEFT = 0;

    public interface OnOpenListener {
        void onOpen();
    }

    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnCloseListener {
        void onClose();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private final FrameLayout behindFrame;
    private final FrameLayout aboveFrame;
    private View menu;

    private boolean menuShowing = false;
    private boolean slidingEnabled = true;
    private int touchModeAbove = TOUCHMODE_MARGIN;
    private int behindOffset = 0;

    private OnOpenListener openListener;
    private OnOpenedListener openedListener;
    private OnCloseListener closeListener;
    private OnClosedListener closedListener;

    private final int touchSlop;
    private float downX;
    private float downY;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        behindFrame = new FrameLayout(context);
        behindFrame.setVisibility(GONE);
        aboveFrame = new FrameLayout(context);
        addView(behindFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(aboveFrame, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Sets the menu (behind) view, replacing any earlier one. */
    public void setMenu(View view) {
        behindFrame.removeAllViews();
        menu = view;
        if (view != null) {
            behindFrame.addView(view, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public View getMenu() {
        return menu;
    }

    /** Sets the content (above) view, replacing any earlier one. */
    public void setContent(View view, ViewGroup.LayoutParams params) {
        aboveFrame.removeAllViews();
        if (view != null) {
            aboveFrame.addView(view, params != null ? params
                    : new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setMode(int mode) {
        // Unlike the real menu, which also accepts RIGHT and LEFT_RIGHT, any mode but LEFT throws
        // here.
        if (mode != LEFT) {
            throw new IllegalArgumentException("Only SlidingMenu.LEFT is supported");
        }
    }

    public void setSlidingEnabled(boolean enabled) {
        slidingEnabled = enabled;
    }

    public void setTouchModeAbove(int touchMode) {
        touchModeAbove = touchMode;
    }

    public int getTouchModeAbove() {
        return touchModeAbove;
    }

    /** The part of the screen, in pixels, that the open menu leaves uncovered. */
    public void setBehindOffset(int offset) {
        behindOffset = offset;
        requestLayout();
    }

    public void setOnOpenListener(OnOpenListener listener) {
        openListener = listener;
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public void setOnCloseListener(OnCloseListener listener) {
        closeListener = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        closedListener = listener;
    }

    public boolean isMenuShowing() {
        return menuShowing;
    }

    public void toggle() {
        if (menuShowing) {
            showContent();
        } else {
            showMenu();
        }
    }

    /** Opens the menu: fires onOpen, reveals the menu, then fires onOpened. */
    public void showMenu() {
        if (menuShowing) {
            return;
        }
        if (openListener != null) {
            openListener.onOpen();
        }
        menuShowing = true;
        // The menu appears and the content shifts at once, without the real menu's slide
        // animation, so onOpened follows onOpen within this same call.
        applyState();
        if (openedListener != null) {
            openedListener.onOpened();
        }
    }

    /** Closes the menu: fires onClose, hides the menu, then fires onClosed. */
    public void showContent() {
        if (!menuShowing) {
            return;
        }
        if (closeListener != null) {
            closeListener.onClose();
        }
        menuShowing = false;
        // The close is just as instant, so onClosed follows onClose within this call.
        applyState();
        if (closedListener != null) {
            closedListener.onClosed();
        }
    }

    private int menuWidth() {
        return Math.max(0, getWidth() - behindOffset);
    }

    private void applyState() {
        behindFrame.setVisibility(menuShowing ? VISIBLE : GONE);
        aboveFrame.setTranslationX(menuShowing ? menuWidth() : 0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        behindFrame.getLayoutParams().width = width > 0 ? Math.max(0, width - behindOffset) : ViewGroup.LayoutParams.MATCH_PARENT;
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        aboveFrame.setTranslationX(menuShowing ? menuWidth() : 0);
    }

    /**
     * Only full-screen mode allows a swipe here, so TOUCHMODE_MARGIN acts like TOUCHMODE_NONE for
     * swipes; in the real menu, margin mode still lets a swipe from the left edge open it.
     */
    private boolean swipeAllowed() {
        return slidingEnabled && touchModeAbove == TOUCHMODE_FULLSCREEN;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // While open, a touch on the uncovered content belongs to the menu (it closes it).
                return menuShowing && downX >= menuWidth();
            case MotionEvent.ACTION_MOVE:
                float dx = ev.getX() - downX;
                if (swipeAllowed() && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    dragging = true;
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return menuShowing || swipeAllowed();
            case MotionEvent.ACTION_MOVE:
                if (!dragging && swipeAllowed() && Math.abs(ev.getX() - downX) > touchSlop) {
                    dragging = true;
                }
                return true;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                if (dragging) {
                    if (dx > 0) {
                        showMenu();
                    } else {
                        showContent();
                    }
                } else if (menuShowing) {
                    showContent();
                }
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                return true;
            default:
                return false;
        }
    }
}
