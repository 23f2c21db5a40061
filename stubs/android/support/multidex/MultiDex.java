// Stand-in for android.support.multidex.MultiDex (support multidex): Android 5 and later load
// every dex file of an app natively, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    private MultiDex() {
    }

    public static void install(Context context) {
        // Nothing to do on API 21 and later.
    }
}
