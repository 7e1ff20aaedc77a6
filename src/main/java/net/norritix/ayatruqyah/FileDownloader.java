/*
 * An IntentService that downloads one URL to a file per start intent and sends its status as local
 * broadcasts. onStartCommand runs on the main thread as each intent arrives: it records the URI in
 * queued, or marks a queued URI as cancelled. IntentService then passes the intents one at a time
 * to onHandleIntent on its worker thread, which calls download and afterwards clears the URI from
 * both sets. download checks the cancelled set before it connects and between buffer reads, so a
 * CANCEL stops a queued or running download.
 */
package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads extra.FROM_URI to extra.TO_PATH with HTTP GET, one request after another, and reports
 * DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or ERROR, each echoing the request's extras.
 */
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "net.norritix.ayatruqyah.FileDownloader.action.CANCEL";
    private static final String BROADCAST = "net.norritix.ayatruqyah.FileDownloader.broadcast.";
    private static final String EXTRA = "net.norritix.ayatruqyah.extra.";

    /** Uris queued or downloading, and those of them a CANCEL has reached. */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    /**
     * A URI is added here only while it is in queued, so a CANCEL for a URI that is neither queued
     * nor downloading is dropped and cannot stop a later request for it.
     */
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is taken here, at once, as onHandleIntent would see it only after the downloads
     * queued before it. It still goes to super, and onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                // This runs before super queues the intent, so the URI is already in queued when a
                // CANCEL for it comes in before onHandleIntent reaches it.
                this.queued.add(fromUri);
            } else if (this.queued.contains(fromUri)) {
                this.cancelled.add(fromUri);
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null && !ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
            try {
                download(intent, fromUri, new File(intent.getStringExtra(EXTRA + "TO_PATH")));
            } finally {
                // new File throws when TO_PATH is missing, and this finally still clears both
                // sets, so a later request for the same URI starts fresh.
                this.queued.remove(fromUri);
                this.cancelled.remove(fromUri);
            }
        }
    }

    private void download(Intent request, String fromUri, File file) {
        // Cancelled while still queued: CANCELLED is sent without DOWNLOADING, and no connection
        // is opened.
        if (this.cancelled.contains(fromUri)) {
            send(answer(request, "CANCELLED"));
            return;
        }
        send(answer(request, "DOWNLOADING"));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            String type = connection.getContentType();
            // Only the media type is kept, lowercased, e.g. "Audio/MPEG; charset=x" becomes
            // "audio/mpeg", so it can match the entries of UNACCEPTABLE_MIME_TYPES exactly.
            type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
            ArrayList<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            // Any 2xx code passes, e.g. 204 / 100 = 2. A 404 gives 4 and becomes an ERROR.
            if (code / 100 != 2) {
                sendError(request, getString(R.string.download_http_error, code,
                        connection.getResponseMessage()));
            } else if (refused != null && refused.contains(type)) {
                sendError(request, getString(R.string.download_unacceptable_type, type));
            } else {
                // getContentLength gives -1 when the length is unknown, and that -1 is sent as
                // TOTAL_BYTES.
                long total = connection.getContentLength();
                long bytes = 0;
                long reported = 0;
                byte[] buffer = new byte[8192];
                InputStream in = connection.getInputStream();
                OutputStream out = new FileOutputStream(file);
                try {
                    int count;
                    // The read happens before the cancel check, so a chunk read after a CANCEL is
                    // not written.
                    while ((count = in.read(buffer)) != -1 && !this.cancelled.contains(fromUri)) {
                        out.write(buffer, 0, count);
                        bytes += count;
                        // PROGRESS goes out about every 64 KiB. With full 8192-byte reads that is
                        // every eighth read, at 65536, 131072 and so on.
                        if (bytes - reported >= 65536) {
                            sendProgress(request, bytes, total);
                            reported = bytes;
                        }
                    }
                } finally {
                    out.close();
                    in.close();
                }
                // The streams are already closed here, so a cancelled partial file can be deleted.
                if (this.cancelled.contains(fromUri)) {
                    file.delete();
                    send(answer(request, "CANCELLED"));
                } else {
                    // The last report carries the final count, which may be under 64 KiB past the
                    // previous PROGRESS.
                    sendProgress(request, bytes, total);
                    send(answer(request, "DOWNLOADED"));
                }
            }
        } catch (Exception e) {
            // A partial file is deleted on any failure, such as a bad URL, a connect error or a
            // write error. The message is the exception's toString.
            file.delete();
            sendError(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent answer(Intent request, String what) {
        Intent intent = new Intent(BROADCAST + what);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Every request extra is copied, so receivers can tell which download a broadcast belongs
        // to by its FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void sendProgress(Intent request, long bytes, long total) {
        send(answer(request, "PROGRESS").putExtra(EXTRA + "PROGRESS_BYTES", bytes)
                .putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void sendError(Intent request, String message) {
        send(answer(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
