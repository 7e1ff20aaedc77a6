/*
 * Each intent is handled on the IntentService worker thread. The item, the asset folder and the
 * sound type are read from the extras. setSound copies the track's bytes into the public folder
 * for that type, registers the copy with the media store, and makes the new media store entry the
 * default for the type. Any exception on that path, including a missing item, which fails on
 * item.uri, is caught and turns the reply into ERROR instead of RINGTONE_SET.
 */
package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the shared ringtones, notifications or alarms folder and makes it the
 * default sound of that type (RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM).
 * Broadcasts RINGTONE_SET, or ERROR.
 */
public class SetRingtoneService extends IntentService {

    private static final String PREFIX = "net.norritix.ayatruqyah.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // Without the extra the type is a ringtone. Any value other than alarm or notification
        // also lands in the ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            this.setSound(item, folder, type);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (Exception e) {
            result = new Intent(PREFIX + "ERROR");
        }
        // Every category on an intent must appear in a receiver's filter, so listeners have to
        // declare CATEGORY_DEFAULT to get either reply.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private void setSound(AudioItem item, String folder, int type) throws Exception {
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("No file name in " + item.uri);
        }
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
        // The result of mkdirs is ignored; a folder that cannot be made surfaces as a failure of
        // the FileOutputStream below.
        target.getParentFile().mkdirs();
        // Both streams are closed when this block ends, so the file is complete before the media
        // store is told about it.
        try (InputStream in = this.open(item, folder); OutputStream out = new FileOutputStream(target)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
        }
        // A URI with no extension yields no MIME type here, and the fallback below applies.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                MimeTypeMap.getFileExtensionFromUrl(item.uri));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title != null && !item.title.isEmpty() ? item.title : name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        // Only the flag matching the chosen type is true. A type outside the three sets none of
        // them.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        // The table is chosen from the copy's path, so the delete and the insert below act on the
        // same volume.
        Uri table = MediaStore.Audio.Media.getContentUriForPath(target.getAbsolutePath());
        ContentResolver resolver = this.getContentResolver();
        // An earlier copy of the same file is replaced.
        resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] { target.getAbsolutePath() });
        Uri sound = resolver.insert(table, values);
        // A refused insert is thrown so the caller reports ERROR instead of leaving the old
        // default in place without a word.
        if (sound == null) {
            throw new IllegalStateException("Media store refused " + target);
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
    }

    /** The track's data: an asset (under the playlist folder), a local file or a remote file. */
    private InputStream open(AudioItem item, String folder) throws Exception {
        // An asset is looked up under the playlist folder when one is given, e.g. folder "audio"
        // and uri "x.mp3" open "audio/x.mp3".
        if (item.isAsset()) {
            return this.getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri);
        } else if (item.uri.startsWith("/")) {
            return new FileInputStream(item.uri);
        }
        // Anything that is neither an asset nor an absolute path is opened as a URL. A malformed
        // one throws and ends as ERROR.
        return new URL(item.uri).openStream();
    }
}
