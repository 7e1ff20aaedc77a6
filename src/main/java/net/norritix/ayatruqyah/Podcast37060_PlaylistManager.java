/*
 * An IntentService that runs playlist load, expand and save requests one at a time on its worker
 * thread and reports each outcome as a local broadcast. Each step records a PlaylistStatus in a
 * field and also in SharedPreferences, so other components can check progress through the static
 * helpers without binding to the service. The playlist from the last successful load or expansion
 * is kept in a static field. Expand and save both read that field, so one of those two must have
 * succeeded first. Cancel intents are handled on the main thread in onStartCommand by setting
 * volatile flags, and the worker checks those flags after each long step.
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

public class Podcast37060_PlaylistManager extends IntentService {

    /**
     * Action names are the getPrefix() string followed by a suffix. For example, the load action
     * is that prefix plus "action.LOAD". Receivers must match on these constants, not on literal
     * strings.
     */
    public static final String ACTION_LOAD_PLAYLIST =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "action.LOAD";
    public static final String ACTION_EXPAND_PLAYLIST =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "action.EXPAND";
    public static final String ACTION_SAVE_PLAYLIST =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "action.SAVE";
    public static final String ACTION_CANCEL =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR =
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getPrefix() + "broadcast.ERROR";

    /**
     * Extra keys use their own fixed prefix rather than getPrefix(). They are shared by incoming
     * request intents and outgoing broadcasts.
     */
    public static final String FILENAME_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.FILENAME";
    public static final String FILES_RES_ID_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.FILES_RES_ID";
    public static final String TITLES_RES_ID_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.TITLES_RES_ID";
    public static final String DESCRIPTIONS_RES_ID_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String TRACK_TYPES_RES_ID_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String SAVE_AFTER_EXPANDING_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String MAX_AGE_MILLISECS_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String STATUS_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.STATUS";
    public static final String PLAYLIST_ID_EXTRA =
            "net.norritix.ayatruqyah.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * The status is stored in this preferences file under STATUS_KEY. That lets getStatus read it
     * from any ContextWrapper without a service instance.
     */
    public static final String PREFS_NAME =
            "net.norritix.ayatruqyah.Podcast37060.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * This is a plain static field shared by every instance. Only the loaded and expanded
     * broadcast helpers write it, and the expand and save actions read it as their input.
     */
    private static Playlist currentPlaylist;

    /**
     * These fields are volatile because the worker thread writes them in onHandleIntent while
     * onStartCommand and onDestroy read and change them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The cancel intent sets this flag, and nothing in this class clears it. Once it is true, a
     * later load on the same instance ends as CANCELLED_LOADING.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcaster;

    public Podcast37060_PlaylistManager() {
        super(net.norritix.ayatruqyah.Podcast37060_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness test in loadPlaylist, so a load started with this
     * intent accepts a saved playlist of any age. An intent without the extra defaults to one day
     * instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent retval = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                net.norritix.ayatruqyah.Podcast37060_PlaylistManager.class);
        retval.putExtra(FILENAME_EXTRA, filename);
        retval.putExtra(MAX_AGE_MILLISECS_EXTRA, 0L);
        return retval;
    }

    public static String getPrefix() {
        return "net.norritix.ayatruqyah.Podcast37060.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The loader is not cancelled while the status is SAVING, so destroying the service does
        // not cut off a save that is in progress. Loads and expansions that are still running are
        // cancelled.
        if ((this.status != PlaylistStatus.SAVING) && (this.loader != null)) {
            if (this.loader.isLoading() || this.loader.isSaving()) {
                this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
            }
        }
        if ((this.expander != null) && (this.expander.isStarted() || this.expander.isExpanding())) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued. Cancellation
        // therefore takes effect at once instead of waiting behind the current job. The cancel
        // intent is still passed to super, and onHandleIntent later ignores it.
        if (intent != null) {
            String intentAction = intent.getAction();
            if (ACTION_CANCEL.equals(intentAction)) {
                this.cancelled = true;
                if (this.loader != null) {
                    this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                }
                if (this.expander != null) {
                    this.expander.cancel();
                }
                // stopSelf with no start id stops the service even if other intents are still
                // queued. onDestroy then cancels the loader and expander a second time.
                this.stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.LOADING);
                String filename =
                        intent.getStringExtra(net.norritix.ayatruqyah.Podcast37060_PlaylistManager.FILENAME_EXTRA);
                // If the caller leaves out the max-age extra, a loaded playlist older than one day
                // counts as stale.
                long maxAgeMillis =
                        intent.getLongExtra(net.norritix.ayatruqyah.Podcast37060_PlaylistManager.MAX_AGE_MILLISECS_EXTRA,
                                DateUtils.DAY_IN_MILLIS);
                // A null or empty filename fails at once with ERROR_LOADING. A null name goes into
                // the error broadcast without a filename extra.
                if ((filename == null) || "".equals(filename)) {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else {
                    Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);
                    // A load cannot be stopped partway through, so cancellation is only checked
                    // once it returns. A cancel from any of the three sources overrides whatever
                    // result the load produced.
                    if (this.cancelled || ((this.loader != null) && this.loader.isCancelled()) ||
                            ((this.expander != null) && this.expander.isCancelled())) {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                        return;
                    }
                    // A null result covers several cases: a stale file, a missing file, an IO
                    // error, and a loader that finished as failed. A failed load leaves the status
                    // at LOADING. The not-loaded broadcast carries the status name so receivers
                    // can tell these cases apart.
                    if (playlist != null) {
                        this.broadcastPlaylistLoaded(playlist, filename);
                    }
                    else {
                        this.broadcastPlaylistNotLoaded(filename);
                    }
                }
            }
            else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                this.setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the shared current playlist. If no playlist has
                // been loaded, it fails with ERROR_EXPANDING and the broadcast carries no ids.
                Playlist playlist = net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    String originalPlaylistId = playlist.id;
                    // The resource ids default to 0, which is never a valid resource id. Callers
                    // must therefore supply all four array ids for getStringArray to succeed.
                    int filesResId = intent.getIntExtra(FILES_RES_ID_EXTRA, 0);
                    int titlesResId = intent.getIntExtra(TITLES_RES_ID_EXTRA, 0);
                    int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RES_ID_EXTRA, 0);
                    int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(FILENAME_EXTRA);
                    boolean saveAfterExpanding = false;
                    // Save-after-expanding is only honoured when the filename is not empty. A null
                    // filename passes this test, but savePlaylist then rejects it and broadcasts
                    // ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(SAVE_AFTER_EXPANDING_EXTRA, false);
                    }
                    Playlist newPlaylist = null;
                    if (!this.cancelled) {
                        if (playlist != null) {
                            Resources resources = this.getResources();
                            if (resources != null) {
                                // The expander is seeded with the source playlist's id and title.
                                // The author, summary, category and artwork are then copied across
                                // so the expanded playlist keeps them.
                                this.expander =
                                        new Playlist.PlaylistExpander(playlist.id, playlist.title);
                                if (this.expander != null) {
                                    String[] files = resources.getStringArray(filesResId);
                                    String[] titles = resources.getStringArray(titlesResId);
                                    String[] descriptions = resources.getStringArray(descriptionsResId);
                                    String[] trackTypes = resources.getStringArray(trackTypesResId);
                                    this.expander.author = playlist.author;
                                    this.expander.summary = playlist.summary;
                                    this.expander.category = playlist.category;
                                    this.expander.artwork = playlist.artwork;
                                    newPlaylist = this.expander.expand(files, titles,
                                            descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    else {                          // Cancelled before expander was created.
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlist.id);
                        return;
                    }
                    // This check runs after expand() returns, so a cancel that arrives during
                    // expansion discards the result and reports the id of the original playlist.
                    if ((this.expander != null) && this.expander.isCancelled()) {
                        this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                        return;
                    }
                    // The steps run in this order: set status, notify AudioService, broadcast
                    // (which also replaces the current playlist), then save if requested. The save
                    // uses newPlaylist directly.
                    if (newPlaylist != null) {
                        this.setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(newPlaylist);
                        this.broadcastPlaylistExpanded(newPlaylist);
                        if (saveAfterExpanding) {
                            this.savePlaylist(newPlaylist, filename);
                        }
                    }
                    else {
                        this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, originalPlaylistId);
                    }
                }
                else {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // The save writes whatever the current playlist is to the given filename. A null
                // playlist or a null or empty filename ends in ERROR_SAVING.
                this.setStatus(PlaylistStatus.SAVING);
                Playlist playlist = net.norritix.ayatruqyah.Podcast37060_PlaylistManager.getCurrentPlaylist();
                String filename = intent.getStringExtra(FILENAME_EXTRA);
                this.savePlaylist(playlist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * The loaded playlist is returned only when the file loads, is not cancelled or failed, and is
     * fresh. For example, with maxAgeMillis 86,400,000 and a timestamp 90,000,000 ms before now,
     * the age is greater than the limit, so the result is STALE and null. A timestamp in the
     * future gives a negative age, which also counts as stale. A maxAgeMillis of 0 never counts as
     * stale.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist retval = null;
        this.loader =
                new Playlist.PlaylistLoader();
        if (this.loader != null) {
            try {
                // The time is read before the load starts, so the time the load takes is not
                // counted toward the playlist's age.
                long currentTimeMillis = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && !this.loader.hasFailed()) {
                    long playlistAge = currentTimeMillis - loader.timestamp;
                    boolean stale = (maxAgeMillis > 0) && ((playlistAge < 0) ||
                            (playlistAge > maxAgeMillis));
                    if (!stale) {
                        retval = this.loader.toPlaylist(this);
                        this.setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(retval);
                    }
                    else {
                        this.setStatus(PlaylistStatus.STALE);
                    }
                }
            }
            catch (FileNotFoundException fnf) {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException ioe) {
                ioe.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return retval;
    }

    /**
     * Every failure path goes to a single ERROR_SAVING status and error broadcast at the end. The
     * new loader wraps the playlist and replaces this.loader. The SAVING status keeps onDestroy
     * from cancelling the save.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean noerror = true;
        if (playlist == null || filename == null || "".equals(filename)) {
            noerror = false;
        }
        else {
            this.setStatus(PlaylistStatus.SAVING);
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader != null) {
                try {
                    this.loader.save(this, filename);
                    this.setStatus(PlaylistStatus.SAVED);
                    this.broadcastPlaylistSaved(filename);
                }
                catch (IOException ioe) {
                    ioe.printStackTrace();
                    noerror = false;
                }
            }
        }
        if (!noerror) {
            this.setStatus(PlaylistStatus.ERROR_SAVING);
            this.broadcastError(filename, null);
        }
    }

    /**
     * The current playlist is set before the broadcast is sent. Receivers run later on the main
     * thread and can then read the new playlist through getCurrentPlaylist.
     */
    private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
        if (playlist != null) {
            Intent playlistLoaded = new Intent();
            playlistLoaded.setAction(BROADCAST_PLAYLIST_LOADED);
            playlistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.setCurrentPlaylist(playlist);
            playlistLoaded.putExtra(FILENAME_EXTRA, filename);
            playlistLoaded.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            this.broadcaster.sendBroadcast(playlistLoaded);
        }
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent playlistNotLoaded = new Intent();
        playlistNotLoaded.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        playlistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name tells receivers why the load produced no playlist, for example STALE or
        // NOT_FOUND.
        playlistNotLoaded.putExtra(STATUS_EXTRA, this.status.name());
        playlistNotLoaded.putExtra(FILENAME_EXTRA, filename);
        this.broadcaster.sendBroadcast(playlistNotLoaded);
    }

    /**
     * Like the loaded broadcast, this one updates the shared current playlist before sending, so
     * receivers see the expanded version.
     */
    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            net.norritix.ayatruqyah.Podcast37060_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra(PLAYLIST_ID_EXTRA, playlist.id);
            this.broadcaster.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent playlistSaved = new Intent();
        playlistSaved.setAction(BROADCAST_PLAYLIST_SAVED);
        playlistSaved.addCategory(Intent.CATEGORY_DEFAULT);
        playlistSaved.putExtra(FILENAME_EXTRA, filename);
        this.broadcaster.sendBroadcast(playlistSaved);
    }

    /**
     * The current status name is always attached. The filename and playlist id are attached only
     * when they are non-null, so receivers must allow for either one being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(STATUS_EXTRA, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(FILENAME_EXTRA, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
        }
        this.broadcaster.sendBroadcast(errorIntent);
    }

    /**
     * Every status change updates both the in-memory field and the persisted copy. commit() writes
     * synchronously, so the stored value is current before the next step or broadcast.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        this.saveStatus(STATUS_KEY, status);
    }

    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retval = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS_KEY)) {
                retval = PlaylistStatus.valueOf(
                        prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return retval;
    }

    /**
     * These helpers read only the persisted status, so they also work from components that never
     * started the service.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING);
    }

    static Playlist getCurrentPlaylist() {
        return net.norritix.ayatruqyah.Podcast37060_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        net.norritix.ayatruqyah.Podcast37060_PlaylistManager.currentPlaylist = playlist;
    }
}
