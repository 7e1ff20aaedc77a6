// Plain stand-in for the ad service, which is not rebuilt here: this build shows no ads.
package net.norritix.ayatruqyah;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    /** Nothing to release when a screen stops, as no ad is shown. */
    public static void onActivityStop(Activity activity) {
    }

    /** No banner: the ad area is left empty and gone. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    /** No banner to reload. */
    public static void refresh() {
    }

    /** No interstitial: the action runs at once. */
    public static void showInterstitial(Activity activity, StartActivityAction action) {
        action.run();
    }
}
