/*
 * Keeps an in-memory audio cache map for the chosen cache file and drives helper services that
 * download, save, load and update it. Callers bind through ServiceBinder or send action intents.
 * Those requests start FileDownloader, AudioCacheSaver, AudioCacheLoader or AudioCacheUpdater with
 * explicit intents. The helpers report back through local broadcasts, which the four inner
 * receivers turn into state changes and re-broadcast as AudioCache.broadcast.* events. Maps are
 * shared by filename through a static registry. The map's status listener feeds a change timestamp
 * that decides when a save is needed. A counter of foreground slots keeps the download
 * notification up until the last pending download ends.
 */
package net.norritix.ayatruqyah;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a bound service, through the AudioCacheApi methods, and as a started service,
 * through action intents in onStartCommand; both routes act on the same currentCache.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Package-visible and obtained in onCreate; every broadcast this service sends or receives
     * goes through it, so nothing here uses system-wide broadcasts.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Empty until setCurrent picks a file; setCurrent reads an empty value as "no file yet" and
     * merges the existing entries into the new file's map.
     */
    private String currentFilename = "";
    /**
     * Created in the constructor, so it is non-null from construction until onDestroy sets it to
     * null; the null checks in the delegating methods cover the time after that.
     */
    private AudioCacheMap currentCache;
    /**
     * Holds source URIs whose download results should release a foreground slot; it is null rather
     * than empty when nothing is pending.
     */
    private Set<String> pendingDownloads;
    /**
     * Set on every item status change and on each handled load; isChangedSinceSave compares it
     * with lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the file in savingFilename, so a cancelled or
     * failed save leaves the cache marked as changed.
     */
    private long lastSaveTime;
    /**
     * Name of the load in progress; loadCache refuses to start a second load of the same name
     * while it is set.
     */
    private String loadingFilename;
    /**
     * When non-empty, the saver receiver starts a load of this file once the running save ends,
     * whether it succeeded, was cancelled or failed.
     */
    private String pendingFilename = "";
    /**
     * Name of the save in progress; startSaver skips a request for the same name until the saver's
     * result clears it.
     */
    private String savingFilename;
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Counts foreground slots taken by showForegroundNotification; finishDownload gives one back
     * and drops the notification at zero.
     */
    private int activeDownloads;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * When set, receives each item status change after the STATUS_CHANGE broadcast has gone out.
     */
    private AudioCacheApi.StatusListener statusListener;
    /**
     * Static, so every instance of the service sees the same maps keyed by cache filename;
     * putCache creates it lazily as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> audioCaches;

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this instance, so bound clients call the public
        // methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // On Android O and later, notifications built with the "audio_cache" channel id need this
        // channel before they can be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            // The download notification is hidden on the lock screen and shows no badge, light or
            // vibration, on top of the low importance set above.
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The constructor has already made a map, so this only matters if the field was cleared;
        // the next check also swaps out the shared EMPTY_MAP instance so this service writes to a
        // map of its own.
        if (currentCache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        if (currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }

        // Attaching the listener here lets item status changes update lastChangeTime and be
        // re-broadcast from the first use on.
        currentCache.cacheStatusListener = cacheStatusListener;

        // Each receiver is registered once per instance and is matched only by the helper
        // service's action names plus the default category.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.norritix.ayatruqyah.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.PROGRESS");
            filter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.CANCELLED");
            filter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(
                        downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.norritix.ayatruqyah.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(
                        saverReceiver, filter);
                // Starting with an empty saving name means the first save of any file is not
                // blocked by the duplicate check in startSaver.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.norritix.ayatruqyah.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(
                        loaderReceiver, filter);
                // Likewise clears the in-progress load so the first loadCache call is not blocked.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "net.norritix.ayatruqyah.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("net.norritix.ayatruqyah.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(
                        updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind, not onBind, when clients bind again
        // after all have unbound.
        return true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Dispatches on the action string; START does nothing beyond making sure the service is
        // running, and SET_ITEM has no handler.
        String action = intent.getAction();
        if (action.equals("net.norritix.ayatruqyah.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("net.norritix.ayatruqyah.AudioCache.action.SAVE_CACHE")) {
            // When the intent names no file, the save falls back to the current cache file; if
            // neither is set, startSaver ignores the empty name.
            String filename = intent.getStringExtra(
                    "net.norritix.ayatruqyah.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // requestSave sets ONLY_IF_CHANGED, which skips the save unless some status change
            // came after the last successful save.
            boolean onlyIfChanged = intent.getBooleanExtra(
                    "net.norritix.ayatruqyah.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChangedSinceSave()) {
                saveFile(filename);
            }
        } else if (action.equals("net.norritix.ayatruqyah.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra(
                    "net.norritix.ayatruqyah.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // loadCache ignores an empty name and a name that is already being loaded.
            loadCache(filename);
        } else if (action.equals("net.norritix.ayatruqyah.AudioCache.action.SET_ITEM")) {
        } else if (action.equals("net.norritix.ayatruqyah.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra(
                    "net.norritix.ayatruqyah.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra(
                    "net.norritix.ayatruqyah.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra(
                    "net.norritix.ayatruqyah.extra.AUTOPLAY", false);
            // The pending intent is passed on to the downloader and is fired by the DOWNLOADED or
            // updater SAVED handler when autoplay is set.
            PendingIntent autoplayIntent =
                    intent.getParcelableExtra(
                            "net.norritix.ayatruqyah.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("net.norritix.ayatruqyah.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra(
                    "net.norritix.ayatruqyah.extra.FROM_URI");
            // The result of the delete is not reported back to the starter except through the
            // DELETED or ERROR broadcasts.
            deleteCachedFile(fromUri);
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it unless
        // a new start intent arrives.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // The receivers come off before the final save, so this instance does not handle that
        // save's result; clearing savingFilename also keeps startSaver's duplicate check from
        // blocking it.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves only when something changed since the last confirmed save, and only if a current
        // filename is set.
        saveCurrent();
        if (currentCache != null) {
            // The map may still be held in the static registry after this service is gone, so its
            // callbacks into this instance are cut here.
            currentCache.cacheStatusListener = null;
            currentCache.deleteListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    /**
     * Saves the current map to the current file only when isChangedSinceSave reports a change.
     */
    private void saveCurrent() {
        if (isChangedSinceSave()) {
            startSaver(currentFilename, currentCache);
        }
    }

    /**
     * Saves the current map under the given name whether or not anything changed.
     */
    private void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * The map is not put in the intent; it is registered under the filename in the static
     * registry, and only the filename travels with the intent. A null map, an empty name or a save
     * of the same name already running makes this a no-op.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(
                    this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("net.norritix.ayatruqyah.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * On start, the name is recorded as loading; if it was the pending file, the pending mark is
     * cleared so the saver receiver does not load it a second time.
     */
    void loadCache(String filename) {
        if (filename != null && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(
                    this, AudioCacheLoader.class);
            intent.putExtra("net.norritix.ayatruqyah.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    /**
     * Callers must pass a non-null name; an empty name or the current name changes nothing.
     * Switching from "a" to "b" saves "a" and then switches without merging. Switching while no
     * name is set yet merges the existing entries into "b"'s map.
     */
    public void setCurrent(String audioFilename) {
        if (audioFilename.length() > 0) {
            if (currentCache != null) {
                if (audioFilename.equals(currentFilename)) {
                    return;
                } else {
                    if (currentFilename != null && currentFilename.length() > 0) {
                        registerCurrent();
                        setCurrentFile(audioFilename, false);
                    } else {
                        setCurrentFile(audioFilename, true);
                    }
                }
            } else { // currentCache == null
                setCurrentFile(audioFilename, false);
            }
        }
    }

    /**
     * Registering before saving keeps the outgoing map reachable by name after currentCache moves
     * on to another map.
     */
    private void registerCurrent() {
        putCache(currentFilename, currentCache);
        saveFile(currentFilename);
    }

    /**
     * Files already marked not found in preferences, and the current file, are skipped. Otherwise
     * the loader runs with MERGE_AND_DELETE, and its LOADED result is handled by mergeCachedFile
     * rather than by switching files.
     */
    public void mergeAndDelete(String filename) {
        if (filename.length() > 0) {
            boolean isNotFound = isNotFound(this, filename);
            if (!isNotFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("net.norritix.ayatruqyah.extra.FILENAME", filename);
                intent.putExtra("net.norritix.ayatruqyah.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Switches the live cache to filename. When no map is held in memory for it, a fresh map is
     * installed and registered, and an asynchronous load is started. The LOADED handler then
     * calls back here with merge true to adopt the loaded map. When a map exists, it is reattached
     * to this service's listeners. If merge is set, entries from the outgoing cache are folded
     * into it first.
     */
    private void setCurrentFile(String filename, boolean merge) {
        // A map found here is reused as it stands; only a missing map leads to a fresh one and a
        // disk load.
        AudioCacheMap savedAudioCache = getCache(filename);
        if (savedAudioCache == null) {
            // The outgoing map is kept so its entries can still be merged after currentCache is
            // replaced.
            AudioCacheMap outgoingCache = currentCache;
            currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
            if (merge && outgoingCache != null) {
                currentCache.mergeFrom(outgoingCache);
            }
            currentCache.cacheStatusListener = cacheStatusListener;
            // Registering before the load starts lets getCache find a map for this name while the
            // load is still running.
            putCache(filename, currentCache);
            loadCache(filename);
        } else {
            savedAudioCache.deleteListener = deleteListener;
            savedAudioCache.cacheStatusListener = cacheStatusListener;
            // The identity check stops a map from being merged into itself when the registry
            // already holds the live map under this name.
            if (merge && currentCache != null && savedAudioCache != currentCache) {
                savedAudioCache.mergeFrom(currentCache);
            }
            currentCache = savedAudioCache;
        }
        // Set last, after the map swap, so currentFilename and currentCache both refer to the new
        // file when this returns.
        currentFilename = filename;
    }

    /**
     * Strictly greater, and both times start at zero, so a new service reports no change until the
     * first status change or load.
     */
    private boolean isChangedSinceSave() {
        return (lastChangeTime > lastSaveTime);
    }

    /**
     * With a live instance, the save runs directly; otherwise a SAVE_CACHE start intent with
     * ONLY_IF_CHANGED is sent through the application context, and the service it reaches then
     * decides whether anything changed.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveCurrent();
        } else {
            Intent intent = new Intent("net.norritix.ayatruqyah.AudioCache.action.SAVE_CACHE",
                    null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("net.norritix.ayatruqyah.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }
    }

    /**
     * Does nothing when no map is held.
     */
    public void setProgress(String item, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(item, progress);
        }
    }

    /**
     * Returns -1 when no map is held, so callers can tell "no map" apart from a map's own answer.
     */
    @Override
    public int getProgress(String item) {
        if (currentCache != null) {
            return currentCache.getProgress(item);
        }
        return -1;
    }

    /**
     * Sent when download finds the file already on disk, in place of starting a download.
     */
    private void notifyAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
        intent.putExtra("net.norritix.ayatruqyah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike notifyErrorMessage, this carries no ERROR_MESSAGE extra.
     */
    void notifyError() {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Puts the source URI in the FILE extra, whereas the relayed downloader error in
     * FileDownloaderReceiver uses FROM_URI, so listeners must read both keys.
     */
    void notifyErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("net.norritix.ayatruqyah.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a save or load of this file was cancelled by its helper service.
     */
    void notifyCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
        intent.putExtra("net.norritix.ayatruqyah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent after a loaded file has been adopted or merged into the live cache.
     */
    void notifyLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    void notifyDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
        intent.putExtra("net.norritix.ayatruqyah.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing when no map is held.
     */
    public void updateItem(String fromUri, int progress,
                           CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.updateItem(fromUri, progress, status);
        }
    }

    public void setPinned(String key, boolean pinOn) {
        if (currentCache != null) {
            currentCache.setPinned(key, pinOn);
        }
    }

    public void setItemState(String fromUri, CacheItem.CacheStatus status) {
        if (currentCache != null) {
            currentCache.setItemState(fromUri, status);
        }
    }

    /**
     * Reports NONE when no map is held.
     */
    @Override
    public CacheItem.CacheStatus getItemState(String fromUri) {
        if (currentCache != null) {
            return currentCache.getItemState(fromUri);
        }
        return CacheItem.CacheStatus.NONE;
    }

    /**
     * Never overwrites and passes no autoplay intent, so an autoplay request here is carried in
     * the AUTOPLAY extra only.
     */
    public boolean download(String fromUri, boolean autoplay) {
        return download(fromUri, false, autoplay, null);
    }

    /**
     * Built once and reused; progress updates change this same builder, so later builds keep the
     * last content text and progress until they are set again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Returns true when a download is already pending, when the file is already on disk, or when a
     * new download was queued. It returns false with no map, an empty URI, or no network when the
     * file is not already on disk.
     */
    public boolean download(String fromUri, boolean overwrite, boolean autoplay,
                            PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // already downloading
            return true;
        }
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            // A cached entry counts only if its file still exists; otherwise the download goes
            // ahead as if the entry were missing.
            if (!overwrite && currentCache.isCached(fromUri)) {
                String path = currentCache.getFilePath(fromUri);
                File file = new File(path);
                if (file.exists()) {
                    currentCache.setItemState(fromUri, CacheItem.CacheStatus.READY);
                    notifyAlreadyInCache(fromUri, path);
                    return true;
                }
            }
            if (NetworkUtil.isOnline()) {
                // Only a queued download takes a foreground slot; its result releases it.
                showForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                // State moves to QUEUED here; the downloader's DOWNLOADING broadcast later moves
                // it on.
                currentCache.setItemState(fromUri, CacheItem.CacheStatus.QUEUED);
                // The result of mkdirs is not checked; a failure would show up as a downloader
                // error.
                new File(currentCache.getCacheDirectory()).mkdirs(); // ensure created
                // The temp path is stored in the map before the intent is built, because TO_PATH
                // is read back from the map.
                String tempFileName = currentCache.getTempFileName(fromUri);
                currentCache.setFilePath(fromUri, tempFileName);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
                intent.putExtra("net.norritix.ayatruqyah.extra.TO_PATH",
                        currentCache.getFilePath(fromUri));
                intent.putExtra("net.norritix.ayatruqyah.extra.ACCEPT_HEADER",
                        "audio/*");
                intent.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY", autoplay);
                // The receivers compare this name with currentFilename to tell whether a result
                // belongs to the cache that was live when the download started.
                intent.putExtra("net.norritix.ayatruqyah.extra.AUDIO_CACHE_FILENAME",
                        currentFilename);
                intent.putExtra("net.norritix.ayatruqyah.extra.TIMESTAMP",
                        System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY_INTENT",
                            autoplayIntent);
                }
                // The downloader is always told not to overwrite; the overwrite parameter only
                // decides whether the cached-file shortcut above is skipped.
                intent.putExtra("net.norritix.ayatruqyah.extra.OVERWRITE", false);
                // Rejects text/html responses, so a page served in place of audio is not stored as
                // a cached file.
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra(
                        "net.norritix.ayatruqyah.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);
                startService(intent);
                // Added after startService; the DOWNLOADING broadcast adds it again, which the set
                // ignores.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Each queued download takes one slot; repeated startForeground calls with the same id replace
     * the one notification instead of adding more.
     */
    private void showForegroundNotification(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Only QUEUED or DOWNLOADING items are cancelled; the downloader's CANCELLED broadcast then
     * sets the state and releases the foreground slot.
     */
    public void cancelDownload(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentCache.getItemState(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED
                    || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent(
                        "net.norritix.ayatruqyah.FileDownloader.action.CANCEL",
                        null,
                        getApplicationContext(),
                        FileDownloader.class);
                intent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
                intent.putExtra("net.norritix.ayatruqyah.extra.TIMESTAMP",
                        System.currentTimeMillis());
                intent.putExtra(
                        "net.norritix.ayatruqyah.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * Needs a network connection and a cached entry, and returns true in that case even when the
     * path is empty. An existing file is deleted off the main thread and reported through DELETED
     * or ERROR. A missing file just has its entry unpinned and reset to READY, with no broadcast.
     */
    public boolean deleteCachedFile(String fromUri) {
        if (currentCache != null && fromUri != null && fromUri.length() > 0) {
            if (NetworkUtil.isOnline() && currentCache.isCached(fromUri)) {
                final String path = currentCache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onResult(boolean success) {
                                if (success) {
                                    // The item is unpinned and set back to READY after a
                                    // successful delete, and the DELETED broadcast follows.
                                    currentCache.setPinned(fromUri, false);
                                    currentCache.setItemState(fromUri, CacheItem.CacheStatus.READY);
                                    notifyDeleted(fromUri, path);
                                } else {
                                    notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        }).execute(path);
                    } else {
                        currentCache.setPinned(fromUri, false);
                        currentCache.setItemState(fromUri, CacheItem.CacheStatus.READY);
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() when no map is held.
     */
    public CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        return CacheItem.empty();
    }

    /**
     * The delegating getters below return an empty string or false when no map is held.
     */
    public String getFilePath(String fromUri) {
        if (currentCache != null) {
            return currentCache.getFilePath(fromUri);
        }
        return "";
    }

    public boolean isCached(String fromUri) {
        return (currentCache != null && currentCache.isCached(fromUri));
    }

    public boolean hasItem(String fromUri) {
        return (currentCache != null && currentCache.hasItem(fromUri));
    }

    public String getCacheFileName(String fromUri) {
        if (currentCache != null) {
            return currentCache.getCacheFileName(fromUri);
        }
        return "";
    }

    public String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getCacheDirectory();
        }
        return "";
    }

    /**
     * The size passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Turns deletions made by a map into DELETED broadcasts on success and into ERROR broadcasts
     * carrying the failing path otherwise.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
        @Override
        public void onDeleted(String fromUri, String toPath, boolean success) {
            if (success) {
                notifyDeleted(fromUri, toPath);
            } else {
                notifyErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
            }
        }
    };

    /**
     * Each status change bumps lastChangeTime, which is what makes saveCurrent save. The status is
     * broadcast by enum name under STATUS and the URI under FILE.
     */
    private AudioCacheApi.StatusListener cacheStatusListener =
            new AudioCacheApi.StatusListener() {
                @Override
                public void onStatusChanged(String fromUri,
                                            CacheItem.CacheStatus status) {
                    lastChangeTime = System.currentTimeMillis();

                    Intent intent = new Intent();
                    intent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.STATUS_CHANGE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("net.norritix.ayatruqyah.extra.STATUS",
                            status.name());
                    intent.putExtra("net.norritix.ayatruqyah.extra.FILE",
                            fromUri);
                    broadcastManager.sendBroadcast(intent);

                    if (statusListener != null) {
                        statusListener.onStatusChanged(fromUri, status);
                    }
                }
            };

    /**
     * Field initializers run before the constructor body, so deleteListener is already set when
     * this map is built; cacheStatusListener is attached later in onCreate.
     */
    public AudioCacheService() {
        currentCache = new AudioCacheMap(defaultCacheSize(), deleteListener);
    }

    /**
     * Reads the "notfound_" + filename flag from private preferences; an empty or null name always
     * reads as found.
     */
    private static boolean isNotFound(Context context, String filename) {
        boolean isNotFound = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                isNotFound = sharedPreferences.getBoolean(
                        "notfound_" + filename, false);
            }
        }
        return isNotFound;
    }

    /**
     * Only acts when the file differs from the current one and a map for it is registered. For
     * current "a" and loaded "b", "b"'s map gets "a"'s entries, becomes current and is registered
     * as "a". The stored "b" file is then deleted, "b" is flagged not found and its registry entry
     * is removed. Returns true only in that case.
     */
    private static boolean mergeCachedFile(AudioCacheService service, String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(service.currentFilename)) {
            AudioCacheMap savedAudioCache = getCache(filename);
            if (savedAudioCache != null) {
                if (savedAudioCache != null) {
                    savedAudioCache.deleteListener = service.deleteListener;
                    savedAudioCache.cacheStatusListener = service.cacheStatusListener;
                    if (savedAudioCache != service.currentCache && service.currentCache != null) {
                        savedAudioCache.mergeFrom(service.currentCache);
                    }
                    service.currentCache = savedAudioCache;
                    putCache(service.currentFilename, service.currentCache);
                }
                // getFileStreamPath resolves the name inside the app's private files directory,
                // where the cache file is expected to be stored.
                File file = service.getFileStreamPath(filename);
                final String path = file.getAbsolutePath();
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean success) {
                            // the result is not used
                        }
                    }).execute(path);
                }
                // Flagging the file stops later mergeAndDelete calls for it at the isNotFound
                // check.
                markNotFound(service, filename);
                if (filename != null && filename.length() > 0 && audioCaches != null) {
                    audioCaches.remove(filename);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * apply() writes the flag asynchronously, but it can be read at once through the same
     * preferences object.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sharedPreferences = context.getSharedPreferences(
                    "AudioCacheService", Context.MODE_PRIVATE);
            if (sharedPreferences != null) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * A null map removes the entry; an empty or null filename changes nothing.
     */
    public static void putCache(String filename, AudioCacheMap audioCache) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches == null) {
                audioCaches = new ConcurrentHashMap<>();
            }
            if (audioCaches != null) {
                if (audioCache != null) {
                    audioCaches.put(filename, audioCache);
                } else {
                    audioCaches.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for an empty name, before any map was registered, or when no map is held for
     * this name.
     */
    public static AudioCacheMap getCache(String filename) {
        if (filename != null && filename.length() > 0) {
            if (audioCaches != null) {
                return audioCaches.get(filename);
            }
        }
        return null;
    }

    /**
     * Results are accepted either when they name the current cache file or when the live map
     * already has an entry for the URI, so downloads started under another cache file still update
     * matching entries.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra(
                    "net.norritix.ayatruqyah.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (audioCacheFilename != null) &&
                    audioCacheFilename.equals(currentFilename);
            // Adding the URI to the pending set here makes isPending true when the matching result
            // arrives.
            if ("net.norritix.ayatruqyah.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra(
                        "net.norritix.ayatruqyah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentCache.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra(
                            "net.norritix.ayatruqyah.extra.TO_PATH");
                    currentCache.setItemState(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    addPendingDownload(fromUri);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            "net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADING");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
                    broadcastIntent.putExtra("net.norritix.ayatruqyah.extra.TO_PATH", toPath);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            }
            // A finished download is pinned and marked DOWNLOADED. wasPending is read before
            // removePendingDownload because removal would make isPending false, and only a pending
            // download gives back its foreground slot.
            if ("net.norritix.ayatruqyah.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(
                        "net.norritix.ayatruqyah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra(
                                "net.norritix.ayatruqyah.extra.TO_PATH");
                        currentCache.setPinned(fromUri, true);
                        currentCache.setItemState(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "net.norritix.ayatruqyah.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra(
                                    "net.norritix.ayatruqyah.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }
                        boolean wasPending = isCurrentFile || isPending(fromUri);
                        removePendingDownload(AudioCacheService.this, fromUri);
                        notifyDownloaded(fromUri, toPath);
                        if (wasPending) {
                            finishDownload(AudioCacheService.this);
                        }
                    }
                    // For a result that names another cache file, the updater service records the
                    // download in that file, even when the live map was updated above.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("net.norritix.ayatruqyah.extra.TO_PATH");
                        startUpdaterService(AudioCacheService.this, audioCacheFilename,
                                fromUri, toPath, intent);
                    }
                }
                // Returns so that none of the later action checks run for a DOWNLOADED broadcast.
                return;
            }
            if ("net.norritix.ayatruqyah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentCache.hasItem(fromUri))) {
                    // Byte counts are cast to int for the notification; totals beyond
                    // Integer.MAX_VALUE would wrap.
                    long progress = intent.getLongExtra("net.norritix.ayatruqyah.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("net.norritix.ayatruqyah.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("net.norritix.ayatruqyah.extra.TO_PATH");
                    String notificationText = "";
                    if (toPath != null) {
                        // The notification shows only the last path part, for example "c.mp3" from
                        // "/a/b/c.mp3".
                        notificationText = getFileNameFromPath(toPath);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(notificationText)
                            .setProgress((int)total, (int)progress, false)
                            .build();
                    // Posting under the foreground notification's id updates that notification in
                    // place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            if ("net.norritix.ayatruqyah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentCache.hasItem(fromUri))) {
                    currentCache.setItemState(fromUri, CacheItem.CacheStatus.CANCELLED);
                    // Only a download that was current or pending gives back a foreground slot, so
                    // the counter is not decremented for downloads this service never counted.
                    if (isCurrentFile || isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
            if ("net.norritix.ayatruqyah.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 &&
                        (isCurrentFile || currentCache.hasItem(fromUri))) {
                    currentCache.setItemState(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE");
                    // The downloader's message is relayed with FROM_URI when present; otherwise
                    // the generic error without a message is sent.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", fromUri);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        notifyError();
                    }
                    if (isCurrentFile || isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * Runs only when the cache filename, URI and path are all non-empty; otherwise the download is
     * not recorded in the other cache file.
     */
    private static void startUpdaterService(AudioCacheService service, String audioCacheFilename,
                                            String fromUri, String toPath, Intent intent) {
        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() &&
                fromUri != null && !fromUri.isEmpty() &&
                toPath != null && !toPath.isEmpty()) {
            Intent updaterIntent = new Intent("net.norritix.ayatruqyah.AudioCacheUpdater.action.SET_DOWNLOADED",
                    null, service.getApplicationContext(), AudioCacheUpdater.class);
            if (intent != null) {
                // Copies all the downloader's extras, the autoplay flag and pending intent among
                // them, before the updater-specific keys are added.
                updaterIntent.putExtras(intent.getExtras());
            }
            updaterIntent.putExtra("net.norritix.ayatruqyah.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
            updaterIntent.putExtra("net.norritix.ayatruqyah.extra.KEY", fromUri);
            updaterIntent.putExtra("net.norritix.ayatruqyah.extra.PATH", toPath);
            ContextCompat.startForegroundService(service, updaterIntent);
        }
    }

    /**
     * Ignores results for any file other than the one in savingFilename. Only SAVED advances
     * lastSaveTime, so after a cancelled or failed save the cache still counts as changed and the
     * next saveCurrent tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.norritix.ayatruqyah.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("net.norritix.ayatruqyah.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("net.norritix.ayatruqyah.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // A load that was waiting for this save starts only now, so a file is not
                    // loaded while its previous contents are still being written.
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    notifyCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    notifyError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        loadCache(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * LOADED with the merge flag goes to mergeCachedFile; without it, the result is adopted only
     * if the file is still current, through setCurrentFile with merge so entries made during the
     * load are kept.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "net.norritix.ayatruqyah.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (mergeCachedFile(AudioCacheService.this, filename)) {
                            // Marking a change makes the merged map get saved on the next
                            // saveCurrent.
                            lastChangeTime = System.currentTimeMillis();
                            notifyLoaded(filename);
                        }
                    } else if (filename.equals(currentFilename)) {
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        notifyLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    notifyCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.norritix.ayatruqyah.extra.MERGE_AND_DELETE", false);
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                // A missing file during merge-and-delete is flagged so it is not tried again;
                // errors during merge-and-delete are not reported.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "net.norritix.ayatruqyah.extra.MERGE_AND_DELETE", false);
                if (!mergeAndDelete) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        notifyError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the updater's result for downloads recorded in a cache file other than the current
     * one, firing autoplay and releasing the foreground slot where the URI was pending.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.norritix.ayatruqyah.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String fromUri = intent.getStringExtra("net.norritix.ayatruqyah.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("net.norritix.ayatruqyah.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(
                            "net.norritix.ayatruqyah.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "net.norritix.ayatruqyah.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }
                    // DOWNLOADED goes out in both cases; only a pending URI also gives back its
                    // foreground slot.
                    if (isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        notifyDownloaded(fromUri, toPath);
                        finishDownload(AudioCacheService.this);
                    } else {
                        notifyDownloaded(fromUri, toPath);
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("net.norritix.ayatruqyah.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("net.norritix.ayatruqyah.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isPending(fromUri)) {
                        removePendingDownload(AudioCacheService.this, fromUri);
                        finishDownload(AudioCacheService.this);
                    }
                }
            }
        }
    }

    /**
     * False when nothing is pending or the URI is null.
     */
    boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    private void addPendingDownload(String fromUri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Static and handed the service, like the other helpers the receivers call; an empty set is
     * replaced by null, which isPending treats as nothing pending.
     */
    private static void removePendingDownload(AudioCacheService service, String fromUri) {
        if (service.pendingDownloads != null) {
            service.pendingDownloads.remove(fromUri);
            if (service.pendingDownloads.isEmpty()) {
                service.pendingDownloads = null;
            }
        }
    }

    /**
     * For two queued downloads the count is 2: the first result brings it to 1 and the
     * notification stays, the second brings it to 0, which saves if changed and removes the
     * notification. A count below zero is reset to zero.
     */
    private static void finishDownload(AudioCacheService service) {
        service.activeDownloads--;
        if (service.activeDownloads <= 0) {
            service.activeDownloads = 0; // paranoid
            service.saveCurrent();
            service.stopForeground(true);
        }
    }

    /**
     * Takes the part after the last '/', or after the last '\' only when there is no '/'. A path
     * with neither separator comes back whole, and null gives an empty string.
     */
    private static String getFileNameFromPath(String path) {
        String fileName = "";
        if (path != null) {
            fileName = path;
            int index = fileName.lastIndexOf('/');
            if (index < 0) {
                index = fileName.lastIndexOf('\\');
            }
            if (index >= 0) {
                fileName = fileName.substring(index + 1);
            }
        }
        return fileName;
    }
}
