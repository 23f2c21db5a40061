// Stand-in for android.support.v4.app.FragmentActivity (support-v4): a framework Activity whose
// "support" fragment manager is the framework FragmentManager, so <fragment> tags and
// android.support.v4.app.Fragment (an android.app.Fragment) work through the framework.
package android.support.v4.app;

import android.app.Activity;
import android.app.FragmentManager;

public class FragmentActivity extends Activity {

    public FragmentManager getSupportFragmentManager() {
        return getFragmentManager();
    }
}
