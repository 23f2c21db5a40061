package com.veldavik.mobile.utils;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * The app's progress dialog, used as the screens' spinner.
 */
public class PPProgressDialog extends ProgressDialog {

    /**
     * Only the context constructor exists, so the dialog always uses ProgressDialog's default
     * theme.
     */
    public PPProgressDialog(Context context) {
        super(context);
    }
}
