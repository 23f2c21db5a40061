package com.veldavik.mobile.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.veldavik.mobile.MobileApp;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Static navigation from the current activity (MobileApp.getActivityContext()). Parameters become
 * intent extras of the same type, so the target reads them back with getBoolean, getInt,
 * getString, getParcelable and so on.
 */
public final class Router {

    /**
     * Static helpers only; never instantiated.
     */
    private Router() {
    }

    public static Intent newIntent(Class<?> activityClass) {
        return newIntent(activityClass, null);
    }

    public static Intent newIntent(Class<?> activityClass, HashMap<String, Object> params) {
        // Built on the current activity, or on the app context when none is current.
        Intent intent = new Intent(context(), activityClass);
        putExtras(intent, params);
        return intent;
    }

    public static void go(Class<?> activityClass) {
        go(newIntent(activityClass));
    }

    public static void go(Class<?> activityClass, HashMap<String, Object> params) {
        go(newIntent(activityClass, params));
    }

    public static void go(Intent intent) {
        start(intent);
    }

    /**
     * Starts the screen as the only one in a fresh task, so Back leaves the app.
     */
    public static void goFromRoot(Class<?> activityClass) {
        goFromRoot(newIntent(activityClass));
    }

    public static void goFromRoot(Class<?> activityClass, HashMap<String, Object> params) {
        goFromRoot(newIntent(activityClass, params));
    }

    public static void goFromRoot(Intent intent) {
        // CLEAR_TASK takes effect only together with NEW_TASK; it finishes every activity in the
        // target task before the start.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        start(intent);
    }

    public static void goForResult(Class<?> activityClass, int requestCode) {
        goForResult(activityClass, requestCode, null);
    }

    public static void goForResult(Class<?> activityClass, int requestCode, HashMap<String, Object> params) {
        // Needs a current activity, whose onActivityResult gets requestCode back; there is no
        // app-context fallback here.
        MobileApp.getActivityContext().startActivityForResult(newIntent(activityClass, params), requestCode);
    }

    /**
     * Closes the current screen.
     */
    public static void back() {
        MobileApp.getActivityContext().finish();
    }

    /**
     * Closes the current screen, handing resultCode and the params to the caller's
     * onActivityResult.
     */
    public static void back(int resultCode, HashMap<String, Object> params) {
        Activity activity = MobileApp.getActivityContext();
        Intent data = new Intent();
        putExtras(data, params);
        // The result is set before finish so it travels back with the closing screen.
        activity.setResult(resultCode, data);
        activity.finish();
    }

    /**
     * The current activity, or the app context when no activity is current.
     */
    private static Context context() {
        Activity activity = MobileApp.getActivityContext();
        return activity != null ? activity : MobileApp.getCustomAppContext();
    }

    private static void start(Intent intent) {
        Context context = context();
        if (!(context instanceof Activity)) {
            // Outside an activity a start needs its own task.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    private static void putExtras(Intent intent, Map<String, Object> params) {
        // Null params add no extras.
        if (params == null) {
            return;
        }
        for (Map.Entry<String, Object> param : params.entrySet()) {
            String key = param.getKey();
            Object value = param.getValue();
            if (value == null) {
                // A null value still creates the key, read back as a null String.
                intent.putExtra(key, (String) null);
            } else if (value instanceof Boolean) {
                intent.putExtra(key, ((Boolean) value).booleanValue());
            } else if (value instanceof Integer) {
                intent.putExtra(key, ((Integer) value).intValue());
            } else if (value instanceof Long) {
                intent.putExtra(key, ((Long) value).longValue());
            } else if (value instanceof Double) {
                intent.putExtra(key, ((Double) value).doubleValue());
            } else if (value instanceof String) {
                intent.putExtra(key, (String) value);
            } else if (value instanceof Parcelable) {
                intent.putExtra(key, (Parcelable) value);
            } else if (value instanceof Serializable) {
                intent.putExtra(key, (Serializable) value);
            } else {
                // Any other type, such as a Float, arrives as its toString text: 1.5f becomes
                // "1.5".
                intent.putExtra(key, value.toString());
            }
        }
    }
}
