package net.norritix.ayatruqyah;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with a MediaPlayer. Screens bind it (action START) and send it
 * PLAY, PAUSE, STOP, NEXT and PREVIOUS; it tells them what happens through local broadcasts. The
 * playlist is static, so the playlist managers can hand one over while no service runs.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "net.norritix.ayatruqyah.audio.action.";
    private static final String BROADCAST = "net.norritix.ayatruqyah.broadcast.";
    private static final String EXTRA = "net.norritix.ayatruqyah.extra.";
    /**
     * Service, MediaPlayer and posted callbacks all run on the main thread, so the fields they
     * change need no lock.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Set by the managers from any thread; each method reads it once into a local so it cannot
     * change during use.
     */
    private static volatile Playlist playlist;
    /** The running instance, so the managers' hooks reach it. */
    private static AudioService running;

    /** Which player the playlist belongs to; the screens set 2, the podcast player. */
    public int playerType;
    public PlaybackState state = PlaybackState.Stopped;
    public int currentTrackIndex = -1;

    private MediaPlayer player;
    private AudioItem currentItem;
    private boolean prepared;
    private boolean streaming;
    private boolean active;
    private boolean playlistChanged;
    /**
     * Position in ms to seek to once prepared; 0 or below starts at the beginning.
     */
    private int seekOnPrepared;
    /** A PLAY that waits for a playlist (track index, -1 for none) and its position. */
    private int pendingTrack = -1;
    private int pendingSeek;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            if (AudioService.this.state == PlaybackState.Playing) {
                AudioService.this.broadcastPosition(AudioService.this.getCurrentPosition());
                // Runs once a second while Playing; any other state ends the loop at its next run.
                MAIN.postDelayed(this, 1000);
            }
        }
    };

    /** Sets the playlist of the player, running or not. */
    static void setPlaylist(Playlist newPlaylist) {
        playlist = newPlaylist;
    }

    /** A manager loaded a playlist: it is taken unless another one plays, and a waiting PLAY runs. */
    static void onPlaylistLoaded(final Playlist loaded) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                AudioService service = running;
                // A playlist that is playing is kept; the loaded one is taken only when nothing
                // plays or no service runs.
                if (playlist == null || service == null || service.isStopped()) {
                    setPlaylist(loaded);
                }
                // Identity check: the waiting PLAY runs only if the loaded playlist was the one
                // taken.
                if (service != null && service.pendingTrack >= 0 && playlist == loaded) {
                    service.play(service.pendingTrack, service.pendingSeek);
                }
            }
        });
    }

    /** A manager expanded this playlist into a new one: the player's copy is out of date. */
    static void onPlaylistExpanded(final Playlist expanded) {
        MAIN.post(new Runnable() {
            @Override
            public void run() {
                // An expansion of some other playlist changes nothing.
                if (running != null && expanded != null && expanded.matches(playlist)) {
                    running.setPlaylistChanged(true);
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind may set the player type; without the extra the old one stays.
        this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        return new ServiceBinder<AudioService>(this);
    }

    /** With no screen left, a player that is not playing ends the service. */
    @Override
    public boolean onUnbind(Intent intent) {
        this.active = false;
        if (this.isStopped()) {
            this.stopSelf();
        }
        // Returning false means onRebind is not called for later binds.
        return false;
    }

    @Override
    public void onDestroy() {
        MAIN.removeCallbacks(this.positionTicker);
        this.releasePlayer();
        if (running == this) {
            running = null;
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent == null) ? null : intent.getAction();
        if (this.getPlayAction().equals(action)) {
            this.playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", this.playerType);
            // -1 means no seek: resume keeps the position and play starts at the beginning.
            int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            Playlist current = playlist;
            if (current == null) {
                // Played once a manager's LOAD hands the playlist over (onPlaylistLoaded).
                this.pendingTrack = Math.max(0, intent.getIntExtra(EXTRA + "TRACK_INDEX", 0));
                this.pendingSeek = seekTo;
                PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
                if (load != null) {
                    try {
                        load.send();
                    } catch (PendingIntent.CanceledException e) {
                        this.broadcastError(e.toString());
                    }
                }
            } else {
                // Without an index, the playlist's current track plays.
                int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", current.getCurrentIndex());
                // The track in the player goes on, unless the playlist was changed under it.
                if (this.isStarted() && index == this.currentTrackIndex && !this.playlistChanged) {
                    this.resume(seekTo);
                } else {
                    this.play(Math.max(0, index), seekTo);
                }
            }
        } else if (this.getPauseAction().equals(action)) {
            this.pause();
        } else if (this.getStopAction().equals(action)) {
            this.stop();
        } else if (this.getNextAction().equals(action) || this.getPreviousAction().equals(action)) {
            Playlist current = playlist;
            if (current != null && current.size() > 0) {
                int index = this.getNextAction().equals(action)
                        ? current.next(Playlist.TrackAdvance.MANUAL) : current.previous();
                // NEXT and PREVIOUS keep playing only while a track plays or prepares; otherwise
                // they stop and just move the index, which screens learn from TRACK_CHANGED.
                if (this.state == PlaybackState.Playing || this.state == PlaybackState.Preparing) {
                    this.play(index, 0);
                } else {
                    this.stop();
                    this.currentTrackIndex = index;
                    this.broadcastTrackChanged();
                }
            }
        }
        // The service is not recreated after being killed; a new PLAY starts it again.
        return START_NOT_STICKY;
    }

    /** Prepares and starts the track at index of the playlist, at seekTo ms when that is > 0. */
    private void play(int index, int seekTo) {
        // This play settles any waiting PLAY, even when index names no track.
        this.pendingTrack = -1;
        this.playlistChanged = false;
        Playlist current = playlist;
        AudioItem item = (current == null) ? null : current.get(index);
        // An index without a track does nothing: the old player and state stay.
        if (item == null) {
            return;
        }
        // The old player is released before the new one is made, so one MediaPlayer exists at a
        // time.
        this.releasePlayer();
        this.currentTrackIndex = index;
        current.setCurrentIndex(index);
        this.currentItem = item;
        this.seekOnPrepared = seekTo;
        // Screens learn the new index and text before Preparing, so they show the right track with
        // the new state.
        this.broadcastTrackChanged();
        this.broadcast(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED"));
        this.setState(PlaybackState.Preparing);
        this.player = new MediaPlayer();
        this.player.setOnPreparedListener(this);
        this.player.setOnCompletionListener(this);
        this.player.setOnErrorListener(this);
        try {
            if (item.isAsset()) {
                // Asset uris are relative to the playlist folder, e.g. folder "audio" and uri
                // "a.mp3" open "audio/a.mp3".
                String path = (current.folder == null) ? item.uri : current.folder + "/" + item.uri;
                AssetFileDescriptor afd = this.getAssets().openFd(path);
                this.player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(),
                        afd.getLength());
                // The player needs the descriptor only during setDataSource, so it is closed right
                // after.
                afd.close();
                this.streaming = false;
            } else {
                // The downloaded copy when the shared cache holds one, else the uri itself.
                AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
                String path = (cache != null && cache.isCached(item.uri)) ? cache.getFilePath(item.uri) : "";
                boolean local = path.length() > 0 && new File(path).exists();
                this.player.setDataSource(local ? path : item.uri);
                // A remote uri without a local copy streams; a local path or file uri does not.
                this.streaming = !local && item.isRemote();
            }
            this.player.prepareAsync();
        } catch (IOException | RuntimeException e) {
            // Any failure in setup ends in Stopped plus ERROR, e.g. the IOException of a missing
            // asset.
            this.fail(e.getMessage() != null ? e.getMessage() : e.toString());
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        this.prepared = true;
        // The seek comes before start so play begins at the saved position.
        if (this.seekOnPrepared > 0) {
            mp.seekTo(this.seekOnPrepared);
        }
        // A PAUSE while preparing leaves the prepared track paused.
        if (this.state == PlaybackState.Preparing) {
            this.start();
        }
    }

    /**
     * Removed before it is posted again, so repeated starts never run two tickers.
     */
    private void start() {
        this.player.start();
        this.setState(PlaybackState.Playing);
        MAIN.removeCallbacks(this.positionTicker);
        MAIN.post(this.positionTicker);
    }

    private void resume(int seekTo) {
        // Not prepared yet: the seek is recorded and onPrepared starts the track.
        if (!this.prepared) {
            this.seekOnPrepared = seekTo;
            this.setState(PlaybackState.Preparing);
            return;
        }
        // -1 keeps the current position; 0 rewinds.
        if (seekTo >= 0) {
            this.player.seekTo(seekTo);
        }
        this.start();
    }

    private void pause() {
        if (this.state == PlaybackState.Playing) {
            this.player.pause();
            MAIN.removeCallbacks(this.positionTicker);
            this.setState(PlaybackState.Paused);
        } else if (this.state == PlaybackState.Preparing) {
            this.setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        MAIN.removeCallbacks(this.positionTicker);
        this.releasePlayer();
        this.pendingTrack = -1;
        // A second stop broadcasts nothing.
        if (this.state != PlaybackState.Stopped) {
            this.setState(PlaybackState.Stopped);
        }
    }

    /** At a track's end the playlist picks the next one by its repeat mode; none stops. */
    @Override
    public void onCompletion(MediaPlayer mp) {
        MAIN.removeCallbacks(this.positionTicker);
        Playlist current = playlist;
        int next = -1;
        if (current != null) {
            // AUTOMATIC lets the repeat mode decide; a negative result ends playback.
            next = current.next(Playlist.TrackAdvance.AUTOMATIC);
        }
        if (next >= 0) {
            this.play(next, 0);
        } else {
            this.stop();
            // With no screen showing the playlist, its end also ends the service.
            if (!this.active) {
                this.stopSelf();
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        this.fail("MediaPlayer error " + what + " (" + extra + ")");
        // True marks the error handled, so onCompletion is not called after it.
        return true;
    }

    /** Stops and tells the screens why (ERROR after Stopped, so the message is what shows). */
    private void fail(String message) {
        this.stop();
        this.broadcastError(message);
    }

    private void releasePlayer() {
        if (this.player != null) {
            this.player.release();
            this.player = null;
        }
        // A released or missing player never counts as prepared, which guards the player calls
        // below.
        this.prepared = false;
    }

    private void setState(PlaybackState newState) {
        this.state = newState;
        Playlist current = playlist;
        if (current != null) {
            // The playlist's state follows the player's, so whoever holds the playlist sees the
            // same state.
            current.state = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", this.playerType);
        // empty() when there is no track, so the extra is never null.
        intent.putExtra(EXTRA + "CURRENT_ITEM", this.getCurrentItem());
        this.broadcast(intent);
    }

    /** The player may report the old position until a seek completes: callers pass the position. */
    private void broadcastPosition(int position) {
        Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
        intent.putExtra(EXTRA + "FILE", this.getCurrentItem().uri);
        intent.putExtra(EXTRA + "SEEK_POSITION", position);
        this.broadcast(intent);
    }

    private void broadcastTrackChanged() {
        Intent intent = new Intent(BROADCAST + "TRACK_CHANGED");
        intent.putExtra(EXTRA + "TRACK_INDEX", this.currentTrackIndex);
        this.broadcast(intent);
    }

    private void broadcastError(String message) {
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /** Whether a screen shows the playing playlist; without one, the end of it ends the service. */
    public void setActive(boolean active) {
        this.active = active;
    }

    /** The playlist was changed: the next PLAY prepares its track afresh instead of resuming. */
    public void setPlaylistChanged(boolean changed) {
        this.playlistChanged = changed;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist current = playlist;
        if (current != null) {
            current.repeatMode = repeatMode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        Playlist current = playlist;
        return (current == null) ? Playlist.ShuffleMode.SEQUENTIAL : current.shuffleMode;
    }

    public boolean isStopped() {
        return this.state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return this.state == PlaybackState.Paused;
    }

    public boolean isPlaying() {
        return this.state == PlaybackState.Playing;
    }

    public boolean isPrepared() {
        return this.prepared;
    }

    /** A track is under way (preparing, playing or paused). */
    public boolean isStarted() {
        return this.state != PlaybackState.Stopped;
    }

    public boolean isStreaming() {
        return this.isStarted() && this.streaming;
    }

    public boolean isPlayingLocal() {
        return this.isStarted() && !this.streaming;
    }

    public String getNowPlayingTitle() {
        AudioItem item = this.currentItem;
        // No track, or one with an empty title, shows the no_track string.
        return (item == null || item.title == null || item.title.isEmpty())
                ? this.getString(R.string.no_track) : item.title;
    }

    /** The track in the player; AudioItem.empty() when there has been none. */
    public AudioItem getCurrentItem() {
        return (this.currentItem == null) ? AudioItem.empty() : this.currentItem;
    }

    /** Seeks the prepared track (and tells the screens), or sets where the preparing one starts. */
    public void seekTo(int millis) {
        if (this.prepared) {
            this.player.seekTo(millis);
            // The requested position is broadcast rather than the player's, which may lag until
            // the seek completes.
            this.broadcastPosition(millis);
        } else {
            this.seekOnPrepared = millis;
        }
    }

    /** The position in ms; -1 when no track is prepared. */
    public int getCurrentPosition() {
        return this.prepared ? this.player.getCurrentPosition() : -1;
    }

    /** The length in ms; -1 when no track is prepared. */
    public int getDuration() {
        return this.prepared ? this.player.getDuration() : -1;
    }

    public PlaybackState getState() {
        return this.state;
    }

    public int getPlayerType() {
        return this.playerType;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    public String getPreviousAction() {
        return ACTION + "PREVIOUS";
    }
}
