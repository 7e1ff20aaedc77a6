// Stand-in for the Android support library: a RecyclerView that lays out one child per adapter
// item, in rows of as many columns as its layout manager has (one unless it is a grid).
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {

    public static final int NO_POSITION = -1;

    private Adapter adapter;
    private LayoutManager layoutManager;
    private final Recycler recycler = new Recycler();
    private final List<ViewHolder> holders = new ArrayList<>();
    /** Item to scroll to at the next layout. */
    int pendingPosition = NO_POSITION;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Only a hint to the real RecyclerView; this one re-measures anyway. */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layout) {
        if (this.layoutManager != null) {
            if (this.isAttachedToWindow()) {
                this.layoutManager.onDetachedFromWindow(this, this.recycler);
            }
            this.layoutManager.recyclerView = null;
        }
        this.layoutManager = layout;
        if (layout != null) {
            layout.recyclerView = this;
            if (this.isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
        this.requestLayout();
    }

    public LayoutManager getLayoutManager() {
        return this.layoutManager;
    }

    public void setAdapter(Adapter adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.removeAllViews();
        this.holders.clear();
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        this.bindItems();
    }

    public Adapter getAdapter() {
        return this.adapter;
    }

    /** Binds every item, creating a holder per new item and dropping those past the end. */
    @SuppressWarnings("unchecked")
    void bindItems() {
        int count = this.adapter == null ? 0 : this.adapter.getItemCount();
        while (this.holders.size() > count) {
            this.removeView(this.holders.remove(this.holders.size() - 1).itemView);
        }
        // Unlike the library, which creates and binds only the items that fit on screen, this
        // binds every item on each call.
        for (int i = 0; i < count; i++) {
            if (i == this.holders.size()) {
                // The view type is always 0 here; the library passes the adapter's getItemViewType
                // for the position, which this Adapter lacks.
                ViewHolder holder = this.adapter.onCreateViewHolder(this, 0);
                this.holders.add(holder);
                this.addView(holder.itemView);
            }
            this.adapter.onBindViewHolder(this.holders.get(i), i);
        }
        this.requestLayout();
    }

    private int columns() {
        return this.layoutManager == null ? 1 : this.layoutManager.columns();
    }

    /**
     * Measures every child itself in equal-width columns; the library hands measuring to its
     * layout manager.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int width = getDefaultSize(this.getSuggestedMinimumWidth(), widthSpec);
        int columns = this.columns();
        int columnWidth = Math.max(0,
                (width - this.getPaddingLeft() - this.getPaddingRight()) / columns);
        int height = this.getPaddingTop() + this.getPaddingBottom();
        int rowHeight = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            int childHeight = child.getLayoutParams().height;
            child.measure(MeasureSpec.makeMeasureSpec(columnWidth, MeasureSpec.EXACTLY),
                    childHeight >= 0 ? MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY)
                            : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1 || i == this.getChildCount() - 1) {
                height += rowHeight;
                rowHeight = 0;
            }
        }
        this.setMeasuredDimension(width, resolveSize(height, heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int columns = this.columns();
        int top = this.getPaddingTop();
        int rowHeight = 0;
        for (int i = 0; i < this.getChildCount(); i++) {
            View child = this.getChildAt(i);
            int left = this.getPaddingLeft() + (i % columns) * child.getMeasuredWidth();
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (i % columns == columns - 1) {
                top += rowHeight;
                rowHeight = 0;
            }
        }
        this.scrollToPending();
    }

    /** Scrolls the pending item to the top, and keeps the scroll within the content. */
    void scrollToPending() {
        int count = this.getChildCount();
        int y = 0;
        if (count > 0) {
            int max = this.getChildAt(count - 1).getBottom() + this.getPaddingBottom()
                    - this.getHeight();
            y = this.pendingPosition == NO_POSITION ? this.getScrollY()
                    : this.getChildAt(Math.min(this.pendingPosition, count - 1)).getTop()
                            - this.getPaddingTop();
            y = Math.max(0, Math.min(y, max));
        }
        // This moves the view's own scroll offset; the library's RecyclerView ignores scrollTo
        // apart from a log warning and scrolls by moving its children.
        this.scrollTo(0, y);
        this.pendingPosition = NO_POSITION;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.layoutManager != null) {
            this.layoutManager.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.layoutManager != null) {
            this.layoutManager.onDetachedFromWindow(this, this.recycler);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public final void notifyDataSetChanged() {
            if (this.recyclerView != null) {
                // Rebinds all items right away, where the library only marks the data changed and
                // rebinds on its next layout pass.
                this.recyclerView.bindItems();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }
    }

    /** The real one keeps views for reuse; this RecyclerView keeps one view per item instead. */
    public final class Recycler {
    }

    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        /** Columns per row. */
        int columns() {
            return 1;
        }

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }
}
