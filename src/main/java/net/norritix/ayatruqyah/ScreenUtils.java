package net.norritix.ayatruqyah;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Screen size and theme colour helpers.
 */
public final class ScreenUtils {

    private ScreenUtils() {
    }

    /** True when the screen layout size is LARGE or more. */
    public static boolean isLargeScreen(Context context) {
        // The mask keeps only the size bits, so LARGE and XLARGE both pass.
        int size = context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /** The screen width in pixels. */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /** The resource a theme attribute refers to, 0 when the theme does not set it. */
    public static int getAttributeResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // true follows references through to the final resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The colorPrimary of the given theme style, black when it sets none. */
    public static int getPrimaryColor(Context context, int themeId) {
        TypedArray a = context.obtainStyledAttributes(themeId, new int[] { android.R.attr.colorPrimary });
        try {
            return a.getColor(0, Color.BLACK);
        } finally {
            // TypedArrays are pooled. This one is returned even if getColor throws.
            a.recycle();
        }
    }

    /** A colour that reads well on the given one: near-black on light colours, else near-white. */
    public static int getContrastColor(int color) {
        // Perceived brightness, 0 to 255. For example, yellow (255, 255, 0) gives 226, so it gets
        // dark text; mid-grey 128 gives light text.
        double luminance = 0.299 * Color.red(color) + 0.587 * Color.green(color) + 0.114 * Color.blue(color);
        // Both colours carry alpha 0xDF, about 87% opaque.
        return luminance > 160 ? 0xDF000000 : 0xDFFFFFFF;
    }
}
