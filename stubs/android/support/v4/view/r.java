// Stand-in for the Android support library: ViewCompat, under the code's obfuscated names.
package android.support.v4.view;

import android.view.View;

public final class r {

    private r() {
    }

    /** Invalidates the view on the next animation frame. */
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
