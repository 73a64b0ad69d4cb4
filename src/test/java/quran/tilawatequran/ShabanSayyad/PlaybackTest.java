/*
 * Plays audio through the app's own screens and AudioService, with a local server started by
 * StandInHost that provides the radio playlist and the podcast feed. Each test gets a new server,
 * a new AppHost and the AudioService it provides. Screens are usually opened with AppStart.launch,
 * which waits for list rows. Taps, clicks, menu picks, seek-bar changes and context-menu choices
 * are each followed by host.run(), so the service's reply reaches the views before the asserts.
 * playFor() moves the main looper clock, letting the shadow media player advance playback, blink
 * timers and track ends.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's jobs, from the screens through the service as they run, with the stand-in host
 * serving the radio playlist and the podcast feed.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    private StandInHost standIn;
    private AppHost host;
    private AudioService service;

    @Before
    public void startHost() throws IOException {
        standIn = StandInHost.start();
        host = new AppHost();
        // The service is fetched from this test's host, so each test sees its own service.
        service = host.service(AudioService.class);
    }

    @After
    public void stopHost() {
        standIn.stop();
    }

    private Activity audio() {
        // Waits for the list to fill before any row is tapped.
        return AppStart.launch(Audio431494.class, host);
    }

    private void tapRow(Activity activity, int index) {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so only
        // rows on screen can be tapped.
        list.findViewHolderForAdapterPosition(index).itemView.performClick();
        host.run();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    private void menu(Activity activity, int id) {
        // The shadow passes the item to the activity's options-menu handler as a real pick would.
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int visibility(Activity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    private static void playFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void drag(Activity activity, int millis) {
        SeekBar bar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as a user drag would. The bar's own
        // progress is not set by this.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, millis, true);
        host.run();
    }

    @Test
    public void rowTapPlaysTrack() {
        Activity audio = audio();
        tapRow(audio, 0);
        assertEquals("Bundled track 1", text(audio, R.id.track_title));
        assertEquals("0:30", text(audio, R.id.time_total));
        playFor(2500);
        // After 2.5 s the time reads 0:01 or 0:02, depending on how much went into preparation.
        assertTrue(text(audio, R.id.time_current).matches("0:0[12]"));
        assertTrue(((SeekBar) audio.findViewById(R.id.seekbar)).getProgress() > 1000);
        assertEquals(View.VISIBLE, visibility(audio, R.id.pause));
    }

    @Test
    public void pauseShowsPlayAndBlinksTime() {
        ActivityController<Audio431494> screen = Robolectric.buildActivity(Audio431494.class).setup();
        Activity audio = screen.get();
        // Built here instead of through launch(), so the controller is kept for the later pause
        // and stop. The wait is on laid-out children.
        assertTrue(host.runUntil(() -> ((RecyclerView) audio.findViewById(R.id.recycler)).getChildCount() > 0, 10000));
        tapRow(audio, 0);
        playFor(3000);
        click(audio, R.id.pause);
        assertEquals(View.VISIBLE, visibility(audio, R.id.play));
        assertEquals(View.GONE, visibility(audio, R.id.pause));
        playFor(500);
        // The current time blinks while paused, hidden after 500 ms and shown again after the next
        // 500 ms.
        assertEquals(View.INVISIBLE, visibility(audio, R.id.time_current));
        playFor(500);
        assertEquals(View.VISIBLE, visibility(audio, R.id.time_current));
        click(audio, R.id.play);
        assertTrue(service.isPlaying());
        // At least 2000 ms means play resumed from where the pause left it, not from zero.
        assertTrue(service.getPosition() >= 2000);
        click(audio, R.id.pause);
        playFor(500);
        // A stopped screen no longer blinks: the blinker let go of it.
        screen.pause().stop();
        // Captured after stop. Since nothing blinks any more, the visibility stays the same over
        // the next 500 ms.
        int shown = visibility(audio, R.id.time_current);
        playFor(500);
        assertEquals(shown, visibility(audio, R.id.time_current));
    }

    @Test
    public void nextAndPreviousChangeTrack() {
        Activity audio = audio();
        tapRow(audio, 0);
        click(audio, R.id.next);
        assertEquals("Bundled track 2", text(audio, R.id.track_title));
        click(audio, R.id.prev);
        assertEquals("Bundled track 1", text(audio, R.id.track_title));
        // Going back puts the service's index on the first row again.
        assertEquals(0, service.currentTrackIndex);
    }

    @Test
    public void seekBarDragMovesPosition() {
        Activity audio = audio();
        tapRow(audio, 0);
        drag(audio, 15000);
        // A 15000 ms drag moves the player and the label to "0:15".
        assertEquals(15000, service.getPosition());
        assertEquals("0:15", text(audio, R.id.time_current));
    }

    @Test
    public void stopResetsTime() {
        Activity audio = audio();
        tapRow(audio, 0);
        playFor(3000);
        menu(audio, R.id.stop);
        // A stop from the options menu resets the label and the bar to the start and shows play
        // again.
        assertEquals("0:00", text(audio, R.id.time_current));
        assertEquals(0, ((SeekBar) audio.findViewById(R.id.seekbar)).getProgress());
        assertEquals(View.VISIBLE, visibility(audio, R.id.play));
    }

    @Test
    public void shuffleAndRepeatAreKeptAfterRestart() {
        Activity audio = audio();
        click(audio, R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // The repeat button cycles, first to repeating the current track, then to repeating all
        // tracks.
        click(audio, R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        click(audio, R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        // A second launch must show the shuffle and repeat modes chosen on the first screen.
        Activity restarted = audio();
        // The options menu is inflated into a PopupMenu's menu, and onPrepareOptionsMenu then sets
        // the check marks from the saved modes.
        Menu menu = new PopupMenu(restarted, restarted.findViewById(R.id.play)).getMenu();
        restarted.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
        restarted.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void playForTheEpisodesBeforeTheirFileIsSavedPlaysTheListedEpisode() throws Exception {
        Playlist episodes = new Playlist();
        episodes.id = "Podcast34739/podcast_playlist_1";
        // The playlist has no items and no saved file yet, so the service can resolve index 1 only
        // after the podcast screen loads the feed.
        Podcast34739.createPlayPendingIntent(RuntimeEnvironment.getApplication(), episodes, 1, null, 1).send();
        AppStart.launch(Podcast34739.class, host);
        assertTrue(host.runUntil(() -> service.isPlaying(), 5000));
        assertEquals("http://localhost:8089/podcast/episode1.wav", service.getCurrentItem().url);
    }

    @Test
    public void trackEndFollowsRepeatButton() {
        Activity audio = audio();
        // One click selects repeating the current track, so the track in row 1 starts again when
        // it ends.
        click(audio, R.id.indicator_repeat);
        tapRow(audio, 1);
        playFor(AppHost.MEDIA_DURATION_MS + 500);
        assertEquals("Bundled track 2", text(audio, R.id.track_title));
        assertEquals(1, service.currentTrackIndex);
        assertTrue(service.isPlaying());
    }

    @Test
    public void failingSourceShowsErrorText() {
        // Makes setting that URL as the data source throw, so row 2 fails as soon as it is played.
        ShadowMediaPlayer.addException(DataSource.toDataSource("http://localhost:8089/radio/stream"), new IOException("refused"));
        Activity audio = audio();
        tapRow(audio, 2);
        // The failed item's title is shown with an "Error: " prefix, and play is offered again.
        assertEquals("Error: Live radio", text(audio, R.id.track_title));
        assertEquals(View.VISIBLE, visibility(audio, R.id.play));
    }

    /**
     * Long-presses a row of the podcast list and picks the entry with the given title.
     */
    private void choose(Activity podcast, int row, int titleId) {
        RecyclerView list = (RecyclerView) podcast.findViewById(R.id.recycler);
        MenuItem item = AppHost.contextItem(podcast, list.findViewHolderForAdapterPosition(row).itemView, titleId);
        assertNotNull(podcast.getString(titleId), item);
        podcast.onContextItemSelected(item);
        host.run();
    }

    @Test
    public void podcastMenuControlsTheService() {
        Activity podcast = AppStart.launch(Podcast34739.class, host);
        // The stream entry plays row 1 from the network, not from the cache.
        choose(podcast, 1, R.string.audio_context_menu_stream);
        assertTrue(service.isPlaying());
        assertTrue(service.isStreaming());
        assertEquals("http://localhost:8089/podcast/episode1.wav", service.getCurrentItem().url);
        playFor(2000);
        choose(podcast, 1, R.string.audio_context_menu_pause);
        assertTrue(service.isPaused());
        // Rewind returns the position to 0 while paused.
        choose(podcast, 1, R.string.audio_context_menu_rewind);
        assertEquals(0, service.getPosition());
        choose(podcast, 1, R.string.audio_context_menu_stop);
        assertTrue(service.isStopped());
    }

    @Test
    public void episodeControlsSavedPositionAndTheNextEpisodeAtTrackEnd() {
        AppStart.launch(Podcast34739.class, host);
        Activity episode = Robolectric.buildActivity(Podcast34739_Episode.class,
                new Intent().putExtra("TRACK_INDEX", 0)).setup().get();
        host.run();
        String url = "http://localhost:8089/podcast/episode2.wav";
        click(episode, R.id.play);
        assertTrue(service.isPlaying());
        assertEquals(url, service.getCurrentItem().url);
        playFor(2000);
        click(episode, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(episode, R.id.play));
        drag(episode, 12000);
        assertEquals(12000, service.getPosition());
        // A drag while paused also stores the position in AudioCacheService under the episode's
        // URL.
        assertEquals(12000, host.service(AudioCacheService.class).getProgress(url));
        menu(episode, R.id.rewind);
        assertEquals(0, service.getPosition());
        // Rewind clears that stored position back to 0.
        assertEquals(0, host.service(AudioCacheService.class).getProgress(url));
        click(episode, R.id.play);
        playFor(AppHost.MEDIA_DURATION_MS + 500);
        // After the track ends, the screen shows the next item, "Episode 1".
        assertEquals("Episode 1", text(episode, R.id.title_text));
        menu(episode, R.id.stop);
        assertTrue(service.isStopped());
    }
}
