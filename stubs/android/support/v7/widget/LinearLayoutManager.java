// Stand-in for android.support.v7.widget.LinearLayoutManager (recyclerview-v7): the vertical
// layout of the minimal RecyclerView stand-in, where every item stays attached.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Adapter position of the first attached item, or NO_POSITION when the list is empty. */
    public int findFirstVisibleItemPosition() {
        // Counts every item, even off screen, unlike the support manager.
        return recyclerView != null && recyclerView.getChildCount() > 0 ? 0 : RecyclerView.NO_POSITION;
    }

    /** Adapter position of the last attached item, or NO_POSITION when the list is empty. */
    public int findLastVisibleItemPosition() {
        return recyclerView != null ? recyclerView.getChildCount() - 1 : RecyclerView.NO_POSITION;
    }
}
