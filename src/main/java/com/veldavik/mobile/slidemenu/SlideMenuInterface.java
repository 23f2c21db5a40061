package com.veldavik.mobile.slidemenu;

/**
 * Callbacks of the side menu.
 */
public interface SlideMenuInterface {

    /**
     * Implemented by the screen that owns the menu. Both calls come from click handlers on the UI
     * thread.
     */
    interface OnSlideMenuItemClickListener {
        /**
         * A tap on a row that opens a screen.
         */
        void onSlideMenuItemClick(MenuHelper.SlideMenuItem item);

        /**
         * A tap on the parker header at the top of the menu.
         */
        void onFbInfoClick();
    }
}
