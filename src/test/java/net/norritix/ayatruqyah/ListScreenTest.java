/*
 * Drives the episode list screen end to end under Robolectric against a PodcastHost that serves
 * the feed and audio. Each test launches the activity, lets ServiceRunner run the audio, cache and
 * playlist-manager services, and checks rows, toolbar state, context menus and the manager's local
 * broadcasts. setUp resets service state and registers one receiver that records the suffix of
 * every manager broadcast into got, so tests can assert their order. Helpers read rows and status
 * texts, open menus, pick context items, and move between the list and episode screens in the
 * lifecycle order the system uses. After each UI action a ServiceRunner step or run lets the
 * queued service work finish before the test asserts.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import org.robolectric.shadows.util.DataSource;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The episode list screen as launched, with its services run and the podcast from the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class ListScreenTest {

    /**
     * Common prefix of the manager's broadcast actions; the receiver strips it, so got holds only
     * suffixes such as "PLAYLIST_SAVED".
     */
    private static final String BROADCAST = "net.norritix.ayatruqyah.Podcast37060.PlaylistManager.broadcast.";
    /**
     * The three titles the served feed yields, in feed order; several tests compare the visible
     * rows to this list as a whole.
     */
    private static final List<String> EPISODES = Arrays.asList("Episode 1: Al-Fatiha",
            "Episode 2: Ayat al-Kursi", "Episode 3: The last three surahs");

    /**
     * Broadcast suffixes in arrival order; tests clear it before the step whose broadcasts they
     * check.
     */
    private final List<String> got = new ArrayList<>();
    private PodcastHost host;
    private ActivityController<Podcast37060> controller;
    private Podcast37060 activity;

    @Before
    public void setUp() throws Exception {
        this.host = PodcastHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Every media source reports a 60000 ms duration and prepares with no delay, so streaming
        // starts without real audio.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Clears the audio cache kept under this file name and the audio service's playlist, so a
        // test does not start with what an earlier test left there.
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioService.setPlaylist(null);
        // Lets the two services be started and bound through their start actions, with their work
        // run by ServiceRunner.
        ServiceRunner.bindable(AudioService.class, "net.norritix.ayatruqyah.audio.action.START");
        ServiceRunner.bindable(AudioCacheService.class, "net.norritix.ayatruqyah.AudioCache.action.START");
        IntentFilter filter = new IntentFilter();
        // An IntentFilter matches an intent only if it lists every category the intent carries, so
        // broadcasts sent with the default category still reach the receiver.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(BROADCAST + name);
        }
        Context app = RuntimeEnvironment.getApplication();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after BROADCAST, e.g. BROADCAST + "ERROR" is recorded as "ERROR".
                ListScreenTest.this.got.add(intent.getAction().substring(BROADCAST.length()));
            }
        }, filter);
    }

    @After
    public void tearDown() {
        // Drains pending service work while the host is still up, then stops the host.
        ServiceRunner.runAll();
        this.host.stop();
    }

    /** Launches the screen and waits until its list is shown and the manager is done. */
    private void launch() {
        this.controller = Robolectric.buildActivity(Podcast37060.class).setup();
        this.activity = this.controller.get();
        // Rows appearing is not enough: the manager may still be loading or expanding and would
        // redraw the list, so the wait also needs it idle (timeout 20000).
        ServiceRunner.runUntil(() -> this.rows().size() > 0
                && !Podcast37060_PlaylistManager.isLoadingOrExpanding(this.activity), 20000);
        ServiceRunner.runAll();
    }

    /**
     * The screen's RecyclerView; it is looked up on each call, so it always reflects the current
     * activity.
     */
    private RecyclerView list() {
        return this.activity.findViewById(R.id.recycler);
    }

    private List<String> rows() {
        List<String> titles = new ArrayList<>();
        // getChildCount counts only the rows attached to the RecyclerView, not the adapter's
        // items, so this gives what is laid out on screen.
        for (int i = 0; i < this.list().getChildCount(); i++) {
            titles.add(text(this.list().getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    /**
     * Status text of an attached row by position; an empty string means no status is shown.
     */
    private String status(int row) {
        return text(this.list().getChildAt(row), R.id.row_status);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Menu menu() {
        // Runs main-looper tasks posted in the last 50 ms, such as a menu rebuild, before the menu
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        return ((android.widget.Toolbar) this.activity.findViewById(R.id.toolbar)).getMenu();
    }

    /** Opens the toolbar's overflow menu afresh, as its button does: the screen prepares it. */
    private Menu overflow() {
        android.widget.Toolbar toolbar = this.activity.findViewById(R.id.toolbar);
        // Hiding first makes the next show prepare the menu again, so item visibility reflects the
        // present playback state; showOverflowMenu returns false when there is nothing to show.
        toolbar.hideOverflowMenu();
        assertTrue(toolbar.showOverflowMenu());
        return this.menu();
    }

    private void select(int id) {
        // performIdentifierAction returns true only when an item with this id handled the action;
        // the step then runs the service work it queued.
        assertTrue(this.menu().performIdentifierAction(id, 0));
        ServiceRunner.step();
    }

    private boolean spinning() {
        MenuItem refresh = this.menu().findItem(R.id.refresh);
        // The refresh item carries an action view only while the manager is busy, which is what
        // the tests call spinning.
        return refresh.getActionView() != null;
    }

    /** Long-presses a row and gives the titles of its context menu. */
    private List<String> longPress(int row) {
        // The row's context menu opens as an AlertDialog whose list adapter holds the MenuItems,
        // so titles are read in menu order.
        assertTrue(this.list().getChildAt(row).performLongClick());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListAdapter items = dialog.getListView().getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < items.getCount(); i++) {
            titles.add(((MenuItem) items.getItem(i)).getTitle().toString());
        }
        return titles;
    }

    /** Picks a context menu item of the dialog open now. */
    private void pick(String title) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListAdapter items = dialog.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
                // Clicks the matching entry as a user tap would, then steps the services so the
                // chosen action takes effect.
                shadowOf(dialog).clickOnItem(i);
                ServiceRunner.step();
                return;
            }
        }
        // Fails the test when the dialog has no item with this title.
        throw new AssertionError("no " + title);
    }

    /** Taps a row and opens the episode screen it starts, as the system does. */
    private ActivityController<Podcast37060_Episode> openEpisode(int row) {
        assertTrue(this.list().getChildAt(row).performClick());
        // Takes the intent the tap recorded; a second call would not return it again.
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Podcast37060_Episode.class.getName(), intent.getComponent().getClassName());
        // The list pauses, the episode screen is created and resumed, and only then does the list
        // stop, the order the system uses.
        this.controller.pause();
        ActivityController<Podcast37060_Episode> episode =
                Robolectric.buildActivity(Podcast37060_Episode.class, intent).setup();
        this.controller.stop();
        ServiceRunner.runAll();
        return episode;
    }

    /** Back from the episode screen to the list. */
    private void back(ActivityController<Podcast37060_Episode> episode) {
        episode.pause();
        // Returning to the list runs restart, start and resume before the episode screen stops and
        // is destroyed, so the list refreshes its rows on resume.
        this.controller.restart().start().resume();
        episode.stop().destroy();
        ServiceRunner.runAll();
    }

    @Test
    public void firstStartFetchesAndSavesSecondStartLoads() {
        // A 200 ms chunk delay keeps the fetch slow enough for the spinning refresh item to be
        // seen.
        this.host.setChunkDelay(200);
        this.controller = Robolectric.buildActivity(Podcast37060.class).setup();
        this.activity = this.controller.get();
        assertEquals(this.activity.getString(R.string.Podcast37060_activity_title),
                this.activity.getActionBar().getTitle().toString());
        // With no saved file, the first start reports PLAYLIST_NOT_LOADED and starts a fetch that
        // shows the spinner.
        ServiceRunner.runUntil(() -> this.got.contains("PLAYLIST_NOT_LOADED") && this.spinning(), 20000);
        ServiceRunner.runUntil(() -> this.rows().size() == 3, 20000);
        ServiceRunner.runAll();
        assertEquals(EPISODES, this.rows());
        assertFalse(this.spinning());
        // Order of the first three broadcasts: failed load, then expand from the feed, then save.
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"),
                this.got.subList(0, 3));
        // The saved file the second start loads from.
        assertTrue(new File(this.activity.getFilesDir(), "Podcast37060_playlist.json").isFile());

        this.controller.pause().stop().destroy();
        ServiceRunner.runAll();
        this.got.clear();
        // With no feed on the host, the second start can only get its rows from the saved file:
        // PLAYLIST_LOADED comes first and nothing is expanded.
        this.host.setFeed(null);
        this.launch();
        assertEquals(EPISODES, this.rows());
        assertEquals("PLAYLIST_LOADED", this.got.get(0));
        assertFalse(this.got.contains("PLAYLIST_EXPANDED"));
    }

    @Test
    public void refreshFollowsTheFeed() {
        this.launch();
        // A one-item feed replaces the three episodes, so rows showing only "New episode" prove
        // the list follows the new fetch.
        this.host.setFeed("<rss><channel><title>Ayat Ruqyah</title><item><title>New episode</title>"
                + "<enclosure url=\"http://podcast.example/episode1.mp3\"/></item></channel></rss>");
        this.host.setChunkDelay(200);
        this.got.clear();
        // The delay set above keeps the refresh running, so the spinner is checked right after the
        // menu item is chosen.
        this.select(R.id.refresh);
        assertTrue(this.spinning());
        ServiceRunner.runUntil(() -> this.got.contains("PLAYLIST_EXPANDED"), 20000);
        ServiceRunner.runAll();
        assertFalse(this.spinning());
        assertEquals(Arrays.asList("New episode"), this.rows());
    }

    @Test
    public void tapOpensTheEpisode() {
        this.launch();
        Podcast37060_Episode episode = this.openEpisode(1).get();
        // Row 1 leads to track index 1, and the episode screen shows that episode's title.
        assertEquals(1, episode.getIntent().getIntExtra("TRACK_INDEX", -1));
        assertEquals(EPISODES.get(1), text(episode.getWindow().getDecorView(), R.id.title_text));
    }

    @Test
    public void contextMenuStreamsPausesRewindsAndStops() {
        this.launch();
        AudioService service = ServiceRunner.get(AudioService.class);
        // A stopped episode offers only Stream.
        assertEquals(Arrays.asList("Stream"), this.longPress(0));
        this.pick("Stream");
        ServiceRunner.runUntil(service::isPlaying, 10000);
        assertEquals(EPISODES.get(0), service.getCurrentItem().title);
        // A 3000 ms wait moves the playback position off zero; Rewind is offered while playing or
        // paused, and is gone once rewinding puts the position back at 0.
        assertEquals("Streaming", this.status(0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertEquals(Arrays.asList("Stream", "Pause", "Stop", "Rewind"), this.longPress(0));
        this.pick("Pause");
        assertTrue(service.isPaused());
        assertEquals("Paused", this.status(0));
        assertEquals(Arrays.asList("Stream", "Stop", "Rewind"), this.longPress(0));
        this.pick("Rewind");
        assertEquals(0, service.getCurrentPosition());
        assertEquals(Arrays.asList("Stream", "Stop"), this.longPress(0));
        this.pick("Stop");
        assertTrue(service.isStopped());
        assertEquals("", this.status(0));

        // This build offers no download items; an episode is downloaded by Play on its screen
        // when the play mode is DOWNLOAD. Cancel download shows while it downloads.
        PreferenceManager.getDefaultSharedPreferences(this.activity).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        // The cache service and the second episode's URI, whose cache state the download steps
        // below track.
        AudioCacheService cache = ServiceRunner.get(AudioCacheService.class);
        String uri = "http://podcast.example/episode2.mp3";
        // A 1000 ms chunk delay keeps the download in DOWNLOADING long enough to cancel it from
        // the list.
        this.host.setChunkDelay(1000);
        ActivityController<Podcast37060_Episode> episode = this.openEpisode(1);
        assertTrue(episode.get().findViewById(R.id.play).performClick());
        ServiceRunner.runUntil(() -> cache.getItemState(uri) == CacheItem.CacheStatus.DOWNLOADING,
                10000);
        this.back(episode);
        // After returning, row 1 shows the download in progress and offers only Cancel download.
        assertEquals("Downloading", this.status(1));
        assertEquals(Arrays.asList("Cancel download"), this.longPress(1));
        this.pick("Cancel download");
        ServiceRunner.runUntil(() -> cache.getItemState(uri) == CacheItem.CacheStatus.CANCELLED, 10000);
        assertFalse(cache.isCached(uri));
        assertEquals("Download cancelled", this.status(1));

        // Delete removes a downloaded episode's file.
        this.host.setChunkDelay(0);
        // With no delay the second download finishes, and the cache reports the file's path.
        episode = this.openEpisode(1);
        assertTrue(episode.get().findViewById(R.id.play).performClick());
        ServiceRunner.runUntil(() -> cache.isCached(uri), 10000);
        File file = new File(cache.getFilePath(uri));
        assertTrue(file.isFile());
        this.back(episode);
        // A cached episode offers Play and Delete download instead of Stream.
        assertEquals(Arrays.asList("Play", "Delete download"), this.longPress(1));
        this.pick("Delete download");
        // Waits until the file is gone, then runs the rest so the toast has been shown.
        ServiceRunner.runUntil(() -> !file.exists(), 10000);
        ServiceRunner.runAll();
        assertFalse(cache.isCached(uri));
        assertEquals(this.activity.getString(R.string.downloaded_file_deleted),
                ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void optionsPreferencesRepeatGotoAndStop() {
        this.launch();
        // Preferences starts the PodcastPreferences activity.
        this.select(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(),
                shadowOf(this.activity).getNextStartedActivity().getComponent().getClassName());

        AudioService service = ServiceRunner.get(AudioService.class);
        // The repeat mode is also stored under REPEAT_MODE in this named preferences file.
        android.content.SharedPreferences prefs = this.activity.getSharedPreferences(
                "net.norritix.ayatruqyah.SoundBoardActivity", Context.MODE_PRIVATE);
        int[] ids = {R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off};
        for (int i = 0; i < ids.length; i++) {
            // Menu ids and modes are paired by index: single gives values()[1], all gives
            // values()[2], off gives values()[0].
            Playlist.RepeatMode mode = Playlist.RepeatMode.values()[(i + 1) % 3];
            this.select(ids[i]);
            assertEquals(mode, service.getPlaylist().repeatMode);
            assertEquals(mode.name(), prefs.getString("REPEAT_MODE", null));
        }
        // A plain view with the indicator's id is enough, since the click handler chooses its
        // action by view id.
        View repeat = new View(this.activity);
        repeat.setId(R.id.indicator_repeat);
        // Starting from values()[0], left by the off item, each click moves one step: clicks 1, 2,
        // 3 give values()[1], values()[2], values()[0].
        for (int i = 1; i <= 3; i++) {
            this.activity.onClick(repeat);
            assertEquals(Playlist.RepeatMode.values()[i % 3], service.getPlaylist().repeatMode);
        }

        // Go to current track stays hidden while nothing plays and shows once row 2 streams.
        assertFalse(this.overflow().findItem(R.id.goto_current_track).isVisible());
        this.longPress(2);
        this.pick("Stream");
        ServiceRunner.runUntil(service::isPlaying, 10000);
        assertTrue(this.overflow().findItem(R.id.goto_current_track).isVisible());
        this.select(R.id.goto_current_track);
        Intent intent = shadowOf(this.activity).getNextStartedActivity();
        assertEquals(Podcast37060_Episode.class.getName(), intent.getComponent().getClassName());
        // The episode intent carries the playing track's index, 2.
        assertEquals(2, intent.getIntExtra("TRACK_INDEX", -1));

        // The stop menu item stops playback in the service.
        this.select(R.id.stop);
        assertTrue(service.isStopped());
    }

    /** An unchanged feed expands into a new playlist object: the playing track moves over to it. */
    @Test
    public void refreshWhilePlayingKeepsTheCurrentEpisode() {
        this.launch();
        AudioService service = ServiceRunner.get(AudioService.class);
        this.longPress(2);
        this.pick("Stream");
        ServiceRunner.runUntil(service::isPlaying, 10000);
        this.got.clear();
        // Refresh while row 2 streams; afterwards the playlist index, the Streaming status and Go
        // to current track must all still point at row 2.
        this.select(R.id.refresh);
        ServiceRunner.runUntil(() -> this.got.contains("PLAYLIST_EXPANDED"), 20000);
        ServiceRunner.runAll();
        assertEquals(2, service.getPlaylist().getCurrentIndex());
        assertEquals("Streaming", this.status(2));
        assertTrue(this.overflow().findItem(R.id.goto_current_track).isVisible());
    }

    /** A streaming mark the cache keeps for an episode no longer playing is not shown. */
    @Test
    public void onlyThePlayingEpisodeShowsItsPlaybackStatus() {
        this.launch();
        AudioService service = ServiceRunner.get(AudioService.class);
        this.longPress(0);
        this.pick("Stream");
        ServiceRunner.runUntil(service::isPlaying, 10000);
        // Going to the episode screen and back redraws the list while row 0 still streams.
        this.back(this.openEpisode(0));
        assertEquals("Streaming", this.status(0));
        this.longPress(1);
        this.pick("Stream");
        ServiceRunner.runUntil(() -> service.isPlaying() && service.currentTrackIndex == 1, 10000);
        // Once row 1 streams, row 0's status is blank, and only row 1 shows Streaming.
        assertEquals(Arrays.asList("", "Streaming"), Arrays.asList(this.status(0), this.status(1)));
    }

    @Test
    public void refreshWithTheHostDownKeepsTheList() {
        this.launch();
        // Java's proxy stays at the stopped host's port: nothing answers there.
        String port = System.getProperty("http.proxyPort");
        // After stop nothing listens on the old port; the proxy is pointed back at it, so the
        // refresh's request fails to connect.
        this.host.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", port);
        this.got.clear();
        this.select(R.id.refresh);
        // A failed fetch ends in an ERROR broadcast; up to 30000 ms is allowed for the connection
        // attempt to fail.
        ServiceRunner.runUntil(() -> this.got.contains("ERROR"), 30000);
        ServiceRunner.runAll();
        // The spinner stops and the earlier three rows stay.
        assertFalse(this.spinning());
        assertEquals(EPISODES, this.rows());

        // A playback error shows its message in the status text.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://podcast.example/episode1.mp3"),
                new IOException("host unreachable"));
        this.longPress(0);
        this.pick("Stream");
        ServiceRunner.runAll();
        // The playback error message replaces the track title in the player bar.
        assertEquals("host unreachable", ((TextView) this.activity.findViewById(R.id.track_title)).getText().toString());
    }
}
