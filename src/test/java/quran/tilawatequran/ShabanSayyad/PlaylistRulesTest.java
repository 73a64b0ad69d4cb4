/*
 * Checks Playlist's own rules under Robolectric, with no screen involved. It covers how
 * selectTrack, advance and previous move the current index for each RepeatMode, and that
 * PlaylistLoader writes a list to the app's files directory and reads it back with its modes,
 * index and item fields. It checks that both playlist managers answer a LOAD intent with a
 * broadcast whose STATUS extra tells a file over a day old from a fresh one. It also checks that
 * PlaylistExpander keeps the sources it can resolve through StandInHost and drops the rest.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static quran.tilawatequran.ShabanSayyad.Playlist.AdvanceReason.MANUAL;
import static quran.tilawatequran.ShabanSayyad.Playlist.AdvanceReason.TRACK_ENDED;

/**
 * The rules the list screens and the player rest on: stepping, saving and loading, expanding.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a playlist of size FILE items whose URL and title carry their index, so list(3) holds
     * Track 0, Track 1 and Track 2, all under a fixed id.
     */
    private static Playlist list(int size) {
        Playlist playlist = new Playlist();
        playlist.id = "Audio431494/playlist_0";
        for (int i = 0; i < size; i++) {
            playlist.items.add(new AudioItem("http://localhost/" + i + ".wav", "Track " + i, "", AudioItem.TrackType.FILE));
        }
        return playlist;
    }

    @Test
    public void stepsHonourTheRepeatMode() {
        Playlist playlist = list(3);
        // In a list of three, index 3 is one past the end, so selection is refused; index 2 is the
        // last valid index.
        assertFalse(playlist.selectTrack(3));
        assertTrue(playlist.selectTrack(2));
        // OFF stops after the last track.
        assertFalse(playlist.advance(TRACK_ENDED));
        // A refused step leaves the current index where it was.
        assertEquals(2, playlist.getCurrentIndex());
        // ONE_TRACK repeats only a track that ended; a step asked for moves, or fails past the end.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // At index 2 a MANUAL advance is a real step, and there is no track after the last one, so
        // it fails.
        assertFalse(playlist.advance(MANUAL));
        assertTrue(playlist.previous());
        assertEquals(1, playlist.getCurrentIndex());
        // ALL_TRACKS wraps both ways.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // From the last of three tracks, advance wraps to 0, and previous from 0 wraps back to 2.
        playlist.selectTrack(2);
        assertTrue(playlist.advance(TRACK_ENDED));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(2, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.selectTrack(0);
        // With OFF, previous at index 0 is refused rather than wrapping.
        assertFalse(playlist.previous());
        assertEquals(0, playlist.getCurrentIndex());
    }

    @Test
    public void aSavedListLoadsBackAsTheSameList() throws Exception {
        Playlist playlist = list(2);
        playlist.folder = "Audio431494";
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        playlist.playMode = Playlist.PlayMode.SHUFFLE;
        playlist.selectTrack(1);
        AudioItem item = playlist.getItem(1);
        // The type, date and duration are changed from the helper's values, so the comparison
        // after loading covers fields beyond title and URL.
        item.type = AudioItem.TrackType.STREAM;
        item.date = "Mon, 02 Jun 2025 08:00:00 +0000";
        item.duration = 61;
        new Playlist.PlaylistLoader(playlist).save(app, "list.json");
        // A fresh loader reads the file, so nothing from the saving loader is reused in memory.
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(app, "list.json");
        Playlist copy = loader.getPlaylist(app);

        // The loaded timestamp is in epoch milliseconds and must lie within 60000 ms, one minute,
        // of now.
        assertTrue(Math.abs(System.currentTimeMillis() - loader.timestamp) < 60000);
        assertTrue(copy.isSame(playlist));
        assertEquals(1, copy.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, copy.repeatMode);
        assertEquals(Playlist.PlayMode.SHUFFLE, copy.playMode);
        assertEquals("Audio431494", copy.folder);
        AudioItem back = copy.getCurrentItem();
        assertTrue(back.isSameItem(item));
        assertEquals(item.date, back.date);
        assertEquals(61, back.duration);
        // Loading a name with no file must throw FileNotFoundException; fail() catches a load that
        // returns quietly.
        try {
            new Playlist.PlaylistLoader().load(app, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void managersLoadAFileUpToADayOld() throws Exception {
        AppHost host = new AppHost();
        List<String> heard = new ArrayList<>();
        // One filter takes both managers' LOADED and NOT_LOADED actions, each built from that
        // manager's own prefix, so a single receiver hears both managers.
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String prefix : new String[]{Audio431494_PlaylistManager.getActionPrefix(), Podcast34739_PlaylistManager.getActionPrefix()}) {
            filter.addAction(prefix + "broadcast.PLAYLIST_LOADED");
            filter.addAction(prefix + "broadcast.PLAYLIST_NOT_LOADED");
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // A broadcast with no STATUS extra is recorded as LOADED, so the list holds one
                // word per answer.
                String status = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.STATUS");
                heard.add(status != null ? status : "LOADED");
            }
        }, filter);
        String[] names = {"Audio431494_playlist.json", "Podcast34739_playlist.json"};
        Intent[] loads = {
                new Intent(Audio431494_PlaylistManager.getActionPrefix() + "action.LOAD", null, app, Audio431494_PlaylistManager.class),
                new Intent(Podcast34739_PlaylistManager.getActionPrefix() + "action.LOAD", null, app, Podcast34739_PlaylistManager.class)};
        // Each manager's file is saved and its timestamp is then moved back 86400000 ms (one day)
        // plus 60000 ms, so it is one minute older than a day.
        for (int i = 0; i < 2; i++) {
            new Playlist.PlaylistLoader(list(1)).save(app, names[i]);
            loads[i].putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME", names[i]);
            File file = new File(app.getFilesDir(), names[i]);
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            json.put("timestamp", System.currentTimeMillis() - 86400000L - 60000L);
            Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        }
        // Both plain LOAD intents, carrying only the file name, must answer STALE for files that
        // old.
        assertEquals(Arrays.asList("STALE", "STALE"), load(host, heard, loads));
        // The player's reload intent sets no age limit.
        assertEquals(Arrays.asList("LOADED", "LOADED"), load(host, heard,
                Audio431494_PlaylistManager.createLoadIntent(app, names[0]),
                Podcast34739_PlaylistManager.createLoadIntent(app, names[1])));
        // Saving again writes a current timestamp, so the same LOAD intents now succeed.
        for (String name : names) {
            new Playlist.PlaylistLoader(list(1)).save(app, name);
        }
        assertEquals(Arrays.asList("LOADED", "LOADED"), load(host, heard, loads));
    }

    /**
     * Clears the earlier answers, starts every intent as a service, and waits up to 2000 ms for
     * one answer per intent. It returns the shared heard list itself, in the order the answers
     * arrived.
     */
    private List<String> load(AppHost host, List<String> heard, Intent... loads) {
        heard.clear();
        for (Intent load : loads) {
            app.startService(load);
        }
        assertTrue(host.runUntil(() -> heard.size() == loads.length, 2000));
        return heard;
    }

    /**
     * Starts StandInHost for this one expansion and stops it even when expand throws. Descriptions
     * are passed as an array of nulls as long as files, and build() may give null.
     */
    private static Playlist expand(String[] files, String[] titles, String[] types) throws Exception {
        StandInHost web = StandInHost.start();
        try {
            return new Playlist.PlaylistExpander("Podcast34739/podcast_playlist_1", null)
                    .expand(files, titles, new String[files.length], types).build();
        } finally {
            web.stop();
        }
    }

    @Test
    public void expansionTurnsAFeedIntoEpisodesAndAPlaylistFileIntoStreamsAndLeavesOutWhatFails() throws Exception {
        Playlist playlist = expand(
                new String[]{"http://localhost:8089/podcast/feed.xml", "http://localhost:8089/radio/gone.pls",
                        "http://localhost:8089/radio/listen.pls", "track1.wav"},
                new String[]{"Podcast", "Gone", "Live radio", "Bundled track"},
                new String[]{"FEED", "PLAYLIST", "PLAYLIST", "ASSET"});
        // The list takes its title from the feed, and its folder matches the part of the id before
        // the slash.
        assertEquals("Stand-in podcast", playlist.title);
        assertEquals("Podcast34739", playlist.folder);
        // The episode screen adopts the player's list by this name, also when a manager built it.
        assertTrue(Podcast34739_Episode.class.getName().contains(playlist.activityName));
        // The gone playlist adds nothing, so the feed's episodes hold indices 0 and 1, the live
        // stream 2, and the bundled asset 3.
        assertEquals(4, playlist.size());
        AudioItem episode = playlist.getItem(0);
        assertTrue(episode.description.startsWith("The second"));
        assertEquals(1, episode.duration);
        assertTrue(episode.isDownloadable());
        AudioItem stream = playlist.getItem(2);
        assertEquals("Live radio", stream.title);
        assertTrue(stream.type.isLive());
        assertTrue(playlist.getItem(3).isAsset());
    }

    @Test
    public void anExpansionWithNothingLeftFails() throws Exception {
        // Missing, and not a feed at all.
        for (String url : new String[]{"http://localhost:8089/podcast/gone.xml", "http://localhost:8089/radio/listen.pls"}) {
            // A missing feed, or a feed URL that serves a playlist file, leaves no items, and
            // build() then gives null; the URL serves as the assertion message.
            assertNull(url, expand(new String[]{url}, new String[]{"Podcast"}, new String[]{"FEED"}));
        }
    }
}
