// Stand-in for android.support.v7.widget.RecyclerView (recyclerview-v7): a minimal working list on
// a vertical framework LinearLayout. Every item of the adapter gets a view holder that stays
// attached; setAdapter and notifyDataSetChanged create the missing holders and bind each one to
// its position (holders are reused in place, as a RecyclerView rebinds its holders).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * It does not scroll by itself, unlike the support RecyclerView.
 */
public class RecyclerView extends LinearLayout {

    public static final int NO_POSITION = -1;

    private Adapter<? extends ViewHolder> adapter;
    private LayoutManager layoutManager;
    private final List<ViewHolder> holders = new ArrayList<>();

    public RecyclerView(Context context) {
        this(context, null);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setLayoutManager(LayoutManager layout) {
        layoutManager = layout;
        // A null layout throws here; the support view accepts null.
        layout.recyclerView = this;
    }

    public void setAdapter(Adapter<? extends ViewHolder> newAdapter) {
        if (adapter != null) {
            adapter.recyclerView = null;
        }
        removeAllViews();
        holders.clear();
        adapter = newAdapter;
        if (adapter != null) {
            adapter.recyclerView = this;
            populate();
        }
    }

    /** Creates or drops holders so there is one per item, and binds each to its position. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void populate() {
        Adapter rawAdapter = adapter;
        int count = rawAdapter.getItemCount();
        while (holders.size() > count) {
            ViewHolder dropped = holders.remove(holders.size() - 1);
            removeView(dropped.itemView);
        }
        for (int position = 0; position < count; position++) {
            ViewHolder holder;
            if (position < holders.size()) {
                holder = holders.get(position);
            } else {
                // View type is always 0; this Adapter lacks getItemViewType, which the support one
                // has.
                holder = rawAdapter.onCreateViewHolder(this, 0);
                holders.add(holder);
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                LayoutParams params = lp instanceof LayoutParams ? (LayoutParams) lp
                        : lp != null ? new LayoutParams(lp) : (LayoutParams) generateDefaultLayoutParams();
                params.holder = holder;
                addView(holder.itemView, params);
            }
            holder.position = position;
            rawAdapter.onBindViewHolder(holder, position);
        }
    }

    @Override
    public LinearLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LinearLayout.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LinearLayout.LayoutParams generateLayoutParams(ViewGroup.LayoutParams lp) {
        return new LayoutParams(lp);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    /** Item layout params; they know the holder of their item view. */
    public static class LayoutParams extends LinearLayout.LayoutParams {
        ViewHolder holder;

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /** The adapter position of the item this view shows, or NO_POSITION. */
        public int getViewAdapterPosition() {
            return holder != null ? holder.position : NO_POSITION;
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        /** Rebinds the attached list to the adapter's current items. */
        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.populate();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }
    }

    public abstract static class LayoutManager {
        RecyclerView recyclerView;

        /** The attached child view at this index, or null. */
        public View getChildAt(int index) {
            return recyclerView != null ? recyclerView.getChildAt(index) : null;
        }

        /** The attached view of the item at this adapter position, or null. */
        public View findViewByPosition(int position) {
            return getChildAt(position);
        }
    }
}
