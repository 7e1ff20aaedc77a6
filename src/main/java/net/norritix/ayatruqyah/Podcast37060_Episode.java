/*
 * Shows one episode of a podcast playlist, with play and pause controls, a seek bar, time and
 * status labels, and menus to download, cancel, delete, rewind, stop and share. In onStart it
 * takes the shared playlist, shows the chosen track, binds the audio playback service and the
 * audio cache service, and registers three local broadcast receivers. In onStop it unbinds both
 * services and unregisters the receivers. The service connections and the receivers feed playback
 * state, positions and download progress back into the views. trackIndex is the episode on screen.
 * It can differ from the playlist's current index, which follows the track the service is playing.
 * The seek bar and the status line are driven from both services by the helper methods below.
 */
package net.norritix.ayatruqyah;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast37060_Episode extends AndromoActivity {
    /**
     * Ids for the long-press context menu. onCreateContextMenu adds entries under these ids,
     * addMenuItemIfMissing uses them to skip duplicates, and onContextItemSelected switches on
     * them, so each value must stay unique within this set.
     */
    private static final int CONTEXT_PLAY_DOWNLOAD = 11;
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Gates the two download entries of the context menu, and in onPrepareOptionsMenu it decides
     * whether the download, cancel and delete options items may be shown at all.
     */
    private static boolean downloadsEnabled;

    /**
     * Static and shared by every instance; its only use here is the parent-reachability check.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();

    /**
     * Position of the list screen inside the activity class array, found in onCreate. It stays -1
     * when no entry matches, and showTrack passes it to the title lookup.
     */
    int activityIndex = -1;

    /**
     * Set from the playlist manager in onStart or onNewIntent, or from the service when nothing is
     * set yet. When the service already holds a matching list, onServiceConnected swaps this field
     * for the service's own instance, so current index and state changes made by the service
     * become visible here.
     */
    private Playlist playlist;
    /**
     * Index of the episode on screen; -1 means none yet. It is only changed by showTrack, which
     * skips indices the playlist has no item for, and by the saved-state restore in onCreate.
     */
    private int trackIndex = -1;
    /**
     * The share options item is only kept in the menu while this is true; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareEnabled = false;
    /**
     * Source used by the play button and the plain play context item. onStart overwrites it each
     * time from the podcast preferences, so STREAM only applies until the first onStart.
     */
    private PlaybackSource playbackSource = PlaybackSource.STREAM;

    /**
     * Posts the delayed status restore that follows a DELETED broadcast.
     */
    private final Handler handler = new Handler();
    /**
     * A bound flag is set once the connection callback has a service; a binding flag is set when
     * bindService is issued. onStart checks both to avoid a second bind while one is pending, and
     * onStop clears both after unbinding.
     */
    private boolean audioServiceBound;
    private boolean audioBinding;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheServiceBound, cacheBinding;
    private FileDownloaderReceiver downloadReceiver;
    private AudioServiceReceiver audioReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    /**
     * Set in onCreate. All three receivers are registered with it in onStart and unregistered in
     * onStop, so broadcasts only reach this screen between those two calls.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Background colour of the controls and header, taken from the toolbar swatch. activeColor
     * tints icons and labels and is replaced by applyColorScheme.
     */
    private int toolbarColor;
    private int activeColor = 0xDFFFFFFF;
    /**
     * View references looked up lazily by the setter helpers. onStop clears statusText and
     * seekBar, so they are found again after the activity restarts.
     */
    private TextView totalTimeText;
    private TextView currentTimeText;
    private TextView statusText;
    private SeekBar seekBar;

    /**
     * Play and pause each have their own button. The container view swaps its click listener
     * between the two listeners below in setPlayPauseVisibility.
     */
    private ImageButton playButton, pauseButton;
    private View buttonsView;
    /**
     * Options menu items kept from onCreateOptionsMenu so their visibility can be changed later
     * without a menu lookup. They stay null until the menu is created, and every helper checks for
     * that.
     */
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem, cancelDownloadItem;
    private MenuItem deleteItem;
    private ProgressBar downloadProgress;

    /**
     * Single instances reused for every swap, so the container view and the two buttons share the
     * same handlers.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    // Toggles the current time label on and off while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Visibility the blink runnable applies on its next tick. It is flipped after each tick, so
     * consecutive ticks alternate between VISIBLE and INVISIBLE.
     */
    private boolean blinkVisible;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast37060_activity_title);
    }

    /**
     * Receives playback broadcasts from the audio service and keeps the controls, the seek bar,
     * the saved progress and the shown track in step with it.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // State changes are only applied when they come from player type 2, the playlist's
            // current index is the shown track, and the broadcast item is the same as the
            // playlist's current item. Any other state change, including one from another player
            // type, puts the controls back to idle: seek bar at zero, play button shown and
            // blinking stopped.
            if ("net.norritix.ayatruqyah.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.norritix.ayatruqyah.extra.STATE");
                int type = intent.getIntExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("net.norritix.ayatruqyah.extra.CURRENT_ITEM");

                if (type == 2 &&
                        playlist != null &&
                        currentItem != null &&
                        playlist.getCurrentIndex() == trackIndex &&
                        currentItem.isSameAs(playlist.getCurrentItem())) {
                    // Enum.valueOf throws when stateStr is null or names no PlaybackState
                    // constant, so the service must send a constant name. Playing also refreshes
                    // the go-to-track item, because the playing track may now differ from the
                    // shown one.
                    onPlaybackStateChanged(AudioService.PlaybackState.valueOf(stateStr));

                    if (AudioService.PlaybackState.valueOf(stateStr) ==
                            AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    resetSeekBar();
                    setPlayPauseVisibility(false);
                    stopBlinking();
                }
            } else if ("net.norritix.ayatruqyah.broadcast.POSITION_CHANGED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILE");

                if (isCurrentFile(filename)) {
                    int progress = intent.getIntExtra("net.norritix.ayatruqyah.extra.SEEK_POSITION", 0);

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatMillis(progress));
                    }

                    if (cacheService != null) {
                        cacheService.setProgress(filename, progress);
                    }
                }
            } else if ("net.norritix.ayatruqyah.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // ignored
            } else if ("net.norritix.ayatruqyah.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service when it moves to another track. A missing extra gives -1,
                // and showTrack leaves the screen alone when the playlist has no item for that
                // index.
                int newTrackIndex = intent.getIntExtra("net.norritix.ayatruqyah.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("net.norritix.ayatruqyah.broadcast.ERROR".equals(action)) {
                // A playback error is shown as the ERROR cache status, but only while the audio
                // service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Bound to the pause button and to the container while playing; it only pauses when the
     * service is on the shown track.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    /**
     * Plays with the preference-based source, so a tap may stream or queue a download depending on
     * playbackSource and the cache state.
     */
    final class PlayClickListener implements View.OnClickListener {
        @Override
        public final void onClick(View v) {
            playTrack(playbackSource);
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Receives cache service broadcasts. Every branch except LOADED compares the sent URI with
     * getCurrentUri, so events for other episodes are ignored. getCurrentUri returns an empty
     * string when nothing is shown, and the length checks stop an empty URI from ever matching.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.norritix.ayatruqyah.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILENAME");
                if (filename != null) {
                    // These are the two cache file names passed to setCurrent and mergeAndDelete
                    // when the cache service connects. A load of either one can change what counts
                    // as cached, so the menu items are recomputed.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast37060_cache.dat")) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "net.norritix.ayatruqyah.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();

                        showCacheStatus(CacheItem.CacheStatus.DOWNLOADED);

                        if (cacheService != null && playlist != null) {
                            int currentProgress = -1;
                            if (audioService != null) {
                                currentProgress = audioService.getCurrentPosition();
                            }

                            if (currentProgress != -1) {
                                cacheService.updateItem(filename, currentProgress, CacheItem.CacheStatus.DOWNLOADED);
                            } else {
                                cacheService.setItemState(filename, CacheItem.CacheStatus.DOWNLOADED);
                            }
                        }
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.DELETED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        showStatusText(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public final void run() {
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheItem.CacheStatus.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheItem.CacheStatus.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getItemState(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getItemState(getCurrentUri()));
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        Toast.makeText(Podcast37060_Episode.this, context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String error = intent.getStringExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE");
                        if (error != null && error.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, error));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.norritix.ayatruqyah.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FILE");
                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String status = intent.getStringExtra("net.norritix.ayatruqyah.extra.STATUS");
                        if (status != null) {
                            showCacheStatus(CacheItem.CacheStatus.valueOf(status));
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives byte-level progress, cancel and error broadcasts from the file downloader for the
     * shown episode's URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.norritix.ayatruqyah.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String source = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (source.equals(getCurrentUri())) {
                        long progress = intent.getLongExtra("net.norritix.ayatruqyah.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("net.norritix.ayatruqyah.extra.TOTAL_BYTES", 0);

                        // A positive total means the size is known: the text shows done-of-total
                        // and the bar is updated. With no total, only the bytes received so far
                        // are shown and the bar is left alone.
                        if (totalBytes > 0) {
                            showStatusText(FormatUtils.formatProgress(context, progress, totalBytes,
                                    context.getString(R.string.downloading_x_of_y_bytesize)));

                            // ProgressBar takes int values, so both byte counts go through the
                            // same conversion before setMax and setProgress.
                            int progressInt = FormatUtils.toProgressValue(progress);
                            int totalBytesInt = FormatUtils.toProgressValue(totalBytes);

                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalBytesInt);
                                downloadProgress.setProgress(progressInt);
                                // The bar is hidden once progress reaches the maximum, so a
                                // finished download leaves no full bar on screen.
                                if (progressInt >= totalBytesInt) {
                                    downloadProgress.setVisibility(View.GONE);
                                } else {
                                    downloadProgress.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            showStatusText(FormatUtils.formatBytes(context, progress,
                                    context.getString(R.string.downloading_x_bytesize)));
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.norritix.ayatruqyah.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String source = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");
                if (source != null && source.length() > 0) {
                    if (source.equals(getCurrentUri())) {
                        showCacheStatus(CacheItem.CacheStatus.CANCELLED);
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("net.norritix.ayatruqyah.FileDownloader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.norritix.ayatruqyah.extra.FROM_URI");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUri())) {
                        String error = intent.getStringExtra("net.norritix.ayatruqyah.extra.ERROR_MESSAGE");

                        if (error != null && error.length() > 0) {
                            showStatusText(context.getString(R.string.error_message, error));
                        } else {
                            showCacheStatus(CacheItem.CacheStatus.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Connection to the audio service. On connect it reconciles this screen's playlist with the
     * one the service holds, then updates the menu and the blinking state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder exposes the service through a reference whose get() may return null. Then
            // the method returns before marking the service bound.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            if (audioService == null) {
                return;
            }

            audioServiceBound = true;
            // The seek bar is refreshed first, using the playlist as it was before reconciliation.
            updateSeekBar();
            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0)) {
                    // A matching service list replaces this field, so later index and state
                    // changes made by the service are seen here directly.
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                    } else {
                        // A different list is only pushed to the service while it is not
                        // preparing, playing or paused, so another screen's playback is not cut
                        // off.
                        if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                                (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                                (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // An empty or absent service playlist is always replaced, and the player type
                    // is set to 2, the value the state receiver checks before it applies state
                    // changes to this screen.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Rebuilds the options menu now that audioService is set, so onPrepareOptionsMenu
                // can decide on the go-to-track item.
                supportInvalidateOptionsMenu();

                if (audioService != null) {
                    // Resumes the paused blink when the service is paused on the shown track,
                    // because the state broadcast that would start it may have come before the
                    // receiver existed.
                    if (playlist.getCurrentIndex() == trackIndex) {
                        if (audioService.state == AudioService.PlaybackState.Paused) {
                            AudioItem item = playlist.getCurrentItem();
                            if ((item != null) && (item.isSameAs(audioService.getCurrentItem()))) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String classname = Podcast37060_Episode.this.getClass().getName();
                    if (classname.equals(servicePlaylist.activityClassName) ||
                            classname.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            audioServiceBound = false;
            audioService = null;
        }
    };

    /**
     * Connection to the audio cache service. On connect it selects the cache files and then
     * refreshes status, seek position and download items for the shown track.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheServiceBound = true;

            if (cacheService != null) {
                // setCurrent is called before mergeAndDelete, the same order onStart uses when the
                // service is already bound.
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast37060_cache.dat");

                if (playlist != null) {
                    // playlist.get is also called when trackIndex is -1; a null item skips the
                    // status and seek restore, but the menu items are still updated.
                    AudioItem item = playlist.get(trackIndex);
                    if (item != null) {
                        refreshStatusFor(item.uri);

                        // The saved progress is only restored when the service is not already on
                        // this track. Otherwise the live position from the service, set by
                        // updateSeekBar, would be overwritten with an older stored value.
                        boolean currentPlaying = false;
                        if (audioService != null) {
                            if ((playlist.matches(audioService.getPlaylist())) &&
                                    (audioService.currentTrackIndex == trackIndex)) {
                                currentPlaying = true;
                            }
                        }

                        if (!currentPlaying) {
                            restoreSeekProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheServiceBound = false;
            cacheService = null;
        }
    };

    /**
     * Polls the service once a second while it plays. The position is only applied when the
     * service is on the shown track, and the runnable schedules itself again only while isPlaying
     * is true, so pausing or stopping ends the chain.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {

                    boolean playingCurrent = false;
                    if ((playlist != null) && (playlist.matches(audioService.getPlaylist()))) {
                        playingCurrent = true;
                    }
                    if ((playingCurrent) && (audioService.currentTrackIndex == trackIndex)) {
                        int pos = audioService.getCurrentPosition();
                        // Zero or negative positions show as 0:00 with the bar at the start.
                        if (pos > 0) {
                            seekBar.setProgress(pos);
                            setCurrentTime(FormatUtils.formatMillis(pos));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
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
     * Fills every episode view for the given index and then syncs status, seek position, menus and
     * play state. Nothing changes, trackIndex included, when the playlist has no item at that
     * index.
     */
    private void showTrack(int index) {
        if (playlist != null) {
            AudioItem item = playlist.get(index);

            if (item != null) {
                this.trackIndex = index;

                String title = item.title;
                String description = item.description;
                String filename = item.uri;
                String dateStr = "";
                // The date is shown relative to now with minute resolution and abbreviated units.
                // When DateParser cannot parse it, the raw string is shown instead.
                if ((item.date != null) && (item.date.length() > 0)) {
                    Date d = DateParser.parse(item.date);
                    Date currentDate = new Date();
                    if (d != null) {
                        dateStr = DateUtils.getRelativeTimeSpanString(d.getTime(),
                                currentDate.getTime(), DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateStr = item.date;
                    }
                }

                TextView textView = (TextView) findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(title);
                }

                textView = (TextView) findViewById(R.id.track_text);
                if ((trackIndex != -1) && (playlist != null)) {
                    // The x-of-y string is one-based. For example trackIndex 2 in a 10-item list
                    // passes 3 and 10.
                    String trackInfo = getString(R.string.x_of_y, (trackIndex + 1), playlist.size());
                    if (textView != null) {
                        textView.setText(trackInfo);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.date_text);
                if ((dateStr != null) && (dateStr.length() > 0)) {
                    if (textView != null) {
                        textView.setText(dateStr);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    // A null description shows the no-description string instead of an empty view.
                    textView.setText((description != null ?
                            description : getString(R.string.no_description)));
                }

                // The heading, divider line and artist text are shown together only when
                // artistInfo is non-empty; otherwise all three are GONE.
                TextView artistHeadingTextView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = (View) findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artistInfo = "";
                if ((artistInfo != null) && (artistInfo.length() > 0)) {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistInfo);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingTextView != null) {
                        artistHeadingTextView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache. The download bar is kept only while this file is
                // downloading, so switching tracks hides a bar that belongs to another download.
                refreshStatusFor(filename);

                if (getCacheStatus(filename) != CacheItem.CacheStatus.DOWNLOADING) {
                    hideDownloadProgress();
                }

                restoreSeekProgress(filename);

                // Item durations are in seconds, while seek positions are in milliseconds, so the
                // max is scaled by 1000; 95 seconds gives a max of 95000. With a duration of zero
                // or less, the previous max and total label stay as they were.
                if (item.duration > 0) {
                    setTotalTime(FormatUtils.formatSeconds(item.duration));

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                // Menus and the play state are updated last, because they depend on the trackIndex
                // set above.
                updateGotoTrackItem();
                updateDownloadMenuItems();
                syncPlaybackState();
                getActivityTitleForAnalytics();
                String podcastTitle = "Podcast ("
                    + ActivityTitles.getTitle(this, activityIndex) + ")";
            }
        }
    }

    /**
     * Does nothing while the cache service is unbound, which leaves the last status text in place.
     */
    private void refreshStatusFor(String filename) {
        if (cacheService != null) {
            showCacheStatus(cacheService.getItemState(filename));
        }
    }

    /**
     * False for null or empty names, so broadcasts without a URI never match even when no episode
     * is shown.
     */
    private boolean isCurrentFile(String filename) {
        return ((filename != null) && (filename.length() > 0) &&
                (filename.equals(getCurrentUri())));
    }

    /**
     * True when the service holds this playlist and its track index is the shown one.
     * isServiceOnPlaylist drops the track check. isOnCurrentTrack does not look at the service at
     * all and compares the playlist's own current index.
     */
    private boolean isServiceOnShownTrack() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
    }

    private boolean isServiceOnPlaylist() {
        return ((audioService != null) && (playlist != null) &&
                (playlist.matches(audioService.getPlaylist())));
    }

    private boolean isOnCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * Only positive saved positions are applied. A saved zero or an unknown file leaves the bar
     * and the label as they were.
     */
    private void restoreSeekProgress(String filename) {
        if (cacheService != null) {
            int progress = cacheService.getProgress(filename);
            if (progress > 0) {
                SeekBar seekBar = getSeekBar();
                if (seekBar != null) {
                    seekBar.setProgress(progress);
                    setCurrentTime(FormatUtils.formatMillis(progress));
                }
            }
        }
    }

    /**
     * Looks the progress bar up only when the field is still null.
     */
    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    /**
     * The go-to-track item is shown when the service plays this playlist but the playlist's
     * current index is not the shown track. The menu is only invalidated when the visibility
     * actually changes, so repeated calls do not rebuild it.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem != null) {
            boolean currentlyVisible = gotoTrackItem.isVisible();

            boolean showMenuItem = false;

            if ((audioService != null) && (trackIndex != -1) &&
                    isServiceOnPlaylist() && !isOnCurrentTrack()) {
                showMenuItem = true;
            }

            if (currentlyVisible != showMenuItem) {
                gotoTrackItem.setVisible(showMenuItem);

                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showStatusText(String text) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(text);
        }
    }

    /**
     * Sets each download-related item to its desired visibility, but only touches items whose
     * visibility differs and invalidates once at the end. For example, with download visible and
     * the file now cached, isStreamable is false, the desired state is hidden, and
     * setVisible(false) runs. onPrepareOptionsMenu then recomputes the same items.
     */
    private void updateDownloadMenuItems() {
        boolean changes = false;

        if ((cacheService != null) && (playlist != null)) {
            String filename = getCurrentUri();
            AudioItem item = playlist.get(trackIndex);
            boolean isStreamable = ((item != null) && (item.canStream()) &&
                    (!cacheService.isCached(filename)));
            if (downloadItem != null) {
                boolean downloadVisible = downloadItem.isVisible();

                if (downloadVisible != (isStreamable && isDownloadable(filename))) {
                    downloadItem.setVisible(!downloadVisible);
                    changes = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean cancelDownloadVisible = cancelDownloadItem.isVisible();

                if (cancelDownloadVisible != (isStreamable && isDownloading(filename))) {
                    cancelDownloadItem.setVisible(!cancelDownloadVisible);
                    changes = true;
                }
            }

            if (deleteItem != null) {
                boolean deleteVisible = deleteItem.isVisible();
                if (deleteVisible != (isStreamable && cacheService.isCached(getCurrentUri()))) {
                    deleteItem.setVisible(!deleteVisible);
                    changes = true;
                }
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    changes = true;
                }
            }

            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    changes = true;
                }
            }

            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    changes = true;
                }
            }
        }

        if (changes) {
            supportInvalidateOptionsMenu();
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(text);
        }
    }

    private void setCurrentTime(String text) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(text);
        }
    }

    /**
     * Puts the bar and the current-time label back to zero; the total time is left as it is.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTime("0:00");
    }

    /**
     * Re-reads the seek bar view on each call, shows the live service position when the service is
     * prepared on the shown track, and otherwise shows the progress saved in the cache. It also
     * installs the drag listener and sets the play or pause button.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar != null) && (audioService != null)) {
            boolean isPlaylistPlaying = ((playlist != null) &&
                    (playlist.matches(audioService.getPlaylist())));
            boolean isFilePlaying = isPlaylistPlaying &&
                    (audioService.currentTrackIndex == trackIndex);

            // The max comes from the service's duration here, which replaces the item-duration max
            // set in showTrack.
            if (audioService.isPrepared() && isFilePlaying) {
                seekBar.setMax(audioService.getDuration());
                int pos = audioService.getCurrentPosition();
                if (pos > 0) {
                    seekBar.setProgress(pos);
                    setCurrentTime(FormatUtils.formatMillis(pos));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }

                int duration = audioService.getDuration();
                setTotalTime((duration > 0 ?
                        FormatUtils.formatMillis(duration) : "0:00"));

                if (audioService.isPlaying()) {
                    // Each call while playing posts another progressUpdater run one second later.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // When not playing this track, the bar shows the saved position. Without a cache
                // service or an item it is set to zero, and the time label is left unchanged.
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.get(trackIndex);
                }
                if ((cacheService != null) && (item != null)) {
                    int pos = cacheService.getProgress(item.uri);
                    if (pos > 0) {
                        seekBar.setProgress(pos);
                        setCurrentTime(FormatUtils.formatMillis(pos));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }

            // User drags seek the service only when it is on the shown track. Either way the new
            // position is stored in the cache, and the next playTrack reads it back from the bar
            // through getSeekPosition and sends it as SEEK_TO.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress,
                                                    boolean fromUser) {
                    if (fromUser && (audioService != null)) {
                        if (((playlist != null) &&
                                (playlist.matches(audioService.getPlaylist()))) &&
                                (audioService.currentTrackIndex == trackIndex)) {
                            audioService.seekTo(progress);
                        }

                        setCurrentTime(FormatUtils.formatMillis(progress));

                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            // Shows pause only when the service is playing and on this track; any other case shows
            // play.
            boolean playing = false;
            if (audioService.isPlaying() && isFilePlaying) {
                playing = true;
            }
            setPlayPauseVisibility(playing);
        }
    }

    /**
     * Maps a playback state from the service to the controls, the blinking label and the status
     * line. For Playing and Stopped, a cache status other than NONE, such as DOWNLOADED, is shown
     * instead of the plain state.
     */
    private void onPlaybackStateChanged(AudioService.PlaybackState state) {
        setPlayPauseVisibility(state == AudioService.PlaybackState.Playing);

        if (state == AudioService.PlaybackState.Playing) {
            updateSeekBar();
            stopBlinking();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(),
                    CacheItem.CacheStatus.PLAYING);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            showCacheStatus(CacheItem.CacheStatus.PAUSED);
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetSeekBar();
            stopBlinking();
            CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(),
                    CacheItem.CacheStatus.STOPPED);
            showCacheStatus(status);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();
            if (playlist != null) {
                AudioItem item = playlist.get(trackIndex);
                if (item != null && item.canStream() &&
                        ((cacheService == null) || (!cacheService.isCached(item.uri)))) {
                    showStatusText(getString(R.string.buffering));
                }
            }
        }
    }

    /**
     * Applies the same mapping as onPlaybackStateChanged, but reads the state straight from the
     * service. It is called from showTrack, when there is no broadcast to react to.
     */
    private void syncPlaybackState() {
        if (audioService != null) {
            boolean playing = audioService.isPlaying();
            setPlayPauseVisibility(playing);

            AudioService.PlaybackState state = audioService.getState();

            if (state == AudioService.PlaybackState.Playing) {
                updateSeekBar();
                stopBlinking();
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(),
                        CacheItem.CacheStatus.PLAYING);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Paused) {
                startBlinking();
                showCacheStatus(CacheItem.CacheStatus.PAUSED);
            } else if (state == AudioService.PlaybackState.Stopped) {
                resetSeekBar();
                stopBlinking();
                CacheItem.CacheStatus status = resolveCacheStatus(getCurrentUri(),
                        CacheItem.CacheStatus.STOPPED);
                showCacheStatus(status);
            } else if (state == AudioService.PlaybackState.Preparing) {
                stopBlinking();
                if (playlist != null) {
                    AudioItem item = playlist.get(trackIndex);
                    if (item != null) {
                        if (item.canStream()) {
                            if ((cacheService == null) || (!cacheService.isCached(item.uri))) {
                                showStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the cache's state when it is anything but NONE, otherwise the fallback. For example,
     * a cache state of NONE with fallback PLAYING gives PLAYING, while a cache state of DOWNLOADED
     * gives DOWNLOADED.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String filename, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status = CacheItem.CacheStatus.NONE;
        if (cacheService != null) {
            status = cacheService.getItemState(filename);
        }
        if (status != CacheItem.CacheStatus.NONE) {
            return status;
        }
        return fallback;
    }

    /**
     * Forces the label visible after stopping, so a blink that ended on its hidden phase does not
     * leave the time invisible. It does nothing until the label has been looked up.
     */
    private void stopBlinking() {
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    /**
     * Also switches the container's click listener, so tapping anywhere on it does the opposite of
     * the current state: pause while playing, play otherwise.
     */
    private void setPlayPauseVisibility(boolean playing) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(playing ? pauseClickListener : playClickListener);
        }

        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * True for any cache state other than QUEUED, DOWNLOADING, DOWNLOADED and PLAYING, for example
     * NONE, CANCELLED or ERROR. False while the cache service is unbound.
     */
    private boolean isDownloadable(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getItemState(filename);
        return ((status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING));
    }

    /**
     * Cancelling is offered for queued as well as running downloads, while isDownloading below
     * accepts only DOWNLOADING.
     */
    private boolean isQueuedOrDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getItemState(filename);
        return ((status == CacheItem.CacheStatus.QUEUED) ||
                (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    private boolean isDownloading(String filename) {
        if (cacheService == null) {
            return false;
        }
        CacheItem.CacheStatus status = cacheService.getItemState(filename);
        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * Returns an empty string, never null, when there is no playlist or no item at trackIndex.
     */
    private String getCurrentUri() {
        String result = "";
        if (playlist != null) {
            AudioItem item = playlist.get(trackIndex);
            if (item != null) {
                result = item.uri;
            }
        }
        return result;
    }

    /**
     * Returns 0 when the seek bar cannot be found, so playback then starts from the beginning.
     */
    private int getSeekPosition() {
        int seekPosition = 0;
        SeekBar seekBar = getSeekBar();
        if (seekBar != null) {
            seekPosition = seekBar.getProgress();
        }
        return seekPosition;
    }

    private CacheItem.CacheStatus getCacheStatus(String filename) {
        if (cacheService != null) {
            return cacheService.getItemState(filename);
        }
        return CacheItem.CacheStatus.NONE;
    }

    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return seekBar;
    }

    /**
     * STOPPED and READY clear the line, and every other status shows its own description.
     */
    private void showCacheStatus(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) ||
                    (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDescription(this));
            }
        }
    }

    /**
     * Hands the playlist to the service and either starts playback or queues a download. Demo and
     * local items always play. A streamable non-asset item plays when cached or when streaming is
     * requested, and otherwise starts an auto-playing download if isDownloadable allows it. Any
     * other item leaves startPlayback false.
     */
    private void playTrack(PlaybackSource source) {
        if ((playlist != null) && (playlist.isValidIndex(trackIndex))) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;

                // Marks the list as changed so the service treats it as new even when it is the
                // same instance.
                audioService.setPlaylistChanged(true);
            }

            AudioItem item = playlist.get(trackIndex);

            if (item != null) {
                boolean canStream = (item.canStream());
                boolean isDemo = item.isDemo();
                boolean isAsset = item.isAsset();
                boolean startPlayback = false;
                CacheItem.CacheStatus status = CacheItem.CacheStatus.PLAYING;

                if (isDemo || item.isLocalFile()) {
                    startPlayback = true;
                } else if (!isAsset && canStream) {
                    if (cacheService != null) {
                        if (cacheService.isCached(item.uri)) {
                            startPlayback = true;
                            // A cached file is labelled STREAMING only while the service is still
                            // streaming this same URI; otherwise the default PLAYING label stays.
                            if (audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isStreaming()) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                        } else if (source == PlaybackSource.STREAM) {
                            startPlayback = true;
                            // For a stream request the label is STREAMING unless the service is
                            // already playing this file from local storage.
                            if (!(audioService != null && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal())) {
                                status = CacheItem.CacheStatus.STREAMING;
                            }
                        } else if (isDownloadable(item.uri)) {
                            String filename = item.uri;
                            if (filename != null && filename.length() > 0) {
                                if (NetworkUtil.isStorageAvailable()) {
                                    // The current bar position is saved before the download
                                    // starts, so playback after the download can resume from it.
                                    cacheService.setProgress(item.uri, getSeekPosition());
                                    if (!cacheService.download(filename, true)) {
                                        Toast.makeText(this, getString(R.string.error_unable_to_start_download),
                                                Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(this, getString(R.string.error_external_storage_not_available),
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    } else {
                        Toast.makeText(this, getString(R.string.error_unable_to_access_cache),
                                Toast.LENGTH_LONG).show();
                    }
                }

                // The play intent carries the shown index, player type 2 and the bar position. The
                // same position is saved in the cache, so the POSITION_CHANGED updates continue
                // from it.
                if (startPlayback) {
                    Intent i = new Intent("net.norritix.ayatruqyah.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    i.putExtra("net.norritix.ayatruqyah.extra.TRACK_INDEX", trackIndex);
                    i.putExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();
                    i.putExtra("net.norritix.ayatruqyah.extra.SEEK_TO", seekPosition);

                    if (cacheService != null) {
                        cacheService.setProgress(item.uri, seekPosition);
                    }

                    showCacheStatus(status);

                    startAndBind(i);
                }
            }
        }
    }

    /**
     * Only pauses when the service is on the shown track. The PAUSED state is written to the cache
     * before the pause intent goes out.
     */
    private void pausePlayback() {
        boolean currentPlaying = false;
        if (audioService != null) {
            if ((playlist != null) &&
                    (playlist.matches(audioService.getPlaylist())) &&
                    (audioService.currentTrackIndex == trackIndex)) {
                currentPlaying = true;
            }
            if (currentPlaying) {
                if (cacheService != null) {
                    cacheService.setItemState(getCurrentUri(), CacheItem.CacheStatus.PAUSED);
                }
                Intent intent = new Intent("net.norritix.ayatruqyah.audio.action.PAUSE", null,
                        getApplicationContext(), AudioService.class);
                startService(intent);
            }
        }
    }

    /**
     * The service is started before it is bound, so playback keeps running after onStop unbinds.
     * When already bound, only the seek bar is refreshed.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!audioServiceBound) {
            audioBinding = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Parent reachability is decided by the shared navigation helper with the "material" key.
        return navHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.podcast_episode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast37060_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            // NO_ID keeps the inflated layout's own id.
            viewStub.setInflatedId(View.NO_ID);
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
            }
        }


        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Registering for a context menu makes a long press on each control open the audio
            // menu built in onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = (View) findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }


        // Finds the list screen's position in the class list by matching its fully qualified
        // name; the index stays -1 when no entry matches.
        if (activityIndex == -1) {
            int[] classIdArrays = {
                    R.array.activity_000_classes,
            };

            for (int arrayId : classIdArrays) {
                String[] classArray = getResources().getStringArray(arrayId);
                // Each array entry is prefixed with the package name and compared to the fixed
                // class name, so an entry holding just the part after the package prefix is the
                // one that matches.
                String classPrefix = getPackageName() + ".";
                int index = 0;
                for (String className : classArray) {
                    String classNameWithPackage = classPrefix + className;
                    if ("net.norritix.ayatruqyah.Podcast37060"
                            .equals(classNameWithPackage)) {
                        activityIndex = index;
                        break;
                    }
                    index++;
                }
                if (activityIndex != -1) {
                    break;
                }
            }
        }

        if (savedInstanceState != null) {
            // Restores the index saved under "Track". The track is only shown here if a playlist
            // is already set; otherwise onStart shows it once the playlist is loaded.
            trackIndex = savedInstanceState.getInt("Track");
            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        if ((playlist != null) && (trackIndex == -1)) {
            Intent intent = getIntent();
            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast37060_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyColorScheme derive the colour from the toolbar theme.
        applyColorScheme(-1);
    }

    /**
     * With -1 the colour is the contrast colour of the toolbar theme's primary colour, and
     * activeColor is left unchanged if the theme attribute resolves to 0. Any other value is used
     * as is. The icons are tinted with SRC_IN, which keeps their shapes and replaces their colour,
     * and the labels get the same colour as text.
     */
    private void applyColorScheme(int menuPrimaryColor) {
        if (menuPrimaryColor == -1) {
            int resourceId = ScreenUtils.getAttributeResourceId(this,
                    R.attr.toolbar_theme);
            if (resourceId != 0) {
                int primaryColor =
                        ScreenUtils.getPrimaryColor(this, resourceId);
                activeColor = ScreenUtils.getContrastColor(primaryColor);
            }
        } else {
            activeColor = menuPrimaryColor;
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }

        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int bodyTextColor) {
        // A primaryColor of -1 leaves the backgrounds as they are. The body text colour is applied
        // either way, and -1 there also means the theme-derived colour.
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(
                    R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }

            LinearLayout episodeHeader = (LinearLayout) findViewById(
                    R.id.episode_header);
            if (episodeHeader != null) {
                episodeHeader.setBackgroundColor(toolbarColor);
            }
        }

        applyColorScheme(bodyTextColor);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu == null) {
            return;
        }
        menu.setHeaderTitle(R.string.audio_context_menu_title);

        AudioItem item = null;

        if ((cacheService != null) && (playlist != null)) {
            item = playlist.get(trackIndex);
            if ((item != null) && (item.canStream()) &&
                    (!cacheService.isCached(getCurrentUri()))) {

                // downloadsEnabled is never assigned, so as a static field it is false and the
                // download entries are never added.
                if (downloadsEnabled && isDownloadable(getCurrentUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_PLAY_DOWNLOAD,
                            R.string.audio_context_menu_download_and_play);
                    addMenuItemIfMissing(menu, CONTEXT_DOWNLOAD,
                            R.string.audio_context_menu_download);
                }

                if (isQueuedOrDownloading(getCurrentUri())) {
                    addMenuItemIfMissing(menu, CONTEXT_CANCEL_DOWNLOAD,
                            R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheStatus currentStatus = getCacheStatus(getCurrentUri());

                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused.
                if ((currentStatus != CacheItem.CacheStatus.STREAMING) &&
                        (currentStatus != CacheItem.CacheStatus.DOWNLOADING) &&
                        (currentStatus != CacheItem.CacheStatus.DOWNLOADED) &&
                        (currentStatus != CacheItem.CacheStatus.PLAYING) &&
                        (currentStatus != CacheItem.CacheStatus.PAUSED)) {
                    addMenuItemIfMissing(menu, CONTEXT_STREAM,
                            R.string.audio_context_menu_stream);
                }

                if (isServiceOnShownTrack()) {
                    // audioService is not null here because isServiceOnShownTrack requires it.
                    if (audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PAUSE,
                                R.string.audio_context_menu_pause);
                    }
                }

                if (isServiceOnShownTrack()) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItemIfMissing(menu, CONTEXT_STOP,
                                R.string.audio_context_menu_stop);
                    }
                }
            } else {
                if (audioService == null) {
                    addMenuItemIfMissing(menu, CONTEXT_PLAY,
                            R.string.audio_context_menu_play);
                } else {
                    if (!isServiceOnShownTrack() || !audioService.isPlaying()) {
                        addMenuItemIfMissing(menu, CONTEXT_PLAY,
                                R.string.audio_context_menu_play);
                    }

                    if (isServiceOnShownTrack()) {
                        if (audioService.isPlaying()) {
                            addMenuItemIfMissing(menu, CONTEXT_PAUSE,
                                    R.string.audio_context_menu_pause);
                        }
                    }

                    if (isServiceOnShownTrack()) {
                        if (audioService.isPlaying() || audioService.isPaused()) {
                            addMenuItemIfMissing(menu, CONTEXT_STOP,
                                    R.string.audio_context_menu_stop);
                        }
                    }
                }
            }

            // Rewind is only offered when the bar is past the start. The field is used directly,
            // so it is skipped while the view is not looked up.
            if (seekBar != null) {
                int progress = seekBar.getProgress();
                if (progress > 0) {
                    addMenuItemIfMissing(menu, CONTEXT_REWIND,
                            R.string.audio_context_menu_rewind);
                }
            }

            if (cacheService.isCached(getCurrentUri())) {
                addMenuItemIfMissing(menu, CONTEXT_DELETE,
                        R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Adds an item only if its id is not in the menu yet, so the same entry is never listed twice.
     */
    private static void addMenuItemIfMissing(ContextMenu menu, int itemId, int title) {
        if (menu.findItem(itemId) == null) {
            menu.add(Menu.NONE, itemId, Menu.NONE, title);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent i;
        switch (item.getItemId()) {
            case CONTEXT_PLAY:
                playTrack(playbackSource);
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    i = new Intent("net.norritix.ayatruqyah.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", getCurrentUri());
                    i.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case CONTEXT_CANCEL_DOWNLOAD:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case CONTEXT_PLAY_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        // Each download-and-play request uses a fresh request code. PendingIntents
                        // that differ only in their extras but share a request code would be
                        // treated as the same and overwritten.
                        int requestCode = RequestCodes.next();
                        PendingIntent intent = Podcast37060.getPlayPendingIntent(this, playlist, trackIndex,
                                audioItem.title, requestCode);
                        if (cacheService != null) {
                            cacheService.download(getCurrentUri(), false, true, intent);
                        } else {
                            i = new Intent("net.norritix.ayatruqyah.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", getCurrentUri());
                            i.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY", true);
                            i.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY_INTENT", intent);
                            startService(i);
                        }
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case CONTEXT_STREAM:
                playTrack(PlaybackSource.STREAM);
                getActivityTitleForAnalytics();
                return true;

            case CONTEXT_REWIND:
                // Rewind acts when the service holds this playlist even if it plays another track.
                // It resets the playlist's current item, the playing one, and the bar only when
                // that item is the shown one.
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null) {
                                cacheService.setProgress(playlistItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = getSeekBar();

                    if (seekBar != null) {
                        if (isServiceOnShownTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case CONTEXT_PAUSE:
                if (isServiceOnShownTrack()) {
                    pausePlayback();
                }
                return true;

            case CONTEXT_STOP:
                // The stop intent is sent whenever the service holds this playlist, whatever track
                // it is on.
                if (isServiceOnPlaylist()) {
                    i = new Intent("net.norritix.ayatruqyah.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);

                }
                return true;

            case CONTEXT_DELETE:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    i = new Intent("net.norritix.ayatruqyah.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", getCurrentUri());
                    startService(i);
                }
                return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved under the same "Track" key that onCreate reads back.
        savedInstanceState.putInt("Track", trackIndex);
    }

    @Override
    public void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);

            Playlist currentPlaylist = Podcast37060_PlaylistManager.getCurrentPlaylist();
            if (currentPlaylist != null) {
                playlist = currentPlaylist;
            }

            int index = intent.getIntExtra("TRACK_INDEX", -1);

            if (index != -1) {
                showTrack(index);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saves cache state while cacheService still holds the bound service, before the unbind
        // below clears it.
        AudioCacheService.requestSave(this, cacheService);

        // Unbinding and clearing the flags lets onStart bind again.
        if (audioServiceBound) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioBinding = false;
            audioService = null;
        }

        if (cacheServiceBound) {
            unbindService(cacheConnection);
            cacheServiceBound = false;
            cacheBinding = false;
            cacheService = null;
        }

        // Receivers are unregistered and nulled so onStart creates and registers fresh ones.
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (downloadReceiver != null) {
            broadcastManager.unregisterReceiver(downloadReceiver);
            downloadReceiver = null;
        }

        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        // These views are looked up again on the next use.
        statusText = null;
        seekBar = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (playlist == null) {
            playlist = Podcast37060_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            int index = -1;
            if (trackIndex != -1) {
                index = trackIndex;
                showTrack(index);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    index = intent.getIntExtra("TRACK_INDEX", -1);
                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        playbackSource = PodcastPreferences.getDefaultPlaybackSource(this);

        Intent i;
        // The audio service is only bound here, not started; it is started on the first play
        // through startAndBind.
        if (!audioServiceBound && !audioBinding) {
            audioBinding = true;
            i = new Intent("net.norritix.ayatruqyah.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            i.putExtra("net.norritix.ayatruqyah.extra.PLAYER_TYPE", 2);
            bindService(i, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // The cache service is started and bound. When it is still bound from before, the cache
        // files are selected again just as in its connection callback.
        if (!cacheServiceBound && !cacheBinding) {
            cacheBinding = true;
            i = new Intent("net.norritix.ayatruqyah.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            startService(i);
            bindService(i, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheServiceBound) {
            if (cacheService != null) {
                cacheService.setCurrent("audio_cache.dat");
                cacheService.mergeAndDelete("Podcast37060_cache.dat");
            }
        }

        // Filters for the service broadcasts handled by AudioServiceReceiver; the same receiver
        // sorts them by action.
        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.norritix.ayatruqyah.broadcast.STATE_CHANGED");

            intentFilter.addAction("net.norritix.ayatruqyah.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.norritix.ayatruqyah.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.norritix.ayatruqyah.broadcast.TRACK_CHANGED");

            intentFilter.addAction("net.norritix.ayatruqyah.broadcast.ERROR");

            // CATEGORY_DEFAULT is added to every filter; an intent with no categories still
            // matches.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (downloadReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.norritix.ayatruqyah.FileDownloader.broadcast.DOWNLOADED");

            intentFilter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.norritix.ayatruqyah.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloadReceiver = new FileDownloaderReceiver();
            if (downloadReceiver != null) {
                broadcastManager.registerReceiver(downloadReceiver, intentFilter);
            }
        }

        if (cacheReceiver == null) {
            IntentFilter intentFilter = new IntentFilter(
                    "net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.LOADED");
            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.DOWNLOADING");

            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.ALREADY_IN_CACHE");

            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.DELETED");
            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("net.norritix.ayatruqyah.AudioCache.broadcast.ERROR");

            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, intentFilter);
            }
        }

        // Runs before the bindings complete, so it usually finds no service and does nothing. The
        // connection callbacks then update the bar again.
        updateSeekBar();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        MenuItem item;
        if (shareEnabled) {
            item = menu.findItem(R.id.share);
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

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdBannerHelper.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist != null) && (audioService != null)) {
                boolean isItemPlaying = playlist.matches(audioService.getPlaylist());

                int currentTrack = playlist.getCurrentIndex();
                boolean rightTrack = ((currentTrack != -1) &&
                        (currentTrack != trackIndex));

                gotoTrackItem.setVisible(isItemPlaying && rightTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }

        if (downloadsEnabled && (cacheService != null) && (playlist != null)) {
            String filename = getCurrentUri();
            AudioItem item = playlist.get(trackIndex);

            boolean isStreamable = ((item != null) && (item.canStream()) &&
                    (!cacheService.isCached(filename)));

            if (downloadItem != null) {
                downloadItem.setVisible(isStreamable && isDownloadable(filename));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(isStreamable && isQueuedOrDownloading(filename));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(isStreamable && cacheService.isCached(getCurrentUri()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent i;
        Intent shareIntent;
        switch (item.getItemId()) {
            case R.id.stop:
                if (isServiceOnPlaylist()) {
                    i = new Intent("net.norritix.ayatruqyah.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class);
                    startService(i);
                }
                return true;

            case R.id.rewind:
                if (isServiceOnPlaylist()) {
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        if (playlist != null) {
                            AudioItem playlistItem = playlist.getCurrentItem();
                            if (playlistItem != null) {
                                cacheService.setProgress(playlistItem.uri, 0);
                            }
                        }
                    }

                    SeekBar seekBar = getSeekBar();
                    if (seekBar != null) {
                        if (isServiceOnShownTrack()) {
                            seekBar.setProgress(0);
                            setCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case R.id.cancel_download:
                if (cacheService != null) {
                    cacheService.cancelDownload(getCurrentUri());
                }
                return true;

            case R.id.download:
                if (cacheService != null) {
                    cacheService.download(getCurrentUri(), false);
                } else {
                    i = new Intent("net.norritix.ayatruqyah.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", getCurrentUri());
                    i.putExtra("net.norritix.ayatruqyah.extra.AUTOPLAY", false);
                    startService(i);
                }
                return true;

            case R.id.delete:
                if (cacheService != null) {
                    cacheService.deleteCachedFile(getCurrentUri());
                } else {
                    i = new Intent("net.norritix.ayatruqyah.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    i.putExtra("net.norritix.ayatruqyah.extra.FROM_URI", getCurrentUri());
                    startService(i);
                }
                return true;

            case R.id.goto_current_track:
                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();
                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                    } else {
                        Toast.makeText(Podcast37060_Episode.this,
                                R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(Podcast37060_Episode.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                return true;

            case R.id.share:
                // Builds "title (artist, album, date) uri" and skips any part that is missing. For
                // example, artist A with a parsable date and no album gives "title (A, date) uri".
                // When only a date is present and it cannot be parsed, the parentheses stay empty.
                String title = getTitle().toString();
                String shareText = "";
                if (playlist != null) {
                    AudioItem audioItem = playlist.get(trackIndex);
                    if (audioItem != null) {
                        String itemTitle = audioItem.title;
                        String artist = audioItem.artist;
                        String album = audioItem.album;
                        String dateInfo = audioItem.date;

                        boolean hasArtist = ((artist != null) && (artist.length() > 0));
                        boolean hasAlbum = ((album != null) && (album.length() > 0));
                        Date d;
                        boolean hasDate = ((dateInfo != null) && (dateInfo.length() > 0));

                        if (hasArtist || hasAlbum || hasDate) {
                            itemTitle += " (";
                            if (hasArtist) {
                                itemTitle += artist;
                                if (hasAlbum) {
                                    itemTitle += ", " + album;
                                }
                                if (hasDate) {
                                    d = DateParser.parse(dateInfo);
                                    if (d != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                itemTitle += album;
                                if (hasDate) {
                                    d = DateParser.parse(dateInfo);
                                    if (d != null) {
                                        itemTitle += ", " + DateUtils.formatDateTime(this, d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE |
                                                        DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                d = DateParser.parse(dateInfo);
                                if (d != null) {
                                    itemTitle += DateUtils.formatDateTime(this, d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE |
                                                    DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            itemTitle += ")";
                        }

                        shareText = itemTitle + " " + audioItem.uri;
                    }
                    title = shareText;
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to, title));
                startActivity(shareIntent);
                return true;

            case R.id.preferences:
                // Opens the podcast preferences screen. onStart reads the playback source again
                // when this screen comes back.
                startActivity(new Intent(this, PodcastPreferences.class));
                return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
