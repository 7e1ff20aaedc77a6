/*
 * Exercises the audio download cache service end to end under Robolectric. Each test starts a
 * local podcast host and empties the static cache map for "audio_cache.dat". It records every
 * local broadcast of the cache and downloader actions in arrival order, then binds the service
 * through bind(). Tests call the service, then advance its queued work with ServiceRunner until a
 * condition holds. They then check the recorded broadcasts through seen() and statuses(), together
 * with the service's state and the files on disk. tearDown drains the remaining work before
 * stopping the host, and bind() is reused after the service is destroyed to act as a fresh
 * process.
 */
package net.norritix.ayatruqyah;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The download cache as the screens use it, with episodes from the stand-in podcast host. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Two episode URLs served by the local host; the first download is compared byte for byte with
     * stubs/podcasthost/feed/episode1.mp3.
     */
    static final String EP1 = "http://podcast.example/episode1.mp3";
    static final String EP2 = "http://podcast.example/episode2.mp3";
    /**
     * Action prefixes: a full action is the prefix plus a name such as STATUS_CHANGE or PROGRESS,
     * as setUp builds them for the filter.
     */
    private static final String CACHE = "net.norritix.ayatruqyah.AudioCache.broadcast.";
    private static final String DOWNLOADER = "net.norritix.ayatruqyah.FileDownloader.broadcast.";
    /**
     * Extra keys are this prefix plus a name, for example FROM_URI, STATUS, FILENAME or
     * ERROR_MESSAGE.
     */
    private static final String EXTRA = "net.norritix.ayatruqyah.extra.";

    /**
     * Every intent the receiver got, in arrival order; it is cleared only where a test acts as a
     * new process.
     */
    private final List<Intent> seen = new ArrayList<>();
    private Context context;
    private PodcastHost host;
    private AudioCacheService cache;

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        host = PodcastHost.start();
        // The maps are kept per process (static); a new test is a new process.
        AudioCacheService.putCache("audio_cache.dat", null);
        // The default category is added so intents that carry it still match: a filter without it
        // rejects any intent that lists a category.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "ERROR", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        for (String action : new String[] {"DOWNLOADING", "PROGRESS", "CANCELLED"}) {
            filter.addAction(DOWNLOADER + action);
        }
        // Registered before bind(), so the broadcasts sent while the cache file is first made
        // current are recorded too, such as LOADED and the first load's ERROR with no message.
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                seen.add(intent);
            }
        }, filter);
        cache = bind();
    }

    @After
    public void tearDown() {
        // Queued service work is drained before the host stops, so no download step runs against a
        // stopped host.
        ServiceRunner.runAll();
        host.stop();
    }

    /** Starts and binds the service and makes the shared cache file current, as both screens do. */
    static AudioCacheService bind() {
        Context context = RuntimeEnvironment.getApplication();
        String start = "net.norritix.ayatruqyah.AudioCache.action.START";
        // ServiceRunner is told about the service and its START action before the service is
        // started and bound.
        ServiceRunner.bindable(AudioCacheService.class, start);
        // A one-element array, because the anonymous connection can only write to an effectively
        // final local.
        final AudioCacheService[] bound = new AudioCacheService[1];
        Intent intent = new Intent(start, null, context, AudioCacheService.class);
        context.startService(intent);
        context.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder is a ServiceBinder whose serviceReference yields the running service
                // instance.
                bound[0] = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // One step must deliver onServiceConnected so bound[0] is set; without it the next line
        // would dereference null.
        ServiceRunner.step();
        bound[0].setCurrent("audio_cache.dat");
        // Drains the load of the cache file, so its LOADED broadcast is already in the list when a
        // test starts checking.
        ServiceRunner.runAll();
        return bound[0];
    }

    /**
     * For each recorded intent with exactly this action, collects the value of the prefixed extra
     * in arrival order; an intent without that extra contributes null.
     */
    private List<String> seen(String action, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent intent : seen) {
            if (action.equals(intent.getAction())) {
                values.add(intent.getStringExtra(EXTRA + extra));
            }
        }
        return values;
    }

    /**
     * The STATUS values of STATUS_CHANGE broadcasts for one URI, in order; a full download gives
     * QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String uri) {
        List<String> values = new ArrayList<>();
        for (Intent intent : seen) {
            if ((CACHE + "STATUS_CHANGE").equals(intent.getAction())
                    && uri.equals(intent.getStringExtra(EXTRA + "FILE"))) {
                values.add(intent.getStringExtra(EXTRA + "STATUS"));
            }
        }
        return values;
    }

    @Test
    public void downloadsEpisodeSendsAutoplayOnceAndDeletesIt() throws Exception {
        assertTrue(cache.download(EP1, false));
        // Runs the service's work until the file counts as cached; the runAll that follows lets
        // the last broadcasts arrive before they are checked.
        ServiceRunner.runUntil(() -> cache.isCached(EP1), 10000);
        ServiceRunner.runAll();
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(EP1));
        // Exactly one PROGRESS broadcast is expected for this episode.
        assertEquals(List.of(EP1), seen(DOWNLOADER + "PROGRESS", "FROM_URI"));
        assertEquals(List.of(EP1), seen(CACHE + "DOWNLOADED", "FROM_URI"));
        File file = new File(cache.getFilePath(EP1));
        assertArrayEquals(Files.readAllBytes(new File("stubs/podcasthost/feed/episode1.mp3").toPath()),
                Files.readAllBytes(file.toPath()));

        // Already in the cache: answered without fetching.
        assertTrue(cache.download(EP1, false));
        // The lists below still hold a single EP1 each: the second request answers
        // ALREADY_IN_CACHE and sends no new DOWNLOADING.
        ServiceRunner.runAll();
        assertEquals(List.of(EP1), seen(CACHE + "ALREADY_IN_CACHE", "FROM_URI"));
        assertEquals(List.of(EP1), seen(DOWNLOADER + "DOWNLOADING", "FROM_URI"));
        // With nothing left to fetch, the service has left the foreground.
        assertTrue(shadowOf(cache).isForegroundStopped());

        // Download and play: the PendingIntent is sent once the file is in.
        final int[] sent = new int[1];
        // Registered on the context, not the LocalBroadcastManager, because
        // PendingIntent.getBroadcast sends a normal broadcast.
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                sent[0]++;
            }
        }, new IntentFilter("test.PLAY"));
        // Download with a PendingIntent to send once the file is in; the counter below must reach
        // exactly 1.
        cache.download(EP2, false, true, PendingIntent.getBroadcast(context, 0, new Intent("test.PLAY"), 0));
        ServiceRunner.runUntil(() -> cache.isCached(EP2), 10000);
        ServiceRunner.runAll();
        assertEquals(1, sent[0]);

        // Deleting removes the file but keeps the item: its state goes back to READY and it no
        // longer counts as cached.
        assertTrue(cache.deleteCachedFile(EP1));
        ServiceRunner.runUntil(() -> !seen(CACHE + "DELETED", "FROM_URI").isEmpty(), 5000);
        assertFalse(file.exists());
        assertEquals(CacheItem.CacheStatus.READY, cache.getItemState(EP1));
        assertFalse(cache.isCached(EP1));
    }

    @Test
    public void cancelledAndFailedDownloadsAreNotCached() {
        // A 200 delay between chunks keeps the download running long enough to cancel it part way.
        host.setChunkDelay(200);
        cache.download(EP1, false);
        // Waits for the partial file to exist, so the cancel lands in the middle of the download.
        ServiceRunner.runUntil(() -> new File(cache.getFilePath(EP1)).exists(), 5000);
        cache.cancelDownload(EP1);
        ServiceRunner.runUntil(() -> cache.getItemState(EP1) == CacheItem.CacheStatus.CANCELLED, 5000);
        assertEquals(List.of(EP1), seen(DOWNLOADER + "CANCELLED", "FROM_URI"));
        assertFalse(cache.isCached(EP1));
        // The partial file is removed on cancel as well.
        assertFalse(new File(cache.getFilePath(EP1)).exists());

        host.setChunkDelay(0);
        // An address the host does not serve: its error message must mention 404.
        cache.download("http://podcast.example/missing.mp3", false);
        ServiceRunner.runUntil(() -> cache.getItemState("http://podcast.example/missing.mp3")
                == CacheItem.CacheStatus.ERROR, 5000);
        // A reply with the wrong content type is refused, and the message names the type.
        host.setContentType("text/html");
        cache.download(EP2, false);
        ServiceRunner.runUntil(() -> cache.getItemState(EP2) == CacheItem.CacheStatus.ERROR, 5000);
        ServiceRunner.runAll();
        List<String> messages = seen(CACHE + "ERROR", "ERROR_MESSAGE");
        messages.removeIf(m -> m == null); // the first load's "no file yet"
        // Two messages remain, in request order: the 404 one first, then the text/html one.
        assertEquals(2, messages.size());
        assertTrue(messages.get(0), messages.get(0).contains("404"));
        assertTrue(messages.get(1), messages.get(1).contains("text/html"));
        assertFalse(cache.isCached(EP2));
    }

    @Test
    public void savedCacheLoadsInNewProcessAndOldFileMergesOnce() throws Exception {
        // State recorded in the current cache; it is saved, reloaded and must win over the old
        // file's values.
        cache.setProgress(EP1, 1234);
        cache.setPinned(EP1, true);
        cache.updateItem(EP2, 5, CacheItem.CacheStatus.DOWNLOADED);
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setProgress(EP1, 99);
        old.setProgress("http://podcast.example/episode3.mp3", 77);
        // A second cache file, under another name, holding an older value for EP1 and an entry
        // only it has.
        AudioCacheSaver.write(context, "Podcast37060_cache.dat", old);
        // SAVE_CACHE writes the current map to the file named in the FILENAME extra and answers
        // with SAVED.
        context.startService(new Intent("net.norritix.ayatruqyah.AudioCache.action.SAVE_CACHE",
                null, context, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        ServiceRunner.runUntil(() -> seen(CACHE + "SAVED", "FILENAME").contains("audio_cache.dat"), 5000);

        // Destroying the service, emptying the static map and clearing the list together act as a
        // new process.
        ServiceRunner.destroy(AudioCacheService.class);
        ServiceRunner.runAll();
        AudioCacheService.putCache("audio_cache.dat", null);
        seen.clear();
        // Made before a cache file is chosen: merged into the one chosen and loaded.
        ServiceRunner.get(AudioCacheService.class).setProgress("http://podcast.example/early.mp3", 42);
        cache = bind();
        // Exactly one LOADED, for the chosen file.
        assertEquals(List.of("audio_cache.dat"), seen(CACHE + "LOADED", "FILENAME"));
        assertEquals(42, cache.getProgress("http://podcast.example/early.mp3"));
        assertEquals(1234, cache.getProgress(EP1));
        assertTrue(cache.getItem(EP1).pinned);
        assertEquals(5, cache.getProgress(EP2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, cache.getItemState(EP2));

        // Merging adds entries found only in the old file (episode3 gets 77) and keeps the current
        // value where both have one (EP1 stays 1234, not 99).
        cache.mergeAndDelete("Podcast37060_cache.dat");
        ServiceRunner.runAll();
        assertEquals(77, cache.getProgress("http://podcast.example/episode3.mp3"));
        assertEquals(1234, cache.getProgress(EP1)); // the current cache's entry wins
        assertFalse(context.getFileStreamPath("Podcast37060_cache.dat").exists());
        // The old file is gone, so the second merge loads nothing: only one LOADED for it appears
        // below.
        cache.mergeAndDelete("Podcast37060_cache.dat");
        ServiceRunner.runAll();
        assertEquals(List.of("audio_cache.dat", "Podcast37060_cache.dat"), seen(CACHE + "LOADED", "FILENAME"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThereByUpdater() throws Exception {
        // The download is slowed so the current file can be switched while it is still running.
        host.setChunkDelay(200);
        cache.download(EP2, false);
        ServiceRunner.runUntil(() -> cache.getItemState(EP2) == CacheItem.CacheStatus.DOWNLOADING, 5000);
        // Switched after the download began in audio_cache.dat; its result is expected there, not
        // in the map now current.
        cache.setCurrent("other_cache.dat");
        ServiceRunner.runUntil(() -> seen(CACHE + "DOWNLOADED", "FROM_URI").contains(EP2), 10000);
        ServiceRunner.runAll();
        assertFalse(cache.hasItem(EP2));
        // Read back from disk, so the check is on what the service wrote for the file the download
        // began in.
        AudioCacheMap saved = AudioCacheLoader.read(context, "audio_cache.dat");
        assertTrue(saved.isCached(EP2));
        assertEquals(CacheItem.CacheStatus.DOWNLOADED, saved.getItemState(EP2));
        assertTrue(new File(saved.getFilePath(EP2)).exists());
    }

    @Test
    public void audioServicePlaysTheCachedCopy() {
        final List<DataSource> opened = new ArrayList<>();
        // Records each source the player opens and gives it a 2500 duration with no preparation
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            opened.add(ds);
            return new ShadowMediaPlayer.MediaInfo(2500, 0);
        });
        cache.download(EP1, false);
        ServiceRunner.runUntil(() -> cache.isCached(EP1), 10000);
        Playlist.Builder builder = new Playlist.Builder(context);
        builder.key = "Podcast37060/episodes";
        builder.items.add(new AudioItem(EP1, "Episode 1", "", AudioItem.Type.PODCAST));
        builder.items.add(new AudioItem(EP2, "Episode 2", "", AudioItem.Type.PODCAST));
        AudioService.setPlaylist(builder.build());
        // Plays track 0, then track 1, each with one step.
        for (int track = 0; track < 2; track++) {
            context.startService(new Intent("net.norritix.ayatruqyah.audio.action.PLAY", null, context,
                    AudioService.class).putExtra(EXTRA + "TRACK_INDEX", track).putExtra(EXTRA + "PLAYER_TYPE", 2));
            ServiceRunner.step();
        }
        // The cached episode is opened from its file path, the other by its URL, since it was
        // never downloaded.
        assertEquals(List.of(DataSource.toDataSource(cache.getFilePath(EP1)), DataSource.toDataSource(EP2)),
                opened);
        assertTrue(ServiceRunner.get(AudioService.class).isStreaming());
    }
}
