// Stand-in for the Android support library: a grid layout of spanCount columns for its
// RecyclerView.
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends LinearLayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        this.setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        if (spanCount < 1) {
            throw new IllegalArgumentException("Span count should be at least 1: " + spanCount);
        }
        this.spanCount = spanCount;
        if (this.recyclerView != null) {
            this.recyclerView.requestLayout();
        }
    }

    @Override
    int columns() {
        return this.spanCount;
    }
}
