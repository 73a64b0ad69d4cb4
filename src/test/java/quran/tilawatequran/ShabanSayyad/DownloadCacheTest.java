/*
 * Tests downloads and the audio cache by driving the app's own screens and services against a
 * local HTTP server started by StandInHost. Before each test the static cache maps are cleared,
 * the server is started, external storage is reported as mounted, the default play mode is set to
 * DOWNLOAD and a new AppHost is made, in that order. Every activity that openEpisode builds is
 * kept in screens, so stopApp() can end them, destroy AudioCacheService and clear the maps again,
 * the way a process ending would. Two helpers record status texts and local broadcasts in lists,
 * and runUntil conditions poll those lists. Several tests also call AudioCacheService's API
 * directly, naming the cache file with setCurrentFile first.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Downloads and the audio cache, run as the app runs them: the podcast list opens an episode, whose
 * Play, in the download-first play mode, goes through AudioCacheService, FileDownloader and the
 * cache file services against the stand-in host.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadCacheTest {
    /**
     * The base for the URLs that tests put into items or pass to the cache, and paths are appended
     * to it.
     */
    private static final String HOST = "http://localhost:8089/";
    /**
     * The prefix of the intent extra keys, such as TRACK_INDEX and ERROR_MESSAGE.
     */
    private static final String EXTRA = "quran.tilawatequran.ShabanSayyad.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Holds every controller built in a test, so stopApp() can take each one down.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();
    private StandInHost standIn;
    private AppHost host;

    @Before
    public void setUp() throws Exception {
        // registerMap keeps maps in static state, so they are cleared before anything can load
        // one.
        forgetCacheMaps();
        standIn = StandInHost.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit() writes synchronously, so the play mode is in place before any screen reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
        host = new AppHost();
    }

    @After
    public void tearDown() {
        stopApp();
        standIn.stop();
    }

    /**
     * The process ends: screens and the cache service go, and so do the cache maps it kept.
     */
    private void stopApp() {
        for (ActivityController<?> screen : screens) {
            // The lifecycle runs in device order, pause then stop then destroy, before the service
            // goes.
            screen.pause().stop().destroy();
        }
        screens.clear();
        // onDestroy is called directly, and run() then completes whatever work it posted before
        // the maps are forgotten.
        host.service(AudioCacheService.class).onDestroy();
        host.run();
        // Called after run(), so any save done on destroy finishes before the in-memory maps are
        // dropped. A later load must then read from the files.
        forgetCacheMaps();
    }

    private static void forgetCacheMaps() {
        // These are the shared cache file and the two per-screen cache files that the tests touch.
        for (String file : new String[]{"audio_cache.dat", "Podcast34739_cache.dat", "Audio431494_cache.dat"}) {
            AudioCacheService.registerMap(file, null);
        }
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    private static AudioItem episodeItem(int index) {
        // Reads the static current playlist, so it is valid only after the podcast list has
        // loaded.
        return Podcast34739_PlaylistManager.getCurrentPlaylist().getItem(index);
    }

    private static String status(Podcast34739_Episode episode) {
        return ((TextView) episode.findViewById(R.id.status_text)).getText().toString();
    }

    /**
     * From the app's start: the podcast list, then a tap on the row.
     */
    private Podcast34739_Episode openEpisode(int index) {
        ActivityController<Podcast34739> list = Robolectric.buildActivity(Podcast34739.class).setup();
        screens.add(list);
        RecyclerView rows = (RecyclerView) list.get().findViewById(R.id.recycler);
        // Waits for more than index items, so that the row to be tapped exists.
        assertTrue(host.runUntil(() -> (rows.getAdapter() != null) && (rows.getAdapter().getItemCount() > index), 5000));
        // onTrackClick starts the episode screen, and the shadow keeps the intent it started.
        // Building the episode from that intent hands it the same extras.
        list.get().onTrackClick(index);
        ActivityController<Podcast34739_Episode> episode =
                Robolectric.buildActivity(Podcast34739_Episode.class, shadowOf(list.get()).getNextStartedActivity()).setup();
        screens.add(episode);
        // Runs the episode's start-up work, so its status and controls are loaded before the test
        // acts.
        host.run();
        return episode.get();
    }

    /**
     * Picks the entry from the context menu that the episode screen builds for its buttons.
     */
    private static void choose(Podcast34739_Episode episode, int title) {
        // Builds the context menu the episode registers for its buttons view and finds the entry
        // with that title. The result is null if no such entry exists.
        MenuItem item = AppHost.contextItem(episode, episode.findViewById(R.id.buttons), title);
        assertNotNull(episode.getString(title), item);
        episode.onContextItemSelected(item);
    }

    private void playToDownloaded(Podcast34739_Episode episode) {
        episode.findViewById(R.id.play).performClick();
        // The click starts a download because the play mode was set to DOWNLOAD in setUp.
        assertTrue(host.runUntil(() -> "Downloaded".equals(status(episode)), 5000));
    }

    private static List<String> statusTexts(Podcast34739_Episode episode) {
        List<String> shown = new ArrayList<>();
        ((TextView) episode.findViewById(R.id.status_text)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                shown.add(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return shown;
    }

    private List<Intent> heard(String action) {
        List<Intent> heard = new ArrayList<>();
        IntentFilter filter = new IntentFilter(action);
        // LocalBroadcastManager matches only when the filter holds each category of the sent
        // intent, so DEFAULT is added for broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                heard.add(intent);
            }
        }, filter);
        return heard;
    }

    @Test
    public void downloadFirstPlayKeepsTheServedBytesShowsProgressThenPlays() throws Exception {
        Podcast34739_Episode episode = openEpisode(1);
        String url = episodeItem(1).url;
        // Registered before Play, so the progress texts of the whole download are caught.
        List<String> shown = statusTexts(episode);

        episode.findViewById(R.id.play).performClick();
        // peekNextStartedService does not consume the intent, so the same one can be read again
        // below.
        assertTrue(host.runUntil(() -> (shadowOf(app).peekNextStartedService() != null)
                && "quran.tilawatequran.ShabanSayyad.audio.action.PLAY".equals(shadowOf(app).peekNextStartedService().getAction()), 5000));

        // The play intent carries index 1, the same row that was opened.
        assertEquals(1, shadowOf(app).peekNextStartedService().getIntExtra(EXTRA + "TRACK_INDEX", -1));
        File file = new File(cache().getFilePath(url));
        // The served file is named after the URL's last segment. For example,
        // ".../podcast/episode1.wav" is compared with stubs/host/files/podcast/episode1.wav.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/host/files/podcast", url.substring(url.lastIndexOf('/') + 1))),
                Files.readAllBytes(file.toPath()));
        // Matches "Downloading" followed by four tokens, such as an amount and unit, "of", then a
        // total and unit.
        assertTrue(shown.toString(), shown.stream().anyMatch(text -> text.matches("Downloading \\S+ \\S+ of \\S+ \\S+")));
        // The bar's maximum is the cached file's length passed through
        // TimeFormatter.toProgressValue.
        assertEquals(TimeFormatter.toProgressValue(file.length()), ((ProgressBar) episode.findViewById(R.id.download_progress)).getMax());
        assertEquals("Downloaded", status(episode));
        assertTrue(host.runUntil(() -> host.service(AudioService.class).isPlaying(), 5000));
        // Not streaming means playback reads the downloaded file.
        assertFalse("plays the downloaded file", host.service(AudioService.class).isStreaming());
    }

    @Test
    public void cancelStopsARunningDownloadWhileItsNotificationShows() {
        Podcast34739_Episode episode = openEpisode(0);
        // The station's stream: a download that runs until it is stopped.
        String url = HOST + "radio/stream";
        // The static playlist's item 0 is changed before Play, so the download targets the stream.
        episodeItem(0).url = url;
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        episode.findViewById(R.id.play).performClick();
        // Both the status text and the notification must show before the cancel, so the cancel
        // hits a download that is running.
        assertTrue(host.runUntil(() -> status(episode).startsWith("Downloading ")
                && (shadowOf(notifications).getNotification(R.id.audio_download_notification) != null), 5000));
        choose(episode, R.string.audio_context_menu_cancel_download);

        assertTrue(host.runUntil(() -> "Download cancelled".equals(status(episode)), 5000));
        // Neither the final file nor its ".part" file is left behind.
        assertFalse(new File(cache().getFilePath(url)).exists());
        assertFalse(new File(cache().getFilePath(url) + ".part").exists());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void playWhileOfflineSaysSoAndLeavesNoDownloadNotification() {
        Podcast34739_Episode episode = openEpisode(0);
        // A null active network reads as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        episode.findViewById(R.id.play).performClick();
        // Runs the work the click posted, so the toast has been shown before the asserts.
        host.run();

        assertTrue(ShadowToast.showedToast(app.getString(R.string.error_unable_to_start_download)));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void deleteRemovesTheFileAndItsStatusOrShowsWhyItCannot() throws Exception {
        Podcast34739_Episode episode = openEpisode(0);
        String url = episodeItem(0).url;
        playToDownloaded(episode);
        List<String> shown = statusTexts(episode);
        // A folder that holds a file stands at the file's path.
        File file = new File(cache().getFilePath(url));
        // File.delete() fails on a folder that is not empty, so the first delete cannot succeed.
        File blocker = new File(file, "blocker");
        assertTrue(file.delete() && file.mkdir() && blocker.createNewFile());

        choose(episode, R.string.audio_context_menu_delete);
        // The message carries the full path of the file that could not be deleted.
        assertTrue(host.runUntil(() -> shown.contains("Error: Unable to delete " + file), 5000));
        // With the folder empty, the second delete can succeed.
        assertTrue(blocker.delete());
        choose(episode, R.string.audio_context_menu_delete);

        assertTrue(host.runUntil(() -> shown.contains("Download deleted"), 5000));
        assertFalse(file.exists());
        assertFalse(cache().isInCache(url));
        // After a delete the status falls back to READY, not to a missing entry.
        assertEquals(CacheItem.CacheStatus.READY, cache().getStatus(url));
    }

    @Test
    public void aRestartStillShowsTheEpisodeDownloaded() {
        Podcast34739_Episode episode = openEpisode(0);
        String url = episodeItem(0).url;
        // Play stores the position the bar stands at, to resume there.
        ((SeekBar) episode.findViewById(R.id.seekbar)).setProgress(700);
        playToDownloaded(episode);

        // The screens and the cache maps are gone, so the reopened episode must read both state
        // and position from the files.
        stopApp();
        host = new AppHost();
        Podcast34739_Episode again = openEpisode(0);

        assertTrue(host.runUntil(() -> "Downloaded".equals(status(again)), 5000));
        assertTrue(cache().isInCache(url));
        // The restored position is the 700 stored before the restart.
        assertEquals(700, ((SeekBar) again.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void anEpisodeTheHostLacksShowsTheErrorText() {
        Podcast34739_Episode episode = openEpisode(0);
        // The server has no such file, so the download fails with its HTTP status.
        episodeItem(0).url = HOST + "podcast/missing.wav";

        episode.findViewById(R.id.play).performClick();

        assertTrue(host.runUntil(() -> "Error: 404 Not Found".equals(status(episode)), 5000));
        // A failed download leaves no file at the cache path.
        assertFalse(new File(cache().getFilePath(episodeItem(0).url)).exists());
    }

    @Test
    public void aRefusedContentTypeIsAnErrorAndLeavesNoFile() {
        // Registered first, so the broadcast sent when the download fails is caught.
        List<Intent> errors = heard("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR");
        String url = HOST + "7.html";
        // Picks the cache file that records this download.
        cache().setCurrentFile("audio_cache.dat");

        cache().startDownload(url, false);

        assertTrue(host.runUntil(() -> cache().getStatus(url) == CacheItem.CacheStatus.ERROR, 5000));
        // Only the latest error is checked, and its message must name the refused content type.
        assertTrue(errors.get(errors.size() - 1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertFalse(new File(cache().getFilePath(url)).exists());
    }

    @Test
    public void aCancelReachesADownloadStillQueuedBehindAnother() {
        String stream = HOST + "radio/stream";
        String episode = HOST + "podcast/episode1.wav";
        cache().setCurrentFile("audio_cache.dat");
        // The stream never ends, so the episode download started next waits in line behind it.
        cache().startDownload(stream, false);
        cache().startDownload(episode, false);
        assertTrue(host.runUntil(() -> cache().getStatus(stream) == CacheItem.CacheStatus.DOWNLOADING, 5000));

        // The queued episode is cancelled before the running stream, so the cancel must reach an
        // entry that has not started yet.
        cache().cancelDownload(episode);
        cache().cancelDownload(stream);

        assertTrue(host.runUntil(() -> (cache().getStatus(stream) == CacheItem.CacheStatus.CANCELLED)
                && (cache().getStatus(episode) == CacheItem.CacheStatus.CANCELLED), 5000));
        // Runs any work left over from the cancels, then checks that the episode was never
        // written.
        host.run();
        assertFalse(new File(cache().getFilePath(episode)).exists());
    }

    @Test
    public void thePerScreenCacheFileIsMergedIntoTheSharedOne() {
        String first = HOST + "podcast/episode1.wav";
        String second = HOST + "podcast/episode2.wav";
        AudioCacheService cache = cache();
        cache.setCurrentFile("Podcast34739_cache.dat");
        // Lets the switch to the per-screen file finish before progress is recorded.
        host.run();
        cache.setProgress(first, 5000);
        cache.setProgress(second, 1000);
        // Switching files saves the per-screen map to its file.
        cache.setCurrentFile("audio_cache.dat");
        assertTrue(host.runUntil(() -> app.getFileStreamPath("Podcast34739_cache.dat").exists(), 5000));
        // Since then the process has ended: only the file holds those records.
        AudioCacheService.registerMap("Podcast34739_cache.dat", null);
        // This value goes into the shared map, which now holds the only in-memory entry for the
        // second URL.
        cache.setProgress(second, 2000);

        // Merging fills in first at 5000 from the file and keeps second at the shared map's 2000
        // over the file's 1000. The file is then deleted.
        cache.mergeAndDelete("Podcast34739_cache.dat");

        assertTrue(host.runUntil(() -> cache.getProgress(first) == 5000, 5000));
        assertEquals(2000, cache.getProgress(second));
        assertTrue(host.runUntil(() -> !app.getFileStreamPath("Podcast34739_cache.dat").exists(), 5000));
    }

    @Test
    public void aDownloadForAnotherCacheFileIsRecordedInThatFile() throws Exception {
        List<Intent> downloaded = heard("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADED");
        String url = HOST + "podcast/episode1.wav";
        cache().setCurrentFile("Podcast34739_cache.dat");
        // Lets the per-screen file be loaded before the download is started under it.
        host.run();
        cache().startDownload(url, false);
        // The download ends after the cache has moved on to another file.
        cache().setCurrentFile("audio_cache.dat");

        assertTrue(host.runUntil(() -> !downloaded.isEmpty(), 5000));
        // The shared map does not get the entry, while the per-screen file the download began with
        // records the file as ready.
        assertFalse(cache().isInCache(url));
        assertTrue(AudioCacheLoader.load(app, "Podcast34739_cache.dat").isFileReady(url));
    }
}
