/*
 * Presents a podcast's tracks in a RecyclerView and drives their playback, download caching,
 * ringtone setting, sharing and a track-info dialog. The playlist is built from parallel resource
 * arrays or, when those describe an expandable source, requested from Podcast37060_PlaylistManager
 * with LOAD, EXPAND and SAVE intents that it answers with local broadcasts. onStart binds
 * AudioService and AudioCacheService and registers the receivers; onStop saves the playlist,
 * unbinds both services and unregisters every receiver. A new playlist reaches the audio service
 * through reconcilePlaylist or the connection callbacks, and CacheStatusTask checks each track's
 * cache record against the disk and the player state.
 */
package net.norritix.ayatruqyah;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity listens to its own transport buttons and also serves as its adapter's item-click
 * and context-menu listener. PodcastAdapter therefore calls back into onItemClick and
 * onCreateItemContextMenu with a list position, and the entry the user picks arrives in
 * onContextItemSelected.
 */
public class Podcast37060 extends AndromoActivity
    implements View.OnClickListener,
             PodcastAdapter.OnItemClickListener
             , PodcastAdapter.OnItemContextMenuListener
               {

    /**
     * Context-menu group ids. onCreateItemContextMenu adds each entry with one of these as its
     * group and the track position as its item id, so onContextItemSelected reads the action from
     * the group and the track from the id. RINGTONE_MENU, NOTIFICATION_MENU and ALARM_MENU double
     * as permission request codes, which is why onRequestPermissionsResult switches on them.
     */
    private static final int RINGTONE_MENU = 1;
    private static final int NOTIFICATION_MENU = 2;
    private static final int ALARM_MENU = 3;
    private static final int SHARE_MENU = 4;
    private static final int INFO_MENU = 6;
    /**
     * Cache and player actions for a single track. Their values are distinct from the lower group
     * ids, so the switch in onContextItemSelected can tell every entry apart.
     */
    private static final int CACHE_MENU_DOWNLOAD_AND_PLAY = 11;
    private static final int CACHE_MENU_DOWNLOAD = 12;
    private static final int CACHE_MENU_CANCEL_DOWNLOAD = 13;
    private static final int CACHE_MENU_STREAM = 14;
    private static final int CACHE_MENU_PLAY = 15;
    private static final int CACHE_MENU_PAUSE = 16;
    private static final int CACHE_MENU_STOP = 17;
    private static final int CACHE_MENU_REWIND = 18;
    private static final int CACHE_MENU_DELETE = 19;
    /**
     * This screen's own cache index file. On each cache connection it is merged into the shared
     * "audio_cache.dat" and deleted, and a LOADED broadcast naming either file triggers a fresh
     * cache scan.
     */
    private static final String CACHE_FILENAME = "Podcast37060_cache.dat";
    /**
     * The file the playlist manager loads, saves and expands into. It is also named in the load
     * intent that is embedded in play PendingIntents.
     */
    private static final String PLAYLIST_FILENAME = "Podcast37060_playlist.json";
    /**
     * Base for the playlist key. Both the resource-built playlist and the placeholder used before
     * expanding append "_3", so the two carry the same key.
     */
    private static final String PLAYLIST_BASE_KEY = "Podcast37060/podcast_playlist";
    /**
     * A saved playlist older than this is reloaded instead of reused.
     */
    private static final long MAX_IDLE_BEFORE_RELOAD = DateUtils.DAY_IN_MILLIS;

    /**
     * Position of this screen in ActivityTitles. It is -1 until onCreate looks it up, and it then
     * supplies the title for shares that have no track text.
     */
    int activityIndex = -1;

    /**
     * Service object taken from the binder in audioConnection. onServiceDisconnected clears only
     * audioServiceBound, so this field can outlive the connection.
     */
    private AudioService audioService;
    private boolean audioServiceBound = false;
    /**
     * Set before bindService is called and cleared in onStop. This keeps onStart and playTrack
     * from issuing a second bind while the first connection is still pending.
     */
    private boolean audioBindRequested = false;
    private AudioCacheService cacheService;
    /**
     * The cache service uses the same pairing: the requested flag covers the gap between
     * bindService and onServiceConnected, and both flags are reset in onStop.
     */
    private boolean cacheServiceBound;
    private boolean cacheBindRequested;
    /**
     * Track to start once both a playlist and the audio service exist, read from the
     * "AutoPlayTrack" extra; -1 means none. Whichever of refreshPlaylistView or audioConnection
     * handles it first sets it back to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * When true, track 0 is started under the same conditions as autoPlayTrack. onCreate clears
     * it, and both starters clear it after use.
     */
    private boolean playFirstTrackPending;

    /**
     * These receivers exist only between onStart and onStop. A null field means unregistered,
     * which lets onStart skip re-registration.
     */
    private AudioCacheServiceReceiver cacheReceiver;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * The background scan now running, if any. onStop cancels it, and each new connection or cache
     * LOADED broadcast replaces it with a new run.
     */
    private CacheStatusTask cacheStatusTask;

    private LocalBroadcastManager broadcastManager;
    /**
     * Set in onRetainCustomNonConfigurationInstance when the activity is recreated for a
     * configuration change, and cleared again in onPause.
     */
    private boolean configChanging;

    /**
     * The last text given to showStatusText. It is saved in the instance state so it can be
     * reapplied after recreation, even if the view was not available when the text was set.
     */
    private String statusText;
    private TextView trackTitleText;
    private TextView currentTimeText;
    private SeekBar seekBar;

    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * Content of the track-info dialog, inflated in onCreateDialog. onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    private AudioCacheApi cacheApi;
    /**
     * A ringtone request waiting for a permission answer: the menu constant and the track index.
     * Both are -1 when nothing is pending, and they are reset together after every grant, refusal
     * or cancel.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private Playlist playlist;
    /**
     * True when the resource arrays describe a playlist that must come from the manager. It
     * decides between loadPlaylist and a local build in onCreate, and it gates saving in onStop
     * and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Re-read from PodcastPreferences in each onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * One Toast is reused for repeat-mode messages, so quick repeated taps replace the text
     * instead of queuing several toasts.
     */
    private Toast toast = null;
    private int colorX = 0xdfffffff;
    private int colorY = colorX;

    /**
     * Feature switches for the context menu. onCreateItemContextMenu and onContextItemSelected
     * both check them, so an entry is neither offered nor acted on while its switch is false.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = false;
    private boolean showShareOption = false;
    private static boolean downloadMenuEnabled;

    private int toolbarSwatch;
    /**
     * Static, so every instance shares it; isParentReachable asks it whether the parent screen can
     * be reached.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Created with the activity on the main thread. Runnables posted from loader callbacks
     * therefore run on the UI thread, where dialogs and toasts may be touched.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation. It is -1 until onCreate reads it, and it stays -1
     * when no default display is returned.
     */
    private int displayRotation = -1;

    /**
     * Wraps createPlayIntent in a service PendingIntent, with the request code supplied by the
     * caller. PendingIntents whose intents differ only in extras count as the same one, so a
     * distinct code per call keeps one download's autoplay target from standing in for another's.
     * With flags 0, an existing match would keep its original extras.
     */
    static PendingIntent getPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int requestCode) {
        return PendingIntent.getService(context, requestCode, 
                createPlayIntent(context, playlist, trackIndex, trackTitle), 0);
    }
    /**
     * Builds the PLAY intent for AudioService with player type 2 and the track index. The playlist
     * id is added only for a non-null playlist and the title only when it is non-empty. The intent
     * also carries a PendingIntent that starts the playlist manager's load of PLAYLIST_FILENAME;
     * that PendingIntent has its own request code from RequestCodes.next().
     */
    private static Intent createPlayIntent(Context context, Playlist playlist, int trackIndex, String trackTitle) {
        final Intent intent = new Intent("net.norritix.ayatruqyah.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("net.norritix.ayatruqyah.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("net.norritix.ayatruqyah.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("net.norritix.ayatruqyah.extra.PLAYLIST_MANAGER_PREFIX", Podcast37060_PlaylistManager.getPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("net.norritix.ayatruqyah.extra.TITLE", trackTitle);
        }
        final Intent playlistLoadIntent = Podcast37060_PlaylistManager.createLoadIntent(
                context, PLAYLIST_FILENAME);
        final PendingIntent playlistLoadPendingIntent = PendingIntent.getService(
                context, RequestCodes.next(), playlistLoadIntent, 0);
        intent.putExtra("net.norritix.ayatruqyah.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);
        return intent;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37060_activity_title);
    }

    /**
     * The shared NavigationHelper decides parent reachability for the "material" style.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Builds the "listening to" share text for one item. With a title, the text is the title, then
     * album, artist and formatted date in parentheses when any of them is present, then a space
     * and the URI. Example: title "Ep 1", empty album, artist "Ann" and a date give "Ep 1 (Ann,
     * <short date>) <uri>". Without a title only the URI is used. A null item yields the format
     * string with an empty argument, so the result is never an empty string.
     */
    private String buildNowPlayingText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            final String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String artistName = audioItem.artist;
                String dateString = audioItem.date;
                boolean hasAlbumTitle = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtistName = artistName != null && artistName.length() > 0;
                boolean hasDateString = dateString != null && dateString.length() > 0;
                nowPlaying = trackTitle;
                // Only the first part present is written without a leading comma. The order is
                // album, then artist, then date, and each later part is prefixed by ", ".
                if (hasAlbumTitle || hasArtistName || hasDateString) {
                    nowPlaying = nowPlaying + " (";
                    if (hasAlbumTitle) {
                        nowPlaying += albumTitle;
                        if (hasArtistName) {
                            nowPlaying += ", " + artistName;
                        }
                        if (hasDateString) {
                            // DateParser parses the raw date string, and DateUtils shows it as an
                            // abbreviated date.
                            Date date = DateParser.parse(dateString);
                            nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else {
                        if (hasArtistName) {
                            nowPlaying += artistName;
                            if (hasDateString) {
                                Date date = DateParser.parse(dateString);
                                nowPlaying += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                            }
                        } else if (hasDateString) {
                            Date date = DateParser.parse(dateString);
                            nowPlaying += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    nowPlaying += ")";
                }
                // The title is non-empty in this branch, so a single space always separates the
                // title part from the URI.
                if (nowPlaying.length() > 0) nowPlaying += " ";
                nowPlaying += audioItem.uri;
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Remembers the request, then either acts at once or waits for the storage permission. When
     * WRITE_EXTERNAL_STORAGE is missing, a rationale dialog comes first if the platform asks for
     * one; otherwise the permission is requested directly. The menu constant serves as the request
     * code, so the answer lands in the matching case of onRequestPermissionsResult. When the
     * permission is already held, the ringtone is set now and the pending pair is cleared.
     */
    private void checkPermissionAndSetRingtone(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String rationale = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener positiveListener = 
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int button) {
                        // The same listener serves both buttons of the rationale dialog, so it
                        // must branch on the button. Only OK requests the permission, using the
                        // stored type as the request code; Cancel or any other button drops the
                        // pending request.
                        switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            ActivityCompat.requestPermissions(Podcast37060.this,
                                    new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                    pendingRingtoneType);
                            break;
                        default:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = 
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Leaving the rationale with back or a tap outside also drops the pending
                        // request, since no permission answer will follow.
                        pendingRingtoneType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showPermissionRationale(rationale, positiveListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        type);
            }
        } else {
            // Turns the menu constant into the RingtoneManager type. A type outside the three menu
            // constants sets nothing but still clears the pending pair.
            switch (type) {
            case RINGTONE_MENU:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case NOTIFICATION_MENU:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case ALARM_MENU:
                setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. A maxIdle of 0 accepts a
     * saved playlist of any age.
     */
    private void loadPlaylist(long maxIdle) {
        Intent intent = new Intent("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.action.LOAD", null,
                this, Podcast37060_PlaylistManager.class);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.MAX_AGE_MILLISECS", maxIdle);
        // The manager replies with a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        // PlaylistManagerReceiver adopts the playlist in the first case and answers the second by
        // expanding from the resource arrays.
        startService(intent);
    }

    /**
     * Shows a two-button rationale whose OK and Cancel both call positiveListener, which tells
     * them apart by button id. Leaving the dialog any other way calls cancelListener.
     */
    private void showPermissionRationale(String message,
            DialogInterface.OnClickListener positiveListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, positiveListener)
            .setNegativeButton(android.R.string.cancel, positiveListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Track-info state. trackInfoLoader is the running lookup and trackInfoItem the item it is
     * for; both are null when no lookup runs. The text fields and the scroll offset hold what
     * dialog 2 shows, and they are saved across recreation so the dialog can be rebuilt with the
     * same content.
     */
    TrackInfoLoader trackInfoLoader;
    AudioItem trackInfoItem;
    boolean showingTrackInfo;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear,
            trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;

    /**
     * Ends a lookup and opens its result. The loader and item are cleared first, so a later cancel
     * of the progress dialog finds nothing to stop. The dialog work is posted to the main-thread
     * handler, so it runs on the UI thread whatever thread the loader reports from; there the
     * progress dialog (id 3) is removed and the info dialog (id 2) is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackInfo info) {
        trackInfoLoader = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String shoutcast = "";
                    // Stream statistics are shown only for real info, never for the shared empty
                    // instance. Example: a stream title "Morning show" makes the title the item
                    // title, two line breaks, then "Morning show"; an empty stream title leaves
                    // just the item title. Artist, album and year are blanked here, so
                    // onPrepareDialog hides those sections.
                    if (info != null && info != TrackInfo.empty()) {
                        String lf = System.getProperty("line.separator");
                        final String streamTitle = info.getStreamTitle();
                        trackInfoTitle = streamTitle.length() > 0? item.title + lf + lf + info.getStreamTitle() : item.title;
                        // A non-zero status reads as online and zero as offline. The listener
                        // counts, peak, maximum and bitrate follow, one per line.
                        shoutcast = (info.status != 0?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline)) + lf +
                                getString(R.string.metadata_current_listeners,
                                        info.currentListeners, info.uniqueListeners) + lf +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lf +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lf +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastFailedUri(item.uri);
                }
            });
        }
    }

    /**
     * True only for a non-null URI that differs from the last URI whose lookup failed. Example:
     * after "a" failed, "a" gives false and "b" gives true; null gives false.
     */
    private boolean differsFromLastFailedUri(String uri) {
        return uri != null && !uri.equals(lastFailedInfoUri);

    }
    /**
     * Written from loader callbacks and read on the UI thread, hence volatile. It is saved in the
     * instance state under "LastBad7Html", so a failed live stream is not looked up again after
     * recreation.
     */
    volatile String lastFailedInfoUri;

    /**
     * Dialog 2 shows track info and dialog 3 is the indeterminate progress shown during a lookup;
     * other ids go to the superclass. showDialog reuses a created dialog until removeDialog is
     * called, which is why the lookup paths remove dialog 3 when they finish.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: {
                // Kept in a field because onPrepareDialog and onSaveInstanceState look up its
                // child views later.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog =
                    new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and cancel both clear showingTrackInfo, so a dismissed dialog is
                            // not saved as open and does not reappear after recreation.
                            showingTrackInfo = false;
                        };
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                }
            break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog interrupts the loader and clears trackInfoItem. A
                // result that still arrives then fails the trackInfoItem == item test in the
                // receiver.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
            }
            break;
            default:
            {
                dialog = super.onCreateDialog(id);
            }
            break;
        }
        return dialog;
    }
    
    /**
     * Stores the text first so it survives recreation, then finds the title view lazily. playTrack
     * and onStop null the cached view, so the next call looks it up again.
     */
    private void showStatusText(String text) {
        statusText = text;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(text);
        }
    }

    /**
     * Used when the app may not modify system settings. The dialog's OK opens the system screen
     * for this package with request code 50, and onActivityResult picks the request up again; any
     * other answer drops it.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        pendingRingtoneType = type;
        pendingTrackIndex = trackIndex;
        String rationale = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int button) {
                switch (button) {
                case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package URI opens the settings screen on this app's own entry.
                    intent.setData(Uri.parse("package:net.norritix.ayatruqyah"));
                    startActivityForResult(intent, 50);
                    break;
                default:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    pendingRingtoneType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
        };
        showPermissionRationale(rationale, positiveListener, cancelListener);
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        switch (request) {
        case 50:
            // Back from the settings screen: if writing is now allowed, the stored request
            // restarts through checkPermissionAndSetRingtone, which may still ask for storage
            // permission; otherwise it is dropped. Other request codes only reach the superclass.
            if (canWriteSettings()) {
                if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
                    checkPermissionAndSetRingtone(pendingRingtoneType, pendingTrackIndex);
                }
            } else {
                pendingRingtoneType = -1;
                pendingTrackIndex = -1;
            }
            break;
        }
        super.onActivityResult(request, result, data);
    }

    /**
     * Request codes 1 to 3 are the ringtone menu constants. A denial, or an empty results array as
     * delivered when the request is interrupted, sets nothing. The pending pair is cleared for
     * every code, including those handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int request, String permissions[], int[] results) {
        switch (request) {
        case RINGTONE_MENU:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case NOTIFICATION_MENU:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case ALARM_MENU:
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(request, permissions, results);
            break;
        }
        pendingRingtoneType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Marks the track current, then asks AudioService to play it. Nothing happens unless the
     * adapter returns an item for the index and the service object is already known. A stored
     * progress of zero or more is sent as SEEK_TO; for example, a stored 42000 is passed on as the
     * position to seek to, while a negative value sends no seek. If the service is not bound yet,
     * the same intent is used to bind it.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = adapter.getItem(trackIndex);
        }
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
                final Intent intent = new Intent(audioService.getPlayAction(), null,
                                this, audioService.getClass());
                intent.putExtra("net.norritix.ayatruqyah.extra.TRACK_INDEX", trackIndex);
                if (cacheService != null) {
                    int progress = cacheService.getProgress(audioItem.uri);
                    if (progress >= 0) {
                        intent.putExtra("net.norritix.ayatruqyah.extra.SEEK_TO", progress);
                    }
                }
                startService(intent);
                // Forces showStatusText to look the title view up again.
                trackTitleText = null;
                if (audioServiceBound == false) {
                    audioBindRequested = true;
                    bindService(intent, audioConnection, BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * The checks run in order: external storage mounted, playlist present, index valid, item
     * non-null, item not a live stream. A ringtone also needs telephony support, while
     * notification and alarm sounds do not. Each failed check shows its own toast. On success the
     * item, its folder and the type go to SetRingtoneService, which answers with a broadcast.
     */
    private void setAsRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(trackIndex)) {
                    audioItem = playlist.get(trackIndex);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLive()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream,
                                        ringtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    } else if (hasCellularSupport() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.norritix.ayatruqyah.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("net.norritix.ayatruqyah.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.norritix.ayatruqyah.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                                ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gives the label used in error toasts. Any value other than the three RingtoneManager types
     * throws IllegalArgumentException, so callers must pass only those.
     */
    private String ringtoneTypeName(int type) {
        final int stringId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            stringId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            stringId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            stringId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    }

    /**
     * Applies the mode to the service and the local playlist, then stores its name under
     * "REPEAT_MODE" with a synchronous commit. A null or empty toastText shows nothing, so the
     * options-menu entries stay silent while the repeat indicator announces each change.
     */
    private void setRepeatMode(final Playlist.RepeatMode newRepeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(newRepeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newRepeatMode;
        }
        SharedPreferences preferences = getSharedPreferences("net.norritix.ayatruqyah.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newRepeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            if (toastText != null && toastText.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(toastText);
                    toast.show();
                }
            }
        }
    }

    /**
     * Gives "podcast_event": the type name in lower case plus a suffix.
     */
    private static String eventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37060_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // The index is looked up only once per instance.
        if (activityIndex == -1) {
            activityIndex = ActivityTitles.getActivityIndex(this);
        }
        boolean trackInfoPending = false;
        // Restores the track-info dialog state. A saved trackInfoItem marks a lookup that was
        // running when the state was saved.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastFailedInfoUri = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                showStatusText(statusText);
            }
            
            // Restoring these flags lets onCreateOptionsMenu show the refresh action again and
            // restart its spinner after recreation.
            startProgressWhenActionReady = savedInstanceState.getBoolean(
                "StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean(
                "NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra asks for that track to start once the playlist
            // and service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstTrackPending = false;
        // When the manager is idle, the resource arrays decide whether the playlist is expandable:
        // an expandable playlist is requested from the manager, any other is built here at once.
        // When the manager is still loading or expanding for an earlier instance, no new request
        // is sent and this instance waits for the manager's broadcast.
        if (!Podcast37060_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37060_track_types, R.array.Podcast37060_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Expandable playlists come from the manager. When a dialog is being restored,
                // maxIdle is 0, so the saved playlist is used whatever its age.
                loadPlaylist(showingTrackInfo || trackInfoPending? 0 :  MAX_IDLE_BEFORE_RELOAD);
            } else {
                // The four parallel arrays give each track's file, title, description and type.
                // The key matches the placeholder built in expandPlaylist, repeat starts OFF, and
                // episode details open in Podcast37060_Episode.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = PLAYLIST_BASE_KEY + "_3";
                Playlist.Builder trackBuilder = builder
                    .loadTracks(this,
                        R.array.Podcast37060_track_files,
                        R.array.Podcast37060_track_titles,
                        R.array.Podcast37060_track_descriptions,
                        R.array.Podcast37060_track_types);
                trackBuilder.origin = Playlist.Origin.MANUAL;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.detailActivityClassName = "net.norritix.ayatruqyah.Podcast37060_Episode";
                playlist = trackBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // On recreation, playlistExpandable already came from the bundle, so it is recomputed
            // only on a fresh start. The spinner reappears if the manager is expanding.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast37060_track_types, R.array.Podcast37060_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast37060_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // While this screen shows, the volume keys adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdBannerHelper.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The share action is kept only when showShareOption is set, and the refresh action only when
     * needRefreshAction is set. refreshMenuItem is captured here because showRefreshProgress can
     * swap in a progress view only once the item exists; a spinner request made earlier is
     * honoured now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (showShareOption) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist. The cache API is
     * passed on only when bound, so a bound API is never replaced by null. Autoplay then needs
     * both a playlist and the service: the requested track starts when the service is stopped, or
     * paused on another playlist. Example: autoPlayTrack 2 while the service plays this playlist
     * leaves playback alone but still clears autoPlayTrack.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PodcastAdapter(this, this, this, playlist, cacheService));
        } else {
            PodcastAdapter adapter = (PodcastAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
                if (cacheService != null) {
                    adapter.setCacheApi(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstTrackPending) {
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !playlistIsActive)) {
                    playTrack(0);
                }
            } else {
                // Nothing was requested, so the pending flag is left as it is.
                return;
            }
            playFirstTrackPending = false;
        }
    }

    /**
     * Yields SEQUENTIAL as written, because the starting value is not null. That value seeds new
     * playlists and drives the shuffle indicator.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the index stored by saveScrollPosition, or to the top when none was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when there is none (an empty list, or a row taller
     * than the viewport). It also stores the playlist's state name and current index, all in this
     * activity's private preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True when the service is known and plays a playlist matching this one. Prev and next use it
     * to choose between commanding the service and moving only the local cursor, and
     * AudioServiceReceiver uses it to ignore other players' broadcasts.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.matches(audioService.getPlaylist());
    }

    /**
     * Handles the transport buttons. Play hands the service this playlist and starts its current
     * track, or track 0 when there is no playlist; pause and stop are forwarded to the service.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    final Intent intent = new Intent(audioService.getPlayAction(), null,
                                    this, audioService.getClass());
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("net.norritix.ayatruqyah.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    eventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When another playlist is playing, prev and next only move this playlist's
                // current index and redraw the list, leaving the other playback untouched.
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlaylistActive()) {
                    final Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.TrackAdvance.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                final String description;
                final Playlist.ShuffleMode shuffleMode;
                if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    description = getString(R.string.audio_shuffle_is_on);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    description = getString(R.string.audio_shuffle_is_off);
                }
            } else if (id == R.id.indicator_repeat) {
                // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                // announcing each mode. No playlist counts as OFF, so the first tap then selects
                // ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * For dialog 2, each optional section (artist, album, year, stream statistics, description) is
     * shown only when its text is non-empty, with heading, divider and text toggled together; the
     * title falls back to a placeholder. For dialog 3, a lookup for trackInfoItem is started.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
    
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }
    
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }
    
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }
    
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }
    
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
    
                        ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out; an earlier scroll would be limited by a content height not yet
                            // known.
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Lookups split three ways. A live stream uses the stream info loader, unless its URI
            // failed before, in which case the dialog opens at once with empty info. An asset is
            // read through an asset file descriptor, and anything else goes to RemoteInfoLoader. A
            // null item closes the progress dialog with a toast.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLive()) {
                    if (differsFromLastFailedUri(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoReceiver receiver = new TrackInfoReceiver() {
                            @Override
                            public void reportTrackInfo(TrackInfo info) {
                                // Only a valid result for the lookup still in progress is shown.
                                // Anything else takes the failure path, including a valid result
                                // for a lookup since cancelled or replaced: the URI is remembered,
                                // the state is cleared and the progress dialog closes with a
                                // toast.
                                if (info.isValid() && trackInfoItem == item) {
                                    showTrackInfo(item, info);
                                    return;
                                }
                                // Remembers the failed URI, so that it gets no new lookup next time.
                                lastFailedInfoUri = item.uri;
                                trackInfoLoader = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            Toast.makeText(Podcast37060.this,
                                                    R.string.cant_get_metadata_now,
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                        };
                        ShoutcastInfoLoader task = new ShoutcastInfoLoader(receiver);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.uri });
                    } else {
                        // A live URI that failed last time gets no new network request; the dialog
                        // shows only its title and description.
                        showTrackInfo(item, TrackInfo.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoReceiver receiver = new TrackInfoReceiver() {
                        @Override
                        public void reportTrackInfo(TrackInfo info) {
                            if (info.isValid() && trackInfoItem == item) {
                                showTrackInfo(item, info);
                                return;
                            }
                            lastFailedInfoUri = item.uri;
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast37060.this,
                                                R.string.cant_get_metadata_now,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoLoader task = new AssetInfoLoader(receiver);
                        trackInfoLoader = task;
                        try {
                            // The asset path is the item URI prefixed by the playlist folder.
                            // Example: folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3"; a
                            // null or empty folder opens the URI as is.
                            String fileName = item.uri;
                            String base =  playlist.folder;
                            if (base != null && !"".equals(base)) {
                                fileName = base + "/" + fileName;
                            }
                            AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[] { assetFd });
                        } catch (IOException ex) {
                            ex.printStackTrace();
                            trackInfoLoader = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        Toast.makeText(Podcast37060.this,
                                                R.string.cant_get_metadata_now,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoLoader task = new RemoteInfoLoader(receiver);
                        trackInfoLoader = task;
                        task.execute(new String[] { item.uri });
                    }
                }
            } else {
                if (handler != null) {
                    handler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Podcast37060.this,
                                    R.string.cant_get_metadata_now,
                                    Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts a rebuild of the playlist from the resource arrays. First, the manager's current
     * playlist is replaced by an empty placeholder with the same key and modes as a locally built
     * one. The intent then passes the four array ids and asks for a save to PLAYLIST_FILENAME
     * afterwards. The reply, PLAYLIST_EXPANDED or ERROR, reaches PlaylistManagerReceiver, which
     * hides the spinner shown here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Podcast37060_PlaylistManager.class);
        Playlist.Builder placeholderBuilder = new Playlist.Builder(this);
        placeholderBuilder.key = PLAYLIST_BASE_KEY + "_3";
        placeholderBuilder.origin = Playlist.Origin.MANUAL;
        placeholderBuilder.shuffleMode = currentShuffleMode();
        placeholderBuilder.repeatMode = Playlist.RepeatMode.OFF;
        placeholderBuilder.detailActivityClassName = "net.norritix.ayatruqyah.Podcast37060_Episode";
        Podcast37060_PlaylistManager.setCurrentPlaylist(placeholderBuilder.build());
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast37060_track_files);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast37060_track_titles);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast37060_track_descriptions);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast37060_track_types);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshProgress();
    }
    /**
     * The manager's static current playlist is set before the service is started, so it is already
     * in place when the SAVE intent is delivered.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.action.SAVE", null,
                this, Podcast37060_PlaylistManager.class);
        intent.putExtra("net.norritix.ayatruqyah.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Podcast37060_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Go-to-current-track is visible only while the service plays this playlist and the
        // playlist has a current track.
        MenuItem item = menu.findItem(R.id.goto_current_track);
        if (item != null) {
            boolean visible = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (playlistIsActive && currentTrack != -1) {
                    visible = true;
                }
            }
            item.setVisible(visible);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Repeat entries count as handled only when a playlist exists. Otherwise they fall through
        // to the superclass, as unknown ids do.
        boolean handled = false;
        switch (item.getItemId()) {
        case R.id.preferences:
            handled = true;
            startActivity(new Intent(this, PodcastPreferences.class));
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            break;
        }

        // Opens the current episode, reusing an existing detail screen through CLEAR_TOP, and
        // hands the playlist over in the manager's static slot. The entry always counts as handled
        // and shows a toast when there is no current track.
        case R.id.goto_current_track:
            boolean itemHandled = false;
            if (playlist != null && audioService != null) {
                boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                final int currentTrack = playlist.getCurrentIndex();
                if (playlistIsActive && currentTrack != -1) {
                    itemHandled = true;
                    final Intent intent = new Intent(this, Podcast37060_Episode.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast37060_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(intent);
                }
            }
            if (!itemHandled) {
                Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;

        case R.id.stop:
            handled = true;
            if (audioService != null) {
                final Intent intent = new Intent(audioService.getStopAction(), null,
                    this, audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            break;
        }

        case R.id.refresh:
            handled = true;
            // The scroll position is saved before expanding, so refreshPlaylistView can scroll the
            // rebuilt list back.
            saveScrollPosition();
            expandPlaylist();
            eventName();
            getActivityTitleForAnalytics();
            break;

        // Share text, in order of preference: the service's now-playing title and current URI when
        // the service has started, skipping the no_track placeholder title; then the playlist's
        // current item; then the screen title.
        case R.id.share:
            handled = true;
            String nowPlaying = "";
            if (audioService != null && audioService.isStarted()) {
                String trackTitle = audioService.getNowPlayingTitle();
                if (trackTitle != null && trackTitle.length() > 0 &&
                        !trackTitle.equals(getString(R.string.no_track))) {
                    nowPlaying = getString(R.string.listening_to, trackTitle);
                }
                final AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlaying.length() == 0) {
                nowPlaying = getString(R.string.listening_to,
                    ActivityTitles.getTitle(this, activityIndex));
            }
            final Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
            startActivity(shareIntent);
            break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    @Override
    protected void onToolbarSwatchReady(int swatch, int lightSwatch) {
        // -1 means no swatch was found, and the previous colour is kept.
        if (swatch != -1) {
            toolbarSwatch = swatch;
        }
    }

    /**
     * Binds the audio service, starts and binds the cache service, then registers the four local
     * receivers. The requested flags keep a second bind from being issued while one is pending.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Re-read on each start, so a change made in PodcastPreferences applies when the user
        // returns to this screen.
        playbackSource = PodcastPreferences.getDefaultPlaybackSource(this);
        if (!audioServiceBound && !audioBindRequested) {
            audioBindRequested = true;
            final Intent intent = new Intent("net.norritix.ayatruqyah.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
        }

        if (!cacheServiceBound && !cacheBindRequested) {
            cacheBindRequested = true;
            final Intent intent = new Intent("net.norritix.ayatruqyah.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Starting the cache service before binding keeps it running after onStop unbinds, so
            // downloads can go on while this screen is stopped. BIND_IMPORTANT raises its priority
            // while bound.
            startService(intent);
            bindService(intent, cacheConnection,
                BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound && cacheService != null) {
            // Already bound: the merge from cacheConnection is repeated, folding this screen's
            // cache file into the shared one.
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
        }

        // The receivers are registered with LocalBroadcastManager, so only broadcasts sent inside
        // this process reach them.
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.DELETED");
            filter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.LOADED");
            filter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.CANCELLED");
            filter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, filter);
            }
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("net.norritix.ayatruqyah.broadcast.STATE_CHANGED");
            filter.addAction("net.norritix.ayatruqyah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.norritix.ayatruqyah.broadcast.POSITION_CHANGED");
            filter.addAction("net.norritix.ayatruqyah.broadcast.TRACK_CHANGED");
            filter.addAction("net.norritix.ayatruqyah.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.norritix.ayatruqyah.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.norritix.ayatruqyah.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving the scroll position here lets restoreScrollPosition return to the same rows after
        // a reload or recreation.
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Runs only when returning from stopped. For an expandable playlist it refreshes the banner
     * and, following the manager's status, re-expands an expanded playlist or reloads a saved one.
     * A saved playlist older than MAX_IDLE_BEFORE_RELOAD is not reused.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdBannerHelper.refresh();
            PlaylistStatus status = Podcast37060_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MAX_IDLE_BEFORE_RELOAD);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Undoes onStart in order: save the playlist, stop the cache scan, unbind audio, detach the
     * cache API from the adapter, ask for a cache save, unbind the cache service, unregister the
     * receivers and drop the view references. Resetting the bound and requested flags lets the
     * next onStart bind again.
     */
    @Override
    public void onStop() {
        super.onStop();
        // Skipped while the manager is already saving or expanding, so two writes to
        // PLAYLIST_FILENAME are not started together.
        if (playlistExpandable && !Podcast37060_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBindRequested = false;
        }
        // The adapter loses the cache API before the service is unbound, so it does not query a
        // service this screen no longer holds.
        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheApi(null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        // Also clears startProgressWhenActionReady, so the spinner stays off until a new expand or
        // a restored flag asks for it.
        hideRefreshProgress();
    }

    /**
     * On connect, three cases apply. If the service already holds a non-empty playlist matching
     * ours, its instance is adopted, so both share one current index and state. A non-matching
     * playlist is left playing untouched. An empty or missing one is replaced with ours. A cache
     * scan then runs, any pending autoplay starts, and the options menu is rebuilt so the
     * go-to-current-track entry reflects the new state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService) binder.serviceReference.get();
            audioServiceBound = true;
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (audioPlaylist != null && audioPlaylist.size() != 0) {
                    if (playlist.matches(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                }

                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute();
                }

                // Unlike refreshPlaylistView, this path starts the track without first checking
                // whether the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstTrackPending = false;
                } else if (playFirstTrackPending) {
                    playTrack(0);
                    playFirstTrackPending = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps pointing at the service object.
            audioServiceBound = false;
        }
    };

    /**
     * On connect, the shared "audio_cache.dat" is made current, and this screen's CACHE_FILENAME
     * is merged into it and deleted. The service is marked active if it plays this playlist, the
     * adapter gets the cache API, and a new status scan starts.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            cacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;
            cacheService.setCurrent("audio_cache.dat");
            cacheService.mergeAndDelete(CACHE_FILENAME);
            if (audioService != null && playlist != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                if (playlist.matches(audioPlaylist)) {
                    audioService.setActive(true);
                }
            }
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(cacheService);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheApi = null;
            // The adapter is detached so it stops asking a disconnected service for cache state.
            PodcastAdapter adapter = (PodcastAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheApi(null);
            }
        }
    };

    /**
     * trackInfoItem is written only while a lookup runs, and onCreate reads its presence as a
     * pending lookup. The dialog's scroll offset is read from the live view only while the dialog
     * shows; otherwise no offset is saved and onCreate restores 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedInfoUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Below VERSION_CODES.M there is no runtime check for writing settings, so writing counts as
     * allowed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M?
                Settings.System.canWrite(this) : true;
    }

    /**
     * A missing TelephonyManager counts as cellular support; only a reported PHONE_TYPE_NONE
     * counts as none.
     */
    private boolean hasCellularSupport() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * The item id is the track position and the group id the action, as set in
     * onCreateItemContextMenu. An id of -1 or an unknown group goes to the superclass. Every known
     * group reports the selection as handled, even when its checks fail.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int trackIndex = item.getItemId();
        if (trackIndex != -1) {
            int groupId = item.getGroupId();
            switch (groupId) {
            // Ringtone, notification and alarm requests first need permission to write system
            // settings, then storage permission. Each stage may detour through a dialog and resume
            // from its result callback.
            case RINGTONE_MENU:
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(RINGTONE_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(RINGTONE_MENU, trackIndex);
                    }
                }
                break;
            case NOTIFICATION_MENU:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(NOTIFICATION_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(NOTIFICATION_MENU, trackIndex);
                    }
                }
                break;
            case ALARM_MENU:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetRingtone(ALARM_MENU, trackIndex);
                    } else {
                        requestWriteSettingsPermission(ALARM_MENU, trackIndex);
                    }
                }
                break;

            case SHARE_MENU:
                if (shareMenuEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.get(trackIndex);
                        if (audioItem != null) {
                            String shareMessage = buildNowPlayingText(audioItem);
                            if (shareMessage.length() == 0) {
                                shareMessage = getString(R.string.listening_to,
                                    ActivityTitles.getTitle(this, activityIndex));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Only remote, non-live items can be downloaded. The PendingIntent is given to the
            // cache service as the autoplay target, with a fresh request code per call so it stays
            // distinct. With the service bound, the download is requested directly; otherwise a
            // DOWNLOAD intent carries the URI, the autoplay flag and the PendingIntent.
            case CACHE_MENU_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive()) {
                        int requestCode = RequestCodes.next();
                        PendingIntent intent =
                            getPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        if (intent != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false,
                                        true, intent);
                            } else {
                                Intent downloadIntent = new Intent(
                                        "net.norritix.ayatruqyah.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI",
                                        audioItem.uri);
                                downloadIntent.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY_INTENT",
                                        intent);
                                startService(downloadIntent);
                            }
                            eventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same conditions as download-and-play, but with autoplay off and no PendingIntent.
            case CACHE_MENU_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null && audioItem.isRemote() &&
                            !audioItem.type.isLive()) {
                        if (cacheService != null) {
                            cacheService.download(audioItem.uri, false);
                        } else {
                            Intent downloadIntent = new Intent(
                                    "net.norritix.ayatruqyah.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI",
                                    audioItem.uri);
                            downloadIntent.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CACHE_MENU_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; no intent fallback is sent.
                if (playlist != null && cacheService != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Streaming and playing both go through playTrack.
            case CACHE_MENU_STREAM:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CACHE_MENU_PLAY:
                playTrack(trackIndex);
                eventName();
                getActivityTitleForAnalytics();
                break;

            case CACHE_MENU_PAUSE:
                // Pause and stop apply only when the chosen track is the current one of the
                // playlist the service is playing.
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent intent = new Intent(audioService.getPauseAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            case CACHE_MENU_STOP:
                if (audioService != null && playlist != null &&
                        playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final Intent intent = new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass());
                    startService(intent);
                }
                break;

            // For the track now playing in this playlist, the service seeks to 0 and the stored
            // progress is reset. For any other track only the stored progress is reset, so the
            // next playTrack sends SEEK_TO 0. Without a cache service, only the playing track can
            // be rewound.
            case CACHE_MENU_REWIND:
                boolean needsUpdate = false;
                if (audioService != null && playlist != null) {
                    if (playlist.matches(audioService.getPlaylist()) && playlist.isCurrent(trackIndex)) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        }
                        needsUpdate = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(trackIndex), 0);
                        needsUpdate = true;
                    }
                    if (needsUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case INFO_MENU:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // trackInfoItem is set before showDialog(3) because onPrepareDialog reads
                        // it to start the lookup.
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case CACHE_MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // Deletion goes to the bound service directly, or through a DELETE intent
                        // when unbound. The DELETED broadcast later shows a toast for URIs in this
                        // playlist.
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteIntent = new Intent(
                                    "net.norritix.ayatruqyah.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("net.norritix.ayatruqyah.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        } else {
            return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        final Intent intent = new Intent(this, Podcast37060_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", position);
        // The detail screen receives only the index; the playlist travels in the manager's static
        // slot. The start is wrapped in a StartActivityAction and handed to the interstitial
        // helper.
        Podcast37060_PlaylistManager.setCurrentPlaylist(playlist);
        final StartActivityAction action = new StartActivityAction(this, intent);
        AdBannerHelper.showInterstitial(this, action);
    }


    /**
     * Builds the per-track menu from the cache state and the player state. Cache actions appear
     * only while the cache service is bound.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Nothing is added without a playlist or for an invalid position.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.get(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // There are two layouts. A remote item that is not yet cached gets download, cancel,
            // stream, pause, stop and rewind entries. A local or cached item gets play, pause,
            // stop, rewind and delete.
            if (cacheService != null) {
                if (audioItem != null && audioItem.isRemote() && !audioItem.isLocalFile() &&
                        !cacheService.isCached(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        CacheItem.CacheStatus downloadStatus;
                        // Example: a NONE record allows download, while QUEUED, DOWNLOADING,
                        // DOWNLOADED or PLAYING forbid it. A STREAMING record allows a plain
                        // download but hides download-and-play.
                        boolean canDownload = cacheService != null
                                && (downloadStatus = cacheService.getItemState(audioItem.uri)) != CacheItem.CacheStatus.QUEUED
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADING
                                && downloadStatus != CacheItem.CacheStatus.DOWNLOADED
                                && downloadStatus != CacheItem.CacheStatus.PLAYING;
                        if (canDownload) {
                            if (cacheService.getItemState(audioItem.uri) != CacheItem.CacheStatus.STREAMING) {
                                menu.add(CACHE_MENU_DOWNLOAD_AND_PLAY, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(CACHE_MENU_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getItemState(audioItem.uri) == CacheItem.CacheStatus.DOWNLOADING) {
                        menu.add(CACHE_MENU_CANCEL_DOWNLOAD, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheStatus streamStatus;
                    // Streaming is offered unless the record is already STREAMING, DOWNLOADING,
                    // DOWNLOADED or PLAYING.
                    boolean canStream = cacheService != null
                            && (streamStatus = cacheService.getItemState(audioItem.uri)) != CacheItem.CacheStatus.STREAMING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADING
                            && streamStatus != CacheItem.CacheStatus.DOWNLOADED
                            && streamStatus != CacheItem.CacheStatus.PLAYING;
                    if (canStream) {
                        menu.add(CACHE_MENU_STREAM, position, Menu.NONE, R.string.audio_context_menu_stream);
                    }
                    boolean playlistIsActive =
                        audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    if (playlistIsActive && audioService.isPlaying()) {
                        menu.add(CACHE_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the playing track when the service position is past 0,
                    // and for any other track when a stored progress above 0 exists.
                    if (playlistIsActive && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(CACHE_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CACHE_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CACHE_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                } else {
                    boolean playlistIsActive =
                        audioService != null && playlist.matches(audioService.getPlaylist()) &&
                            playlist.isCurrent(position);
                    // Uses the playlist's own state, which mirrors the service after adoption or
                    // reconcilePlaylist. Play is offered unless this track is active and Playing.
                    AudioService.PlaybackState playbackState = playlist.state;
                    if (!playlistIsActive ||
                            playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(CACHE_MENU_PLAY, position, Menu.NONE, R.string.audio_context_menu_play);
                    }
                    if (playlistIsActive) {
                        if (playbackState == AudioService.PlaybackState.Playing ||
                                playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(CACHE_MENU_PAUSE, position, Menu.NONE, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(CACHE_MENU_STOP, position, Menu.NONE, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getCurrentPosition() > 0) {
                            menu.add(CACHE_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(CACHE_MENU_REWIND, position, Menu.NONE, R.string.audio_context_menu_rewind);
                    }
                    if (audioItem != null && cacheService.isCached(audioItem.uri)) {
                        menu.add(CACHE_MENU_DELETE, position, Menu.NONE, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is offered for every valid position, whether or not the cache service is
            // bound.
            if (shareMenuEnabled) {
                menu.add(SHARE_MENU, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * If the menu is not built yet, the request is kept in startProgressWhenActionReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void showRefreshProgress() {
        startProgressWhenActionReady = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.menu_item_progress);
            startProgressWhenActionReady = false;
        }
    }
    
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenActionReady = false;
    }

    /**
     * Only MEDIA_MOUNTED counts; read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        }
        return false;
    }    

    // Hands the freshly loaded playlist to the audio service, keeping the service's current track when it is still there.
    private void reconcilePlaylist(Playlist newPlaylist) {
        // Does nothing without a service or a new playlist. The new playlist takes the service's
        // playback state when the service already has a playlist, unless that is another one.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isLoggingEnabled();
                // If the service's playlist is the very object held here, the indices already
                // agree and only the state is copied. Otherwise nothing happens unless it matches
                // the new playlist.
                if (!audioPlaylist.isIdentical(playlist)) {
                    if (!audioPlaylist.matches(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted while it still points at the service's
                    // current item. Otherwise that item is searched in the new playlist, first as
                    // an item and then by URI. Example: a service index of -1, with the item found
                    // at 5 in the new list, makes 5 current.
                    int trackIndex = audioPlaylist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(audioPlaylist.get(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newPlaylist.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index that is -1 or outside the new playlist leaves its current index
                    // untouched.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.state = audioService.getState();
            }
            // Reached even when the service has no playlist, so a fresh service is handed the new
            // one.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * The refresh action item; null while the menu is not built or has no refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that arrived before the menu existed; it is saved in the instance state.
     */
    private boolean startProgressWhenActionReady;
    /**
     * True when the refresh action belongs in the menu, which is the case for expandable
     * playlists.
     */
    private boolean needRefreshAction;

    /**
     * Applies the manager's replies. LOADED and EXPANDED both adopt the manager's playlist; LOADED
     * also saves it, and EXPANDED hides the spinner. NOT_LOADED falls back to expanding, and an
     * ERROR with status ERROR_EXPANDING hides the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it records whether the service was
                // idle or on the old playlist. Only in that case is the new playlist pushed to the
                // service below.
                boolean serviceIdleOrOnThisPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                // The adopted playlist always gets repeat OFF and the current shuffle mode,
                // whatever it was saved with.
                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = currentShuffleMode();
                Playlist newPlaylist = Podcast37060_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;
                    reconcilePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (serviceIdleOrOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if (
                    "net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if (
                    "net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceIdleOrOnThisPlaylist =
                        audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().matches(playlist));

                Playlist.RepeatMode previousRepeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode previousShuffle = currentShuffleMode();
                Playlist newPlaylist = Podcast37060_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = previousRepeat;
                    playlist.shuffleMode = previousShuffle;
                    reconcilePlaylist(playlist);
                    refreshPlaylistView();
                    
                    if (serviceIdleOrOnThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                hideRefreshProgress();
            } else if ("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.norritix.ayatruqyah.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant.
                    PlaylistStatus state = PlaylistStatus.valueOf(status);
                    switch (state) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Keeps the list in step with the cache. Status changes and a reload of either cache file
     * redraw it, and the reload also rescans. A deletion shows a toast only for URIs in this
     * playlist, and errors show the service's message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String toastText = null;
            if ("net.norritix.ayatruqyah.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.norritix.ayatruqyah.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOfUri(uri);
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (playlist != null && playlist.indexOfUri(uri) != -1) {
                        Toast.makeText(Podcast37060.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (fileName != null && (fileName.equals(
                            "audio_cache.dat") ||
                        fileName.equals(CACHE_FILENAME))) {
                    cacheStatusTask = new CacheStatusTask();
                    if (cacheStatusTask != null) {
                        cacheStatusTask.execute();
                    }
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }                
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR".equals(action)) {
                toastText = intent.getStringExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE");
                if (toastText != null && toastText.length() > 0) {
                    Toast.makeText(Podcast37060.this, toastText,
                        Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.norritix.ayatruqyah.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.norritix.ayatruqyah.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Ignores every broadcast unless the service plays this playlist. State changes redraw the
     * list, position changes move the seek bar and time label when the seek bar exists, and an
     * error message becomes the status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistActive()) { return; }

            if ("net.norritix.ayatruqyah.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("net.norritix.ayatruqyah.extra.STATE");
                intent.getIntExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.norritix.ayatruqyah.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int position = intent.getIntExtra(
                        "net.norritix.ayatruqyah.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeText == null) {
                        currentTimeText = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeText != null) {
                        currentTimeText.setText(FormatUtils.formatMillis(position));
                    }
                }
            } else if ("net.norritix.ayatruqyah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("net.norritix.ayatruqyah.broadcast.TRACK_CHANGED".equals(action)) {  
            } else if ("net.norritix.ayatruqyah.broadcast.ERROR".equals(action)) {
                String errorMessage = 
                    intent.getStringExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE");
                if (errorMessage != null) { 
                    showStatusText(errorMessage);
                }
            }
        }
    }

    /**
     * Updates the seek bar and time label from the service, then reposts itself every 1000 ms
     * while playing. It stops once playback stops or the seek bar is gone. A position of -1 shows
     * "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(
                                FormatUtils.formatMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each run flips the current-time label between visible and invisible, starting with
     * invisible. Nothing changes while the label reference is null.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        private boolean visible;

        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(visible? View.VISIBLE : View.INVISIBLE);
                visible = !visible;
            }
        }
    });

    /**
     * Background scan of the playlist against the cache. For each track with a cache record, it
     * reconciles pinning with the file on disk. When the audio service is known, it also queues
     * auto-downloads and sets playback states from the player. It returns whether any record
     * changed, and onPostExecute redraws only then.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // Read once: onStop may null the field while this scan runs.
            final AudioCacheService cacheService = Podcast37060.this.cacheService;
            boolean needsUpdate = false;
            if (playlist != null && cacheService != null) {
                final boolean canCache = NetworkUtil.canCache();
                final boolean autoDownload = NetworkUtil.canAutoDownload();
                if (audioService != null) {
                    boolean playlistIsActive = playlist.matches(audioService.getPlaylist());
                    // When another playlist is active, the empty item makes every isSameAs test
                    // false, so no track here is treated as current.
                    AudioItem currentAudioItem = playlistIsActive? audioService.getCurrentItem() : AudioItem.empty();
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            boolean isCurrentItem = audioItem.isSameAs(currentAudioItem);
                            if (cacheService.hasItem(audioUri)) {
                                CacheItem item = cacheService.getItem(audioUri);
                                // A pinned record is unpinned when caching is not allowed or its
                                // file is missing. An unpinned DOWNLOADED record is pinned when
                                // its file exists and otherwise reset to NONE. Example: a
                                // DOWNLOADED record whose file was removed becomes NONE and shows
                                // as not cached.
                                if (item.pinned) {
                                    boolean cached = canCache &&
                                        cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(audioUri)).exists();
                                    if (!cached) {
                                        cacheService.setPinned(audioUri, false);
                                        needsUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cached = canCache &&
                                        cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(audioUri)).exists();
                                    if (cached) {
                                        cacheService.setPinned(audioUri, true);
                                    } else {
                                        cacheService.setItemState(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }
                                CacheItem.CacheStatus cacheStatus = item.status;
                                // Queued remote, non-live tracks are downloaded when the network
                                // allows automatic downloads.
                                if (autoDownload && cacheStatus == CacheItem.CacheStatus.QUEUED) {
                                    if (audioItem.isRemote() && !audioItem.type.isLive()) {
                                        cacheService.download(audioItem.uri, false);
                                    }
                                } else if (cacheStatus == CacheItem.CacheStatus.PLAYING ||
                                                cacheStatus == CacheItem.CacheStatus.STREAMING) {
                                    if (!playlistIsActive || !isCurrentItem) {
                                        cacheService.setItemState(audioUri,
                                                CacheItem.CacheStatus.STOPPED);
                                        needsUpdate = true;
                                    }
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped player leaves the
                            // record unchanged.
                            if (playlistIsActive && isCurrentItem) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(audioUri, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        cacheService.setItemState(audioUri, CacheItem.CacheStatus.PLAYING);
                                    }
                                    needsUpdate = true;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(audioUri, CacheItem.CacheStatus.PAUSED);
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pinning checks run; playback states and
                    // auto-downloads are left alone.
                    int count = playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem audioItem = playlist.get(i);
                        if (audioItem != null) {
                            String audioUri = audioItem.uri;
                            if (cacheService.hasItem(audioUri)) {
                                CacheItem item = cacheService.getItem(audioUri);
                                if (item.pinned) {
                                    boolean cached = canCache &&
                                        cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(audioUri)).exists();
                                    if (!cached) {
                                        cacheService.setPinned(audioUri, false);
                                        needsUpdate = true;
                                    }
                                } else if (item.status == CacheItem.CacheStatus.DOWNLOADED) {
                                    boolean cached = canCache &&
                                        cacheService != null &&
                                        item.fileName != null && item.fileName.length() > 0 &&
                                        new File(cacheService.getFilePath(audioUri)).exists();
                                    if (cached) {
                                        cacheService.setPinned(audioUri, true);
                                    } else {
                                        cacheService.setItemState(audioUri, CacheItem.CacheStatus.NONE);
                                    }
                                    needsUpdate = true;
                                }
                            }
                        }
                    }
                }
            } else if (playlist != null) {
                AudioCacheService service = Podcast37060.this.cacheService;
            }
            return needsUpdate;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Skips the redraw when the task was cancelled, when nothing changed, or when the list
            // is gone.
            if (!isCancelled() && result && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }
}
