/*
 * Checks AudioService's playlist rules by calling onStartCommand directly and advancing the main
 * looper, which lets the shadow media player prepare, play, finish and fail. JUnit makes a new
 * instance for each test method. Each test therefore gets a fresh AppHost, a fresh service and its
 * own four-track playlist, all built in the constructor. command() sends one action with a track
 * index and then runs the posted work. playToEnd() moves the clock past the end of a track. The
 * assertions read currentTrackIndex, getTitle(), the -1 sentinel of position and duration, the
 * playlist that was reloaded, and the error broadcast.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player's rules: the shuffle order, an unknown position, another playlist's play and a
 * source that fails while it plays.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private final AppHost host = new AppHost();
    /**
     * The service comes from this host, so the host's looper work is what drives it.
     */
    private final AudioService service = host.service(AudioService.class);
    private final Playlist playlist = new Playlist();

    public AudioServiceTest() {
        playlist.id = "Audio431494/playlist_0";
        for (int i = 0; i < 4; i++) {
            // Titles are "Track 0" to "Track 3", so a title shows which index is playing. Test 167
            // relies on this.
            playlist.items.add(new AudioItem("/sdcard/t" + i + ".wav", "Track " + i, "", AudioItem.TrackType.FILE));
        }
        service.setPlaylist(playlist);
    }

    private void command(String action, int index) {
        // The action name is appended to a fixed prefix, for example "PLAY" or "NEXT". An index of
        // -1 is passed where the action takes no track.
        service.onStartCommand(new Intent("quran.tilawatequran.ShabanSayyad.audio.action." + action)
                .putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", index), 0, 1);
        // idle() runs what is already posted without moving the clock, so prepare callbacks run
        // but playback time does not pass.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Plays on until the current track has ended and the next one, if any, has started.
     */
    private void playToEnd() {
        // The 500 ms past the media's length lets the completion fire and the next track start
        // preparing within the same advance.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AppHost.MEDIA_DURATION_MS + 500));
    }

    @Test
    public void aDrawnShuffleOrderIsFollowed() {
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        // shuffle() draws a new order into playlist.shuffleOrder. The copy fixes the expected
        // sequence before playback can touch the playlist.
        playlist.shuffle();
        List<Integer> order = new ArrayList<>(playlist.shuffleOrder);
        // Four distinct entries mean each of the four tracks appears once in the drawn order.
        assertEquals(4, new HashSet<>(order).size());
        // Playback starts at the first drawn index so that the following steps track the order.
        // For example, with order [2,0,3,1], track 2 plays and ends, then 0 plays, NEXT goes to 3
        // and PREV returns to 0.
        command("PLAY", order.get(0));
        playToEnd();
        assertEquals((int) order.get(1), service.currentTrackIndex);
        command("NEXT", -1);
        assertEquals((int) order.get(2), service.currentTrackIndex);
        command("PREV", -1);
        assertEquals((int) order.get(1), service.currentTrackIndex);
        assertEquals("Track " + order.get(1), service.getTitle());
    }

    @Test
    public void positionIsUnknownUntilPreparedAndAfterStop() {
        // Before anything has been prepared, the position reads -1 rather than 0.
        assertEquals(-1, service.getPosition());
        // A bare play action with no track index extra is sent, and without idling, so the state
        // is still Preparing.
        service.onStartCommand(new Intent(service.getPlayAction()), 0, 1);
        assertEquals(AudioService.PlaybackState.Preparing, service.getState());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
        // Two seconds on the clock take the source through preparation and into playback, so the
        // real duration and a positive position become readable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(AppHost.MEDIA_DURATION_MS, service.getDuration());
        assertTrue(service.getPosition() > 0);
        command("STOP", -1);
        // After STOP, both values fall back to -1, as they were before preparation.
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void playForAnotherPlaylistReloadsItFirst() throws Exception {
        Playlist saved = new Playlist();
        saved.id = "Podcast34739/podcast_playlist_1";
        saved.items.add(new AudioItem("/sdcard/e0.wav", "Episode 0", "", AudioItem.TrackType.FILE));
        saved.items.add(new AudioItem("/sdcard/e1.wav", "Episode 1", "", AudioItem.TrackType.FILE));
        // The second playlist exists only in this JSON file, while the service still holds the
        // playlist set up in the constructor.
        new Playlist.PlaylistLoader(saved).save(RuntimeEnvironment.getApplication(), "Podcast34739_playlist.json");
        // The intent names the saved playlist's id and index 1, so the service must load the file
        // before it can resolve e1.wav.
        Podcast34739.createPlayPendingIntent(RuntimeEnvironment.getApplication(), saved, 1, "Now playing", 1).send();
        // runUntil returns false if the service is not playing within the 2000 limit, which fails
        // the test here rather than at a later assertion.
        assertTrue(host.runUntil(() -> service.isPlaying(), 2000));
        assertEquals(saved.id, service.getPlaylist().id);
        assertEquals("/sdcard/e1.wav", service.getCurrentItem().url);
        // The title passed in the intent replaces the item's own "Episode 1".
        assertEquals("Now playing", service.getTitle());
        assertEquals(2, service.getPlayerType());
    }

    @Test
    public void sourceFailingWhilePlayingStopsWithError() {
        // Registered for t2 only, with the standard media length and no preparation delay, so
        // playback starts at once.
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(AppHost.MEDIA_DURATION_MS, 0);
        // The error is scheduled 1000 ms into playback, so it strikes while the track is playing
        // rather than while it prepares.
        info.scheduleErrorAtOffset(1000, 1, -1004);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/sdcard/t2.wav"), info);
        IntentFilter filter = new IntentFilter("quran.tilawatequran.ShabanSayyad.broadcast.ERROR");
        // LocalBroadcastManager matches only when the filter holds every category the sent intent
        // carries, so DEFAULT is added to match a broadcast that has it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        final List<String> errors = new ArrayList<>();
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                errors.add(intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE"));
            }
        }, filter);
        command("PLAY", 2);
        // Two seconds pass the 1000 ms error offset, so the failure has already been handled when
        // the asserts run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // Exactly one message is expected, and it names the failing item by its title.
        assertEquals(Arrays.asList("Error: Track 2"), errors);
    }
}
