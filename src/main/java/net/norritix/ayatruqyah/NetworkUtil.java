package net.norritix.ayatruqyah;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the network and the storage allow downloads to the cache.
 */
public class NetworkUtil {

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) PodcastApplication.getContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    public static boolean isOnline() {
        NetworkInfo info = connectivity().getActiveNetworkInfo();
        // No active network gives null, read as offline; a network that is still connecting counts
        // as offline too.
        return info != null && info.isConnected();
    }

    /** Cached files are kept on external storage, so they are usable only while it is there. */
    public static boolean canCache() {
        return isStorageAvailable();
    }

    /** Downloads start by themselves only on an unmetered network (Wi-Fi). */
    public static boolean canAutoDownload() {
        // The system decides what is metered, e.g. mobile data; only the active network is
        // checked.
        return isOnline() && !connectivity().isActiveNetworkMetered();
    }

    public static boolean isStorageAvailable() {
        // Storage mounted read-only (MEDIA_MOUNTED_READ_ONLY) does not count.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
