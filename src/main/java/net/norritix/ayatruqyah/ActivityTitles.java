package net.norritix.ayatruqyah;

import android.content.Context;

/**
 * The app's top-level screens: array activity_000_classes names their classes, and
 * activity_000_titles, beside it, their titles.
 */
public class ActivityTitles {

    /** The index of the context's class in activity_000_classes, or -1. */
    public static int getActivityIndex(Context context) {
        // Matched by simple name, so two screens with the same simple name in different packages
        // share one index.
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        String name = context.getClass().getSimpleName();
        for (int i = 0; i < classes.length; i++) {
            if (classes[i].equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /** The title of the screen at index, or the app's name for an index that names none. */
    public static String getTitle(Context context, int index) {
        String[] titles = context.getResources().getStringArray(R.array.activity_000_titles);
        // A negative index, as getActivityIndex returns for an unlisted screen, gives the app's
        // name.
        return index >= 0 && index < titles.length ? titles[index] : context.getString(R.string.app_name);
    }
}
