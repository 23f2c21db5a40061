// Stand-in for android.support.v4.app.Fragment (support-v4): the framework android.app.Fragment,
// managed by FragmentActivity.getSupportFragmentManager() (the framework FragmentManager).
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
