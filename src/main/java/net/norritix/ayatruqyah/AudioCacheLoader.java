package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;

/**
 * Reads the map saved under extra.FILENAME in the app's files dir, registers it with
 * AudioCacheService.putCache and answers LOADED; or FILE_NOT_FOUND, CANCELLED (stopped before
 * done) or ERROR. Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    /**
     * Set by onDestroy and read on the worker thread, hence volatile.
     */
    private volatile boolean stopped;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    public void onDestroy() {
        this.stopped = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String result;
        try {
            AudioCacheMap map = read(this, filename);
            if (map == null) {
                result = "FILE_NOT_FOUND";
            } else if (this.stopped) {
                result = "CANCELLED";
            } else {
                AudioCacheService.putCache(filename, map);
                result = "LOADED";
            }
        } catch (Exception e) {
            result = "ERROR";
        }
        Intent answer = new Intent("net.norritix.ayatruqyah.AudioCacheLoader.broadcast." + result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so FILENAME and MERGE_AND_DELETE come back to the sender.
        answer.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** The map saved under filename, null when there is no such file. */
    static AudioCacheMap read(Context context, String filename) throws Exception {
        File file = context.getFileStreamPath(filename);
        // A missing file gives null, not an exception, so callers can tell it apart from a damaged
        // one.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return (AudioCacheMap) in.readObject();
        } finally {
            in.close();
        }
    }
}
