package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Records a download that finished for a cache file other than the current one (extras
 * AUDIO_CACHE_FILENAME, KEY, PATH) in that file, as a foreground service. Answers SAVED, CANCELLED
 * (stopped before done) or ERROR, echoing the request (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 */
public class AudioCacheUpdater extends IntentService {
    private static final String EXTRA = "net.norritix.ayatruqyah.extra.";

    private volatile boolean stopped;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    /** Works on the registered map of that file when there is one, else on the saved one. */
    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String result = "ERROR";
        try {
            // The registered map comes first, so the copy in memory and the file do not diverge.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                // Then the file on disk; a damaged file throws and answers ERROR.
                map = AudioCacheLoader.read(this, filename);
            }
            if (map == null) {
                // With neither, a new map of the default capacity starts the file.
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
            }
            if (this.stopped) {
                result = "CANCELLED";
            } else {
                // Only the file's name is kept, and the map joins it to getCacheDirectory on read,
                // so PATH must lie in that directory.
                map.setFilePath(key, new File(intent.getStringExtra(EXTRA + "PATH")).getName());
                // Pinned together with a file name is what makes isCached true.
                map.setPinned(key, true);
                map.setItemState(key, CacheItem.CacheStatus.DOWNLOADED);
                // Writes the whole map; write is synchronized, so it never overlaps the saver's
                // writes.
                AudioCacheSaver.write(this, filename, map);
                result = "SAVED";
            }
        } catch (Exception e) {
            // answered as ERROR
        }
        Intent answer = new Intent("net.norritix.ayatruqyah.AudioCacheUpdater.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra comes back, so the receiver gets KEY, PATH and the AUTOPLAY values with the
        // answer.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
