/*
 * Drives AudioService through start intents as the screens send them, with Robolectric's
 * MediaPlayer in place of a real player. setUp clears the static playlist, records the service's
 * local broadcasts in got, and binds the service to keep its instance. send() starts one action
 * and runs one ServiceRunner step; idleFor() advances the main looper clock so position updates
 * and track ends happen. events() turns the recorded broadcasts into a short string of states and
 * track indexes and clears the list. Each assertion therefore sees only what happened since the
 * one before.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** AudioService bound and driven as the screens do, with Robolectric's MediaPlayer. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Action, broadcast and extra key prefixes; a full name is the prefix plus a suffix such as
     * PLAY or STATE_CHANGED.
     */
    private static final String ACTION = "net.norritix.ayatruqyah.audio.action.";
    private static final String BROADCAST = "net.norritix.ayatruqyah.broadcast.";
    private static final String EXTRA = "net.norritix.ayatruqyah.extra.";

    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> got = new ArrayList<>();
    private AudioService service;

    @Before
    public void setUp() {
        // Every source lasts 2500 and prepares at once, so idleFor(2600) carries a track past its
        // end.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(2500, 0));
        // The playlist is static, so one left by an earlier test is cleared.
        AudioService.setPlaylist(null);
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"STATE_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED",
                "NOW_PLAYING_TEXT_CHANGED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                AudioServiceTest.this.got.add(intent);
            }
        }, filter);
        ServiceRunner.bindable(AudioService.class, ACTION + "START");
        this.app.bindService(new Intent(ACTION + "START", null, this.app, AudioService.class)
                .putExtra(EXTRA + "PLAYER_TYPE", 2), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceReference yields the service instance the tests call
                // directly.
                AudioServiceTest.this.service =
                        (AudioService) ((ServiceBinder) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // One step delivers the connection, so service is set before any test uses it.
        ServiceRunner.step();
    }

    /**
     * Three podcast episodes, indexes 0 to 2, episode i at index i - 1.
     */
    private static Playlist playlist() {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.key = "Podcast37060/episodes";
        for (int i = 1; i <= 3; i++) {
            builder.items.add(new AudioItem("http://podcast.example/episode" + i + ".mp3",
                    "Episode " + i, "", AudioItem.Type.PODCAST));
        }
        return builder.build();
    }

    /**
     * Actions that take no track are sent with index -1; one step is run so the service has
     * handled the intent before the next check.
     */
    private void send(String action, int trackIndex) {
        this.app.startService(new Intent(ACTION + action, null, this.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", trackIndex).putExtra(EXTRA + "PLAYER_TYPE", 2));
        ServiceRunner.step();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Searches from the newest intent back, so the most recent broadcast of that kind is returned,
     * or null if none came.
     */
    private Intent last(String broadcast) {
        for (int i = this.got.size() - 1; i >= 0; i--) {
            if ((BROADCAST + broadcast).equals(this.got.get(i).getAction())) {
                return this.got.get(i);
            }
        }
        return null;
    }

    /** The STATE_CHANGED states and TRACK_CHANGED indexes received since the last call. */
    private String events() {
        // A TRACK_CHANGED without an index would show as -1; "1 Preparing Playing" means track 1
        // was chosen, then prepared, then played.
        StringBuilder events = new StringBuilder();
        for (Intent intent : this.got) {
            if ((BROADCAST + "STATE_CHANGED").equals(intent.getAction())) {
                events.append(intent.getStringExtra(EXTRA + "STATE")).append(' ');
            } else if ((BROADCAST + "TRACK_CHANGED").equals(intent.getAction())) {
                events.append(intent.getIntExtra(EXTRA + "TRACK_INDEX", -1)).append(' ');
            }
        }
        this.got.clear();
        return events.toString().trim();
    }

    @Test
    public void playPauseStopNextAndPrevious() {
        Playlist playlist = playlist();
        this.service.setPlaylist(playlist);
        this.send("PLAY", 1);
        Intent playing = this.last("STATE_CHANGED");
        assertEquals(2, playing.getIntExtra(EXTRA + "PLAYER_TYPE", 0));
        assertTrue(playlist.get(1).isSameAs(playing.getParcelableExtra(EXTRA + "CURRENT_ITEM")));
        assertEquals("1 Preparing Playing", this.events());
        assertTrue(playlist.isCurrent(1));

        // After 1000 on the looper clock, the last POSITION_CHANGED reports the track's URI at
        // position 1000.
        idleFor(1000);
        Intent position = this.last("POSITION_CHANGED");
        assertEquals(playlist.getUri(1), position.getStringExtra(EXTRA + "FILE"));
        assertEquals(1000, position.getIntExtra(EXTRA + "SEEK_POSITION", 0));

        this.send("PAUSE", -1);
        this.send("PLAY", 1);
        this.send("STOP", -1);
        // PLAY on the paused track resumes it: no TRACK_CHANGED appears, only the state.
        assertEquals("Paused Playing Stopped", this.events());
        this.send("NEXT", -1);
        this.send("PREVIOUS", -1);
        // After STOP, NEXT and PREVIOUS only move the track (1 to 2 and back): no state broadcasts
        // follow.
        assertEquals("2 1", this.events());
        assertEquals(1, this.service.currentTrackIndex);
    }

    @Test
    public void theEndOfATrackFollowsTheRepeatMode() {
        this.service.setPlaylist(playlist());
        this.send("PLAY", 1);
        // Track 1 ends at 2500 and track 2 starts; when track 2, the last, ends, playback stops
        // with repeat off.
        idleFor(2600);
        assertEquals("1 Preparing Playing 2 Preparing Playing", this.events());
        idleFor(2600);
        assertEquals("Stopped", this.events());

        // ONE_TRACK plays track 1 again when it ends.
        this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        this.send("PLAY", 1);
        idleFor(2600);
        assertEquals("1 Preparing Playing 1 Preparing Playing", this.events());

        // ALL_TRACKS wraps from the last track, 2, to track 0.
        this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        this.send("PLAY", 2);
        idleFor(2600);
        assertEquals("2 Preparing Playing 0 Preparing Playing", this.events());
    }

    @Test
    public void aFailingDataSourceSendsError() {
        Playlist playlist = playlist();
        // Opening episode 1 throws, so PLAY must end in an ERROR broadcast carrying the
        // exception's message and a stopped player.
        ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getUri(0)),
                new IOException("host unreachable"));
        this.service.setPlaylist(playlist);
        this.send("PLAY", 0);
        assertEquals("host unreachable", this.last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(this.service.isStopped());
    }

    @Test
    public void playWithoutPlaylistLoadsItThroughTheManager() throws IOException {
        Playlist saved = playlist();
        // The playlist exists only in a saved file; the static one was cleared in setUp.
        new Playlist.PlaylistLoader(saved).save(this.app, "Podcast37060_playlist.json");
        Intent load = Podcast37060_PlaylistManager.createLoadIntent(this.app, "Podcast37060_playlist.json");
        // PLAY with no playlist set carries a PendingIntent for the manager's load intent; the
        // service must use it to get the playlist before it plays track 2.
        this.app.startService(new Intent(ACTION + "PLAY", null, this.app, AudioService.class)
                .putExtra(EXTRA + "TRACK_INDEX", 2).putExtra(EXTRA + "PLAYER_TYPE", 2)
                .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(this.app, 1, load, 0)));
        // Loading goes through the manager service, so work is run until the player actually
        // plays.
        ServiceRunner.runUntil(() -> this.service.isPlaying(), 10000);
        assertTrue(saved.matches(this.service.getPlaylist()));
        assertEquals(saved.getUri(2), this.service.getCurrentItem().uri);
        assertEquals("2 Preparing Playing", this.events());
    }
}
