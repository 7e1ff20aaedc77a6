/*
 * Tests the playlist-manager services on their own by starting them with EXPAND, LOAD, SAVE and
 * CANCEL intents and waiting for the local broadcast that answers each. run() points the single
 * receiver at the action's prefix, clears got, starts the service and waits through ServiceRunner
 * until a broadcast with the wanted action arrives. Before each EXPAND a placeholder playlist with
 * only its key and modes is set, and the manager fills it from the served feed. The Podcast37060,
 * Audio523409 and Audioplayer managers share the same action and broadcast names under their own
 * prefixes and the same extra keys, so expandSaveLoad checks all three in the same way.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertEquals;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers as the list screen starts them, with the feed from the stand-in host. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Prefix of the Podcast37060 manager; actions are PREFIX + "action.X" and its broadcasts
     * PREFIX + "broadcast.Y".
     */
    private static final String PREFIX = Podcast37060_PlaylistManager.getPrefix();
    private static final String FILE = "Podcast37060_playlist.json";

    private final ContextWrapper app = RuntimeEnvironment.getApplication();
    /**
     * Broadcasts received since the last run() or listen call, in arrival order.
     */
    private final List<Intent> got = new ArrayList<>();
    private PodcastHost host;

    @Before
    public void setUp() throws Exception {
        this.host = PodcastHost.start();
    }

    @After
    public void tearDown() {
        this.host.stop();
    }

    @Test
    public void expandFetchesTheFeedAndSaves() {
        this.expandAndSave();
        // run() waited for PLAYLIST_SAVED, yet the first broadcast is PLAYLIST_EXPANDED, so
        // expanding is reported before saving.
        assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.got.get(0).getAction());
        assertEpisodes(Podcast37060_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.SAVED, Podcast37060_PlaylistManager.getStatus(this.app));
    }

    @Test
    public void loadGivesTheSavedEpisodesUnlessStaleOrMissing() throws Exception {
        this.expandAndSave();
        // Clearing the current playlist means the episodes asserted next can only come from the
        // saved file.
        Podcast37060_PlaylistManager.setCurrentPlaylist(null);
        // With max age 0 the just-saved file loads.
        this.run(this.load(PREFIX, Podcast37060_PlaylistManager.class, FILE, 0), PREFIX + "broadcast.PLAYLIST_LOADED");
        assertEpisodes(Podcast37060_PlaylistManager.getCurrentPlaylist());
        // After a 5 ms pause the file is older than a 1 ms limit, so LOAD answers
        // PLAYLIST_NOT_LOADED with STALE.
        Thread.sleep(5);
        assertEquals("STALE", this.run(this.load(PREFIX, Podcast37060_PlaylistManager.class, FILE, 1),
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(Podcast37060_PlaylistManager.STATUS_EXTRA));
        // A file that does not exist gives NOT_FOUND.
        assertEquals("NOT_FOUND", this.run(this.load(PREFIX, Podcast37060_PlaylistManager.class, "none.json", 0),
                PREFIX + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(Podcast37060_PlaylistManager.STATUS_EXTRA));
    }

    @Test
    public void expandOfAMissingFeedEndsInError() {
        // With no feed on the host the fetch fails and EXPAND ends in ERROR with ERROR_EXPANDING.
        this.host.setFeed(null);
        Podcast37060_PlaylistManager.setCurrentPlaylist(placeholder(this.app));
        Intent error = this.run(this.expand(PREFIX, Podcast37060_PlaylistManager.class, true), PREFIX + "broadcast.ERROR");
        assertEquals("ERROR_EXPANDING", error.getStringExtra(Podcast37060_PlaylistManager.STATUS_EXTRA));
    }

    @Test
    public void cancelStopsAnExpand() throws Exception {
        // A 1000 ms chunk delay keeps the expand running long enough to cancel it.
        this.host.setChunkDelay(1000);
        Podcast37060_PlaylistManager.setCurrentPlaylist(placeholder(this.app));
        this.app.startService(this.expand(PREFIX, Podcast37060_PlaylistManager.class, true));
        // Cancelling counts only once the manager reports EXPANDING; the 300 ms sleep lets the
        // fetch get under way first.
        ServiceRunner.runUntil(() -> Podcast37060_PlaylistManager.getStatus(this.app) == PlaylistStatus.EXPANDING, 5000);
        Thread.sleep(300);
        Intent error = this.run(new Intent(Podcast37060_PlaylistManager.ACTION_CANCEL, null, this.app,
                Podcast37060_PlaylistManager.class), PREFIX + "broadcast.ERROR");
        assertEquals("CANCELLED_EXPANDING", error.getStringExtra(Podcast37060_PlaylistManager.STATUS_EXTRA));
        // The cancel leaves its status behind as CANCELLED_EXPANDING, not only in the broadcast.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast37060_PlaylistManager.getStatus(this.app));
    }

    @Test
    public void aCancelBeforeTheExpandEndsItOnce() {
        Podcast37060_PlaylistManager.setCurrentPlaylist(placeholder(this.app));
        // Listening before both starts so every broadcast from the pair is counted.
        this.listen(PREFIX);
        this.app.startService(new Intent(Podcast37060_PlaylistManager.ACTION_CANCEL, null, this.app,
                Podcast37060_PlaylistManager.class));
        this.app.startService(this.expand(PREFIX, Podcast37060_PlaylistManager.class, true));
        ServiceRunner.runAll();
        // A cancel queued before the expand ends that expand with a single broadcast, and the
        // status is CANCELLED_EXPANDING.
        assertEquals(1, this.got.size());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Podcast37060_PlaylistManager.getStatus(this.app));
    }

    @Test
    public void audio523409ManagerExpandsSavesAndLoads() {
        // This manager keeps its playlist through setSharedPlaylist and getSharedPlaylist, not a
        // current playlist.
        this.expandSaveLoad(Audio523409_PlaylistManager.getPrefix(), Audio523409_PlaylistManager.class,
                Audio523409_PlaylistManager::setSharedPlaylist, Audio523409_PlaylistManager::getSharedPlaylist);
    }

    @Test
    public void audioplayerManagerExpandsSavesAndLoads() {
        this.expandSaveLoad(Audioplayer_1600949402_3c356c13c6_PlaylistManager.getActionPrefix(),
                Audioplayer_1600949402_3c356c13c6_PlaylistManager.class,
                Audioplayer_1600949402_3c356c13c6_PlaylistManager::setCurrentPlaylist,
                Audioplayer_1600949402_3c356c13c6_PlaylistManager::getCurrentPlaylist);
    }

    /**
     * Expands without saving, saves to other.json with an explicit SAVE, clears the playlist, then
     * loads it back; the episodes must match after the expand and again after the load.
     */
    private void expandSaveLoad(String prefix, Class<? extends Service> cls,
            Consumer<Playlist> set, Supplier<Playlist> get) {
        set.accept(placeholder(this.app));
        this.run(this.expand(prefix, cls, false), prefix + "broadcast.PLAYLIST_EXPANDED");
        assertEpisodes(get.get());
        this.run(new Intent(prefix + "action.SAVE", null, this.app, cls)
                .putExtra(Podcast37060_PlaylistManager.FILENAME_EXTRA, "other.json"), prefix + "broadcast.PLAYLIST_SAVED");
        set.accept(null);
        this.run(this.load(prefix, cls, "other.json", 0), prefix + "broadcast.PLAYLIST_LOADED");
        assertEpisodes(get.get());
    }

    /**
     * Expands the placeholder with saving on; the saved file is FILE, which load tests read back.
     */
    private void expandAndSave() {
        Podcast37060_PlaylistManager.setCurrentPlaylist(placeholder(this.app));
        this.run(this.expand(PREFIX, Podcast37060_PlaylistManager.class, true), PREFIX + "broadcast.PLAYLIST_SAVED");
    }

    /** The placeholder playlist the list screen hands the manager before EXPAND. */
    private static Playlist placeholder(Context context) {
        Playlist.Builder builder = new Playlist.Builder(context);
        // This key becomes the playlist id that assertEpisodes checks.
        builder.key = "Podcast37060/podcast_playlist_3";
        builder.origin = Playlist.Origin.MANUAL;
        builder.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.detailActivityClassName = "net.norritix.ayatruqyah.Podcast37060_Episode";
        return builder.build();
    }

    /**
     * The four resource arrays, the file name and the save flag travel as extras; the Podcast37060
     * extra keys serve every manager tested here.
     */
    private Intent expand(String prefix, Class<? extends Service> cls, boolean save) {
        return new Intent(prefix + "action.EXPAND", null, this.app, cls)
                .putExtra(Podcast37060_PlaylistManager.FILES_RES_ID_EXTRA, R.array.Podcast37060_track_files)
                .putExtra(Podcast37060_PlaylistManager.TITLES_RES_ID_EXTRA, R.array.Podcast37060_track_titles)
                .putExtra(Podcast37060_PlaylistManager.DESCRIPTIONS_RES_ID_EXTRA, R.array.Podcast37060_track_descriptions)
                .putExtra(Podcast37060_PlaylistManager.TRACK_TYPES_RES_ID_EXTRA, R.array.Podcast37060_track_types)
                .putExtra(Podcast37060_PlaylistManager.FILENAME_EXTRA, FILE)
                .putExtra(Podcast37060_PlaylistManager.SAVE_AFTER_EXPANDING_EXTRA, save);
    }

    /**
     * A max age of 0 loaded the file in the tests here; 1 ms made it STALE after a 5 ms wait.
     */
    private Intent load(String prefix, Class<? extends Service> cls, String file, long maxAge) {
        return new Intent(prefix + "action.LOAD", null, this.app, cls)
                .putExtra(Podcast37060_PlaylistManager.FILENAME_EXTRA, file)
                .putExtra(Podcast37060_PlaylistManager.MAX_AGE_MILLISECS_EXTRA, maxAge);
    }

    /** Starts the intent and returns the broadcast with this action that answers it. */
    private Intent run(Intent intent, String answer) {
        // The prefix is everything before "action.", e.g. PREFIX + "action.LOAD" gives PREFIX.
        this.listen(intent.getAction().substring(0, intent.getAction().indexOf("action.")));
        // Cleared after listening, so only broadcasts answering this intent are searched.
        this.got.clear();
        this.app.startService(intent);
        // Other broadcasts may come first, e.g. PLAYLIST_EXPANDED before PLAYLIST_SAVED, so the
        // wait is for the wanted action, with a 15000 ms limit.
        ServiceRunner.runUntil(() -> this.got.stream().anyMatch(i -> answer.equals(i.getAction())), 15000);
        return this.got.stream().filter(i -> answer.equals(i.getAction())).findFirst().get();
    }

    /** Listens to a manager's broadcasts as the list screen does (once per prefix). */
    private void listen(String prefix) {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Unregistering first leaves the single receiver with only this prefix's filter;
        // registering it again without that would add a second entry and record each broadcast
        // twice.
        LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
        LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
    }

    /**
     * One receiver for all tests, so listen can unregister it and register it again.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            PlaylistManagerTest.this.got.add(intent);
        }
    };

    /** The three episodes of the stand-in feed, in feed order. */
    private static void assertEpisodes(Playlist playlist) {
        // The id comes from the placeholder's key, kept through expand, save and load.
        assertEquals("Podcast37060/podcast_playlist_3", playlist.id);
        assertEquals(3, playlist.size());
        assertEquals("Episode 1: Al-Fatiha", playlist.get(0).title);
        assertEquals("http://podcast.example/episode1.mp3", playlist.get(0).uri);
        assertEquals(1578297600000L, DateParser.parse(playlist.get(0).date).getTime());
        assertEquals(3723, playlist.get(0).duration);
        assertEquals("http://podcast.example/episode2.mp3", playlist.get(1).uri);
        assertEquals(330, playlist.get(1).duration);
        assertEquals("Episode 3: The last three surahs", playlist.get(2).title);
        assertEquals(420, playlist.get(2).duration);
    }
}
