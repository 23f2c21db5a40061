package com.veldavik.mobile.i18n;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.veldavik.mobile.adapters.AutoSizeListAdapter;

/**
 * A ListView that, with a wrap_content height, grows to show all its rows (for lists inside a
 * ScrollView). An AutoSizeListAdapter set on it calls resize() on every data change.
 */
public class AutoSizeListView extends ListView {

    public AutoSizeListView(Context context) {
        super(context);
    }

    public AutoSizeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        // The adapter keeps this view so its data changes can call resize().
        if (adapter instanceof AutoSizeListAdapter) {
            ((AutoSizeListAdapter<?>) adapter).setListView(this);
        }
        // Runs for any adapter, a null one included, so the height follows the new content.
        resize();
    }

    /**
     * Measures the list again for its current rows.
     */
    public void resize() {
        // Triggers a fresh onMeasure, which sums the current rows again.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ViewGroup.LayoutParams params = getLayoutParams();
        // Only a wrap_content height is expanded; fixed and match_parent heights are measured as
        // usual.
        if (params != null && params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
            // AT_MOST with the largest size lets ListView add up the heights of all rows.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
