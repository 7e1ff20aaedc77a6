package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

/**
 * Writes the map AudioCacheService.getCache(extra.FILENAME) to that file in the app's files dir,
 * as a foreground service, and answers SAVED, CANCELLED (stopped before done) or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    /**
     * Also the key of the map in AudioCacheService and the file's name in the files dir.
     */
    static final String EXTRA_FILENAME = "net.norritix.ayatruqyah.extra.FILENAME";

    private volatile boolean stopped;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** Started with startForegroundService, so it goes into the foreground at once. */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must follow startForegroundService soon or the system stops the app, so it is done here
        // before the work is queued.
        startForeground(R.id.audio_cache_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.getCache(filename);
        // Stays ERROR when no map is registered under filename or when the write fails.
        String result = "ERROR";
        try {
            // A stop before the write skips it; the file keeps its old contents.
            if (map != null && this.stopped) {
                result = "CANCELLED";
            } else if (map != null) {
                write(this, filename, map);
                result = "SAVED";
            }
        } catch (IOException e) {
            // answered as ERROR
        }
        Intent answer = new Intent("net.norritix.ayatruqyah.AudioCacheSaver.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Only the file name comes back here, whereas the loader and the updater echo every extra.
        answer.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The workers' foreground notification, on AudioCacheService's channel. */
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.saving_download_list))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build();
    }

    /**
     * Writes map (locked) to a side file first, so a failed write leaves the old file whole. One
     * write at a time, as the saver and the updater may write the same file.
     */
    static synchronized void write(Context context, String filename, AudioCacheMap map) throws IOException {
        File file = context.getFileStreamPath(filename);
        // The file's name plus ".tmp", e.g. audio_cache.dat.tmp beside audio_cache.dat.
        File temp = new File(file.getPath() + ".tmp");
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(temp));
        try {
            // The map is locked only while it is serialized, so its users wait at most for one
            // write.
            synchronized (map) {
                out.writeObject(map);
            }
        } finally {
            out.close();
        }
        // A failed rename becomes an IOException, so callers answer ERROR.
        if (!temp.renameTo(file)) {
            throw new IOException("cannot write " + file);
        }
    }
}
