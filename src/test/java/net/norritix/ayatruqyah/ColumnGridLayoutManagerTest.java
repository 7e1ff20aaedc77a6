package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** A 1800 px wide RecyclerView with a base of 2 columns; returns its manager once laid out. */
    private ColumnGridLayoutManager layOut() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView recycler = new RecyclerView(activity, null);
        // The base is 2 columns, the count kept until a width is known.
        ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);
        recycler.setLayoutManager(manager);
        activity.setContentView(recycler, new ViewGroup.LayoutParams(1800, 100));
        // Attached before layout: width 0 keeps the base until layout is done.
        assertEquals(2, manager.spanCount);
        // Runs the pending layout, which sets the width and may change the column count.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1800, recycler.getWidth());
        return manager;
    }

    @Test
    @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
    public void largeScreenPicksColumnsNearestTheBaseColumnWidth() {
        // 1200 px / 2 = 600: 1800 px in 3 columns matches exactly, also when attached again.
        ColumnGridLayoutManager manager = this.layOut();
        assertEquals(3, manager.spanCount);
        // Removed and added again, the count must stay 3 and not fall back to the base.
        RecyclerView recycler = manager.recyclerRef.get();
        ViewGroup parent = (ViewGroup) recycler.getParent();
        parent.removeView(recycler);
        parent.addView(recycler);
        assertEquals(3, manager.spanCount);
    }

    @Test
    public void smallScreenKeepsTheBase() {
        // Without the large qualifier, 2 columns are kept even at 1800 px.
        assertEquals(2, this.layOut().spanCount);
    }
}
