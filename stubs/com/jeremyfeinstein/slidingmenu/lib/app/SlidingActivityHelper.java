// Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingActivityHelper (jfeinstein10
// SlidingMenu): the shared part of SlidingActivity and SlidingFragmentActivity. It puts one
// SlidingMenu into the activity's window and routes setContentView into its content (above) view
// and setBehindContentView into its menu (behind) view, so both are in the window.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.util.function.Consumer;

class SlidingActivityHelper {

    private final Activity activity;
    private final Consumer<View> frameworkSetContentView;
    private SlidingMenu slidingMenu;

    /**
     * @param frameworkSetContentView the activity's inherited Activity.setContentView(View), used
     *                                once to make the SlidingMenu the window's content
     */
    SlidingActivityHelper(Activity activity, Consumer<View> frameworkSetContentView) {
        this.activity = activity;
        this.frameworkSetContentView = frameworkSetContentView;
    }

    SlidingMenu getSlidingMenu() {
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(activity);
        }
        return slidingMenu;
    }

    /**
     * Attaches on the first set call; the library attaches in onPostCreate and throws there if
     * either view was never set.
     */
    private void attachToWindow() {
        if (getSlidingMenu().getParent() == null) {
            frameworkSetContentView.accept(slidingMenu);
        }
    }

    /** Inflates a layout with the layout params its root asks for, as the window would. */
    View inflate(int layoutResID) {
        return activity.getLayoutInflater().inflate(layoutResID, new FrameLayout(activity), false);
    }

    void setContentView(View view, ViewGroup.LayoutParams params) {
        getSlidingMenu().setContent(view, params);
        attachToWindow();
    }

    void setBehindContentView(View view) {
        getSlidingMenu().setMenu(view);
        attachToWindow();
    }

    /** Back closes an open menu first. */
    boolean onKeyUp(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_BACK && slidingMenu != null && slidingMenu.isMenuShowing()) {
            slidingMenu.showContent();
            return true;
        }
        return false;
    }
}
