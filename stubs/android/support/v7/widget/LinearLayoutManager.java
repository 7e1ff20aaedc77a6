// Stand-in for the Android support library: a vertical list layout for its RecyclerView.
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /** Scrolls the item, clamped to the list, to the top now or at the next layout. */
    public void scrollToPosition(int position) {
        RecyclerView view = this.recyclerView;
        if (view != null) {
            view.pendingPosition = Math.max(0, position);
            if (view.isLaidOut()) {
                view.scrollToPending();
            }
        }
    }

    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = this.recyclerView;
        if (view != null && view.isLaidOut()) {
            int top = view.getScrollY();
            for (int i = 0; i < view.getChildCount(); i++) {
                View child = view.getChildAt(i);
                if (child.getTop() >= top && child.getBottom() <= top + view.getHeight()) {
                    return i;
                }
            }
        }
        return RecyclerView.NO_POSITION;
    }
}
