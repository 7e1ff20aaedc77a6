/*
 * Widens a grid's column count on large screens so that each column stays close to the width one
 * base-count column would have across the full screen. The count is recomputed when the view
 * attaches to a window. If the RecyclerView has not been measured yet, a one-shot global-layout
 * listener redoes the computation after layout. The view is held only weakly, and the reference is
 * cleared on detach.
 */
package net.norritix.ayatruqyah;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} which auto fits the width and minimum spanCount
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * A weak reference, so this manager does not by itself keep the view reachable; it holds null
     * while detached.
     */
    protected WeakReference<RecyclerView> recyclerRef;
    /**
     * Mirrors the last value passed to setSpanCount.
     */
    protected int spanCount;
    /** The constructor's count, from which every recompute starts. */
    protected final int baseSpanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        recyclerRef = new WeakReference<RecyclerView>(null);
        baseSpanCount = spanCount;
    }

    /**
     * Tries counts from the base up to base+8 and stops once the gap starts growing. Example: base
     * 2, screen 1200 gives a target of 600; with a view 1800 wide, 2 columns gives a gap of 300, 3
     * gives 0 and 4 gives 150, so the loop breaks and returns 3.
     */
    protected final int computeSpanCount(int baseSpanCount) {
        final RecyclerView recyclerView = recyclerRef.get();
        if (recyclerView == null) {
            return baseSpanCount;
        }
        else if (recyclerView.getWidth() == 0) {
            // delay column change until fully laid out
            ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
            // A width of 0 means the view has not been laid out yet, so the base count is used
            // until the listener recomputes.
            viewTreeObserver.addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return baseSpanCount;
        }
        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context)) {
            int result = baseSpanCount;
            int lastDiff = Integer.MAX_VALUE;
            // target column width derived from the screen width and the base span count
            final int targetColumnWidth = ScreenUtils.getScreenWidth(context) / baseSpanCount;
            for (int c = 0; c < 9; c++) {
                int candidateSpanCount = baseSpanCount + c;
                int candidateDiff = Math.abs(recyclerView.getWidth() / candidateSpanCount - targetColumnWidth);
                if (candidateDiff < lastDiff) {
                    lastDiff = candidateDiff;
                    result = candidateSpanCount;
                }
                else if (candidateDiff > lastDiff) {
                    break;
                }
            }
            return result;
        }
        else {
            return baseSpanCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerRef = new WeakReference<>(view);
        // Starts from baseSpanCount rather than the current count, so repeated recomputes do not
        // build on each other.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // With the reference cleared, computeSpanCount falls back to the base count.
        recyclerRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    /**
     * Listener to detect when a view has been laid out so we can get it's measurements
     */
    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;
        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove us from the ViewTreeObserver
            RecyclerView view = recyclerView;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }else{
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            // recompute spanCount
            int spanCount = computeSpanCount(baseSpanCount);
            // Applies the count to whatever GridLayoutManager the view holds at the moment of
            // layout.
            GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(spanCount);
        }
    }
}
