/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every step records a PlaylistStatus in a
 * volatile field and also in private SharedPreferences, so the static getStatus and is... helpers
 * can answer from other components without holding the service. The loaded or expanded playlist
 * lives in a static field that expand reads, replaces on success and may pass on to a save.
 * Cancellation arrives through onStartCommand on the main thread, which flags the in-flight loader
 * or expander while the worker is still busy.
 */
package net.norritix.ayatruqyah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * {@link IntentService} subclass that loads, expands and saves playlists
 * on a separate handler thread.
 */
public class Audioplayer_1600949402_3c356c13c6_PlaylistManager extends IntentService {

    /**
     * Returned by getActionPrefix. Every action and broadcast constant below begins with this same
     * text, written out in full rather than concatenated.
     */
    protected static final String ACTION_PREFIX = "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.";

    /**
     * Extra keys are built from this shorter prefix, so they do not start with ACTION_PREFIX.
     */
    protected static final String EXTRA_PREFIX = "net.norritix.ayatruqyah.PlaylistManager.";

    /**
     * The status is stored as the enum's name() under STATUS_KEY in this private preferences file
     * and read back with valueOf in getStatus.
     */
    private static final String PREFS_NAME = "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager";

    private static final String STATUS_KEY = "STATUS";

    private static final String ACTION_LOAD =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.action.CANCEL";

    /**
     * These are sent only through LocalBroadcastManager, so receivers must register with the same
     * in-process manager.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_EXPANDED =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR =
                    "net.norritix.ayatruqyah.Audioplayer_1600949402_3c356c13c6.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    /**
     * Read as a long. When the extra is absent, the load handler uses one day; createLoadIntent
     * puts 0 to turn the age check off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    /**
     * Carries status.name() on error and not-loaded broadcasts.
     */
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    /**
     * Assigned on the worker thread and read from onStartCommand and onDestroy on the main thread,
     * hence volatile.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;

    private volatile Playlist.PlaylistLoader playlistStore;

    /**
     * Only onStartCommand sets this, and once true it stays true for the life of this service
     * instance.
     */
    private volatile boolean cancelled = false;

    /**
     * In-memory copy of the persisted status; the broadcast helpers read this one rather than the
     * preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives any one service instance. It is set by a successful load or expand or
     * by setCurrentPlaylist, and read by expand and save.
     */
    private static Playlist currentPlaylist;


    /**
     * The name passed to super names the worker thread.
     */
    public Audioplayer_1600949402_3c356c13c6_PlaylistManager() {
        super("Audioplayer_1600949402_3c356c13c6_PlaylistManager");
    }

    /**
     * Loads the playlist identified by the given filename.
     * @param context the context needed to create the intent.
     * @param filename the name of the file where the playlist is stored.
     * @return an intent to start the service that loads the identified playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1600949402_3c356c13c6_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // If this extra were left out, onHandleIntent would apply its one-day default instead.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); //no max age
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Loads the playlist from the given filename.
     * If {@code maxAgeMillis > 0} and the playlist file is older than {@code maxAgeMillis}
     * milliseconds, its status will be set to {@link PlaylistStatus#STALE};
     * a {@code null} reference is returned in this case.
     * @param filename the filename where the playlist is to be found,
     * @param maxAgeMillis represents the maximum allowed age in milliseconds to allow the loading
     *                     of the playlist from the file. A value less than or equal to 0
     *                     has no effect.
     * @return the loaded playlist if successful, {@code null} otherwise.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        // Returns null when the file is stale, missing, unreadable, or the loader ends cancelled
        // or failed; the reason, where one is set, is left in status for the caller's broadcast.
        Playlist playlist = null;
        // Kept in the field so that onStartCommand or onDestroy can mark this loader cancelled
        // mid-load.
        playlistStore = new Playlist.PlaylistLoader();
        if (playlistStore != null) {
            try {
                long nowMillis = System.currentTimeMillis();
                playlistStore.load(this, filename);
                if (!playlistStore.isCancelled() && !playlistStore.hasFailed()) {
                    // The age is measured from the time taken before load(), so the time spent
                    // loading does not count towards the age.
                    long age = nowMillis - playlistStore.timestamp;
                    // Example with maxAgeMillis 86,400,000 (one day) and a timestamp 25 hours old:
                    // age is 90,000,000, which exceeds the limit, so the result is STALE and null.
                    // A negative age, meaning a timestamp after now, is also stale; with
                    // maxAgeMillis 0 any age passes.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistStore.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Set the newly loaded playlist into the underlying AudioService.
                        AudioService.setPlaylist(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException extends IOException, so this catch must come before the
                // general one. A missing file therefore reports NOT_FOUND rather than
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value, so any component with a context can query progress. It returns
     * UNKNOWN when no status has ever been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null && sp.contains(STATUS_KEY)) {
            status = PlaylistStatus.valueOf(sp.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every broadcast adds CATEGORY_DEFAULT, so a receiver's IntentFilter must list that category
     * to match.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Receivers tell cancellation from failure by EXTRA_STATUS. Load failures pass the filename,
     * and expand failures pass the playlist id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so another component calling getStatus right after sees the
     * new value. This matters because isLoadingOrExpanding and isSavingOrExpanding read only the
     * stored status.
     */
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences sp = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets another component supply the playlist that a later expand or save works on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips straight to ERROR_SAVING and an error
     * broadcast carrying the filename as given.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the shared field so that cancellation and onDestroy can see the active
            // save.
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            }
            try {
                playlistStore.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // The early return keeps a successful save from falling through to the error tail.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field feeds broadcast extras, and the preferences copy feeds the static queries; both
     * are updated together.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, like the two checks below.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSavingOrExpanding, because an expand may
     * be followed by a save.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, and every broadcast helper relies on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While status is SAVING, the loader is left as it is, so a save underway is not marked
        // cancelled on destroy.
        if (status != PlaylistStatus.SAVING && playlistStore != null && (playlistStore.isLoading() || playlistStore.isSaving())) {
            playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
        }
        // Only an expander that has started or is mid-expansion is cancelled.
        if (playlistExpander != null && (playlistExpander.isStarted() || playlistExpander.isExpanding())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents arrive here one at a time on the worker thread, so a queued expand or save runs
        // only after the previous request has finished.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Persisted before the filename check, so isLoadingOrExpanding reports true for
                // the whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Falls back to one day when the extra is missing; createLoadIntent puts 0 to
                // disable the limit.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
                // The flag and the loader state can be set from the main thread while loadPlaylist
                // runs. When any cancellation source is set, the result is discarded and
                // currentPlaylist keeps its old value.
                if (cancelled || (playlistStore != null && playlistStore.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled())) {
                    // Replaces whatever status loadPlaylist set, FRESH included.
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        // broadcast the id of this playlist
                        Intent localIntent = new Intent();
                        localIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Assigned before sending, so a receiver calling getCurrentPlaylist sees
                        // the new playlist.
                        currentPlaylist = loadedPlaylist;
                        localIntent.putExtra(Audioplayer_1600949402_3c356c13c6_PlaylistManager.EXTRA_FILENAME, filename);
                        localIntent.putExtra(Audioplayer_1600949402_3c356c13c6_PlaylistManager.EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
                else {
                    // Broadcast that the playlist was not loaded
                    Intent localIntent = new Intent();
                    localIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the reason left by loadPlaylist, such as STALE or NOT_FOUND.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                // While persisted, EXPANDING counts as both loading and saving for the static
                // queries.
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                String originalPlaylistId = null;
                String filename = null;
                if (playlist != null) {
                    originalPlaylistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test because "".equals(null) is false;
                    // savePlaylist then rejects it with ERROR_SAVING.
                    boolean save = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // Honours a cancel that arrived before expansion began.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    }
                    else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
                            if (playlistExpander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // Track index, position, repeat and shuffle are copied from the
                                // current playlist onto the expander before expand() runs.
                                playlistExpander.trackIndex = playlist.trackIndex;
                                playlistExpander.repeatMode = playlist.repeatMode;
                                playlistExpander.trackPosition = playlist.trackPosition;
                                playlistExpander.shuffleMode = playlist.shuffleMode;
                                expandedPlaylist = playlistExpander
                                        .expand(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // The expander can be cancelled from onStartCommand during expand(), so this
                    // check comes first and wins over a built result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                        return;
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before currentPlaylist is replaced and before the
                        // broadcast goes out.
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast and before the chained save, so
                            // receivers see the expanded playlist.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        if (save) {
                            // Runs on the same worker thread, so status moves from EXPANDED to
                            // SAVING and then to SAVED or ERROR_SAVING. A separate saved or error
                            // broadcast follows the expanded one.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    // There is no current playlist to expand, so the error carries neither
                    // filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds; a prior load, expand or setCurrentPlaylist
                // must have set it, or savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            } else if (ACTION_CANCEL.equals(action)) {

                // No actions specified since the service will be stopped.

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for each start request, before the intent is queued. That lets a
        // cancel reach the work in progress instead of waiting behind it in onHandleIntent.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Stopping leads to onDestroy, which repeats the cancellation checks; the intent
                // is still handed to super below.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
