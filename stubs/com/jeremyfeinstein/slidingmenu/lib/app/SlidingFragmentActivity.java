// Stand-in for com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity (jfeinstein10 SlidingMenu):
// the support FragmentActivity stand-in with a working left side menu. setBehindContentView sets the menu view,
// setContentView the content; both live in the SlidingMenu that fills the window.
package com.jeremyfeinstein.slidingmenu.lib.app;

import android.support.v4.app.FragmentActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

/**
 * Attaches the menu at the first setContentView or setBehindContentView, so either may be skipped;
 * the library attaches in onPostCreate and throws IllegalStateException unless both were set.
 */
public class SlidingFragmentActivity extends FragmentActivity {

    private final SlidingActivityHelper helper = new SlidingActivityHelper(this, view -> super.setContentView(view));

    @Override
    public void setContentView(int layoutResID) {
        View view = helper.inflate(layoutResID);
        helper.setContentView(view, view.getLayoutParams());
    }

    @Override
    public void setContentView(View view) {
        helper.setContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        helper.setContentView(view, params);
    }

    public void setBehindContentView(int layoutResID) {
        setBehindContentView(getLayoutInflater().inflate(layoutResID, null));
    }

    public void setBehindContentView(View view) {
        helper.setBehindContentView(view);
    }

    public SlidingMenu getSlidingMenu() {
        return helper.getSlidingMenu();
    }

    public void toggle() {
        getSlidingMenu().toggle();
    }

    public void showMenu() {
        getSlidingMenu().showMenu();
    }

    public void showContent() {
        getSlidingMenu().showContent();
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return helper.onKeyUp(keyCode) || super.onKeyUp(keyCode, event);
    }
}
