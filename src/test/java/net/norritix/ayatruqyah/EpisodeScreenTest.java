/*
 * Tests the episode detail activity as the list screen opens it. launch() builds a playlist, has
 * the playlist manager expand it from the feed's resource arrays, then starts the activity for one
 * track index. AudioService, AudioCacheService and the manager run through ServiceRunner while the
 * local host serves the feed and episodes. MediaPlayer reports every source as 330000 long and
 * records each one opened. Helpers read views, tap buttons, build the long-press context menu and
 * the toolbar's options menu, and drag the seek bar. Each helper runs one ServiceRunner step, so
 * the service has acted and the screen has its broadcast before the next check.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The episode screen as the list screen opens it, with its services run and the feed served. */
@RunWith(RobolectricTestRunner.class)
public class EpisodeScreenTest {

    private static final String ACTION = "net.norritix.ayatruqyah.audio.action.";

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    /**
     * Each data source the player opens, in order; the download test checks nothing is opened
     * until the file is cached.
     */
    private final List<DataSource> opened = new ArrayList<>();
    private PodcastHost host;
    private AudioService audio;
    private ActivityController<Podcast37060_Episode> controller;
    private Podcast37060_Episode screen;

    @Before
    public void setUp() throws Exception {
        this.host = PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The maps and the player's playlist are static: a new test is a new process.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioService.setPlaylist(null);
        // 330000 is 330 seconds, which the screen shows as "5:30" for the total time.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            this.opened.add(ds);
            return new ShadowMediaPlayer.MediaInfo(330000, 0);
        });
        // The AudioService instance is kept so tests can read its player state directly, for both
        // START and PLAY.
        this.audio = ServiceRunner.bindable(AudioService.class, ACTION + "START", ACTION + "PLAY");
        ServiceRunner.bindable(AudioCacheService.class, "net.norritix.ayatruqyah.AudioCache.action.START");
    }

    @After
    public void tearDown() {
        this.host.stop();
    }

    /** Expands the feed through the manager, then opens the episode as the list's onItemClick does. */
    private void launch(int index) {
        // The playlist is made current before the expand request, so the manager fills this
        // playlist with the feed's tracks.
        Playlist.Builder builder = new Playlist.Builder(this.app);
        builder.key = "Podcast37060/podcast_playlist_3";
        builder.origin = Playlist.Origin.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "net.norritix.ayatruqyah.Podcast37060_Episode";
        Podcast37060_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays give the files, titles, descriptions and types of the tracks to
        // expand.
        this.app.startService(new Intent(Podcast37060_PlaylistManager.ACTION_EXPAND_PLAYLIST, null, this.app,
                Podcast37060_PlaylistManager.class)
                .putExtra(Podcast37060_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Podcast37060_track_files)
                .putExtra(Podcast37060_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Podcast37060_track_titles)
                .putExtra(Podcast37060_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Podcast37060_track_descriptions)
                .putExtra(Podcast37060_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Podcast37060_track_types));
        // The activity is only built once the playlist is EXPANDED, so it finds its tracks.
        ServiceRunner.runUntil(() -> Podcast37060_PlaylistManager.getStatus(this.app) == PlaylistStatus.EXPANDED, 15000);
        // setup() runs the activity through create, start and resume; runAll then lets its service
        // bindings and first broadcasts settle.
        this.controller = Robolectric.buildActivity(Podcast37060_Episode.class, this.episodeIntent(index)).setup();
        this.screen = this.controller.get();
        ServiceRunner.runAll();
    }

    private Intent episodeIntent(int index) {
        // The track extra here is plain TRACK_INDEX, without the prefix the service intents use.
        return new Intent(this.app, Podcast37060_Episode.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("TRACK_INDEX", index);
    }

    private String text(int id) {
        return ((TextView) this.screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return this.screen.findViewById(id).getVisibility();
    }

    private void tap(int id) {
        this.screen.findViewById(id).performClick();
        ServiceRunner.step();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** The context menu of the play/pause buttons, built as a long press builds it. */
    private Menu contextMenu() {
        // ContextMenuBuilder builds the menu that a long press on the buttons view would show.
        ContextMenuBuilder menu = new ContextMenuBuilder(this.screen);
        this.screen.findViewById(R.id.buttons).createContextMenu(menu);
        return menu;
    }

    private static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    /**
     * Selects every item whose title matches, then one step lets the service act on it.
     */
    private void pick(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                this.screen.onContextItemSelected(menu.getItem(i));
            }
        }
        ServiceRunner.step();
    }

    /** An item of the options menu the Toolbar shows. */
    private MenuItem option(int id) {
        // Posted menu updates run first, so the item's visibility reflects the latest state.
        idleFor(100);
        return ((Toolbar) this.screen.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    private void select(int id) {
        this.screen.onOptionsItemSelected(this.option(id));
        ServiceRunner.step();
    }

    /** A finger put down at the middle of the seek bar and lifted. */
    private static void drag(SeekBar seekBar) {
        long now = SystemClock.uptimeMillis();
        // The middle of the bar: with 330000 as its range, the target is about 165000, above the
        // 100000 the test expects.
        float x = seekBar.getWidth() / 2f;
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 5, 0));
        seekBar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, 5, 0));
        ServiceRunner.step();
    }

    @Test
    public void showsTheEpisodePlaysPausesSeeksAndFollowsTheService() {
        this.launch(1);
        assertEquals("Ayat Ruqyah Podcast", ((Toolbar) this.screen.findViewById(R.id.toolbar)).getTitle().toString());
        assertEquals("Episode 2: Ayat al-Kursi", this.text(R.id.title_text));
        // Index 1 of three tracks is shown one-based, as "2 of 3".
        assertEquals("2 of 3", this.text(R.id.track_text));
        assertTrue(this.text(R.id.date_text), this.text(R.id.date_text).contains("2020"));
        assertEquals("The verse of the throne.", this.text(R.id.description_text));
        assertEquals("5:30", this.text(R.id.time_total));

        // Play streams; the seek bar and the time label follow POSITION_CHANGED.
        this.tap(R.id.play);
        // In the default play mode, PLAY streams from the URL.
        assertTrue(this.audio.isPlaying() && this.audio.isStreaming());
        assertEquals("Playing", this.text(R.id.status_text));
        assertEquals(View.VISIBLE, this.visibility(R.id.pause));
        // 2000 on the clock moves the bar to 2000, so 2000 / 1000 = 2 and the label reads "0:02".
        idleFor(2000);
        SeekBar seekBar = this.screen.findViewById(R.id.seekbar);
        assertEquals(2, seekBar.getProgress() / 1000);
        assertEquals("0:02", this.text(R.id.time_current));

        drag(seekBar);
        int target = seekBar.getProgress();
        assertTrue(String.valueOf(target), target > 100000);
        // The release on the bar seeks the player to the same position the bar shows.
        assertEquals(target, this.audio.getCurrentPosition());
        assertEquals(FormatUtils.formatMillis(target), this.text(R.id.time_current));

        // The context menu's Rewind and Stop.
        Menu menu = this.contextMenu();
        // containsAll, since the menu can hold more items than these three.
        assertTrue(titles(menu).toString(), titles(menu).containsAll(List.of("Pause", "Stop", "Rewind")));
        this.pick(menu, "Rewind");
        assertEquals(0, seekBar.getProgress());
        assertEquals(0, this.audio.getCurrentPosition());
        this.pick(this.contextMenu(), "Stop");
        assertTrue(this.audio.isStopped());
        assertEquals(View.VISIBLE, this.visibility(R.id.play));

        // The service moves to the next track: the screen follows.
        this.tap(R.id.play);
        // NEXT is sent to the service directly, not through the screen: the screen must follow the
        // TRACK_CHANGED broadcast alone.
        this.app.startService(new Intent(ACTION + "NEXT", null, this.app, AudioService.class));
        ServiceRunner.step();
        assertEquals("Episode 3: The last three surahs", this.text(R.id.title_text));
        assertEquals("3 of 3", this.text(R.id.track_text));
        idleFor(1500);
        // Track 3 started at 0, so 1500 later the label reads "0:01".
        assertEquals("0:01", this.text(R.id.time_current));

        // Pause pauses and the time blinks.
        this.tap(R.id.pause);
        assertTrue(this.audio.isPaused());
        assertEquals("Paused", this.text(R.id.status_text));
        // While paused the current time blinks: hidden now, shown again 500 later.
        int before = this.visibility(R.id.time_current);
        idleFor(500);
        assertEquals(List.of(View.INVISIBLE, View.VISIBLE), List.of(before, this.visibility(R.id.time_current)));

        // Options: another episode opened, Go to current track comes back; Rewind, Stop, Preferences.
        this.controller.newIntent(this.episodeIntent(0));
        assertEquals("Episode 1: Al-Fatiha", this.text(R.id.title_text));
        assertTrue(this.option(R.id.goto_current_track).isVisible());
        this.select(R.id.goto_current_track);
        assertEquals("Episode 3: The last three surahs", this.text(R.id.title_text));
        assertFalse(this.option(R.id.goto_current_track).isVisible());
        this.select(R.id.rewind);
        assertEquals(0, this.audio.getCurrentPosition());
        assertEquals("0:00", this.text(R.id.time_current));
        this.select(R.id.stop);
        assertTrue(this.audio.isStopped());
        this.select(R.id.preferences);
        // Preferences starts the PodcastPreferences activity.
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(this.screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inDownloadModePlayDownloadsFirstThenPlaysTheCachedFile() throws IOException {
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Progress is reported every 64 KB: this episode is the feed itself, padded to 100 KB.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/podcasthost/feed/feed.xml")), StandardCharsets.UTF_8);
        // Episode 2 is replaced by the feed file itself; the comment padding of 100000 characters
        // makes it larger than 65536 bytes.
        this.host.setFeed(feed.replace("episode2.mp3", "feed.xml")
                .replace("<channel>", "<channel><!--" + "x".repeat(100000) + "-->"));
        this.launch(1);
        // The feed's own URL now stands as episode 2.
        String uri = "http://podcast.example/feed.xml";
        // What the screen shows as each PROGRESS arrives (this receiver is told after the screen's).
        List<String> shown = new ArrayList<>();
        IntentFilter progress = new IntentFilter("net.norritix.ayatruqyah.FileDownloader.broadcast.PROGRESS");
        progress.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                shown.add(visibility(R.id.download_progress) + " " + text(R.id.status_text));
            }
        }, progress);

        // In DOWNLOAD mode the first tap only downloads: nothing is opened until a second tap.
        this.tap(R.id.play);
        AudioCacheService cache = ServiceRunner.get(AudioCacheService.class);
        ServiceRunner.runUntil(() -> cache.isCached(uri), 15000);
        ServiceRunner.runAll();
        // Two PROGRESS broadcasts: the bar is visible at the first and already gone at the second,
        // while the status still reads Downloading.
        assertEquals(2, shown.size());
        assertTrue(shown.get(0), shown.get(0).startsWith(View.VISIBLE + " Downloading "));
        assertTrue(shown.get(1), shown.get(1).startsWith(View.GONE + " Downloading "));
        assertEquals("Downloaded", this.text(R.id.status_text));
        assertEquals(View.GONE, this.visibility(R.id.download_progress));
        assertEquals(List.of(), this.opened);

        // The second tap plays the cached file locally, opened by its path.
        this.tap(R.id.play);
        assertTrue(this.audio.isPlayingLocal());
        assertEquals(List.of(DataSource.toDataSource(cache.getFilePath(uri))), this.opened);
        assertEquals("Downloaded", this.text(R.id.status_text));
    }

    @Test
    public void aPlaybackErrorShowsInTheStatusText() {
        this.launch(0);
        // Opening episode 1 now throws, so PLAY stops with "Error" and the play button shown
        // again.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://podcast.example/episode1.mp3"),
                new IOException("host unreachable"));
        this.tap(R.id.play);
        assertTrue(this.audio.isStopped());
        assertEquals("Error", this.text(R.id.status_text));
        assertEquals(View.VISIBLE, this.visibility(R.id.play));

        // In the DOWNLOAD play mode (set while the screen is away), a failed download shows its message.
        PreferenceManager.getDefaultSharedPreferences(this.app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // Downloads now get a text/html reply, which the cache refuses.
        this.host.setContentType("text/html");
        // Taking the screen away and back makes it pick up the DOWNLOAD mode set while it was
        // away.
        this.controller.pause().stop().start().resume();
        ServiceRunner.step();
        this.tap(R.id.play);
        ServiceRunner.runUntil(() -> ServiceRunner.get(AudioCacheService.class)
                .getItemState("http://podcast.example/episode1.mp3") == CacheItem.CacheStatus.ERROR, 15000);
        ServiceRunner.runAll();
        // The status shows the cache's error message, which names the refused content type.
        assertTrue(this.text(R.id.status_text), this.text(R.id.status_text).matches("Error: .*text/html.*"));
    }
}
