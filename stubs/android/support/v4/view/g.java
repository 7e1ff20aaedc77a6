// Stand-in for the Android support library: a menu item's action view, under the code's
// obfuscated names.
package android.support.v4.view;

import android.view.MenuItem;

public final class g {

    private g() {
    }

    /** Shows an indeterminate progress spinner as the item's action view. */
    public static void b(MenuItem item) {
        item.setActionView(net.norritix.ayatruqyah.R.layout.menu_item_progress);
    }

    /** Removes the item's action view. */
    public static void a(MenuItem item) {
        item.setActionView(null);
    }
}
