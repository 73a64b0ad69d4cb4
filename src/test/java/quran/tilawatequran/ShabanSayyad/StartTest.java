/*
 * Checks that AppStart names exactly the two launcher activities, and that launching each one
 * through it shows the expected title and rows while StandInHost serves the podcast and radio.
 * Rows are compared as "title url type" strings in adapter order. This fixes that the bundled
 * tracks come before the live stream and that Episode 2 comes before Episode 1.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * A new host is started before each test and stopped after it.
     */
    private StandInHost standIn;

    @Before
    public void startHost() throws IOException {
        standIn = StandInHost.start();
    }

    @After
    public void stopHost() {
        standIn.stop();
    }

    @Test
    public void eachLauncherActivityShowsItsList() throws Exception {
        AppHost host = new AppHost();
        // Both sides are compared as sets, so the order in which launchers() gives them does not
        // matter.
        assertEquals(new HashSet<>(Arrays.asList(Audio431494.class, Podcast34739.class)), new HashSet<>(AppStart.launchers()));
        Audio431494 audio = (Audio431494) AppStart.launch(Audio431494.class, host);
        assertEquals(audio.getString(R.string.Audio431494_activity_title), audio.getSupportActionBar().getTitle());
        assertEquals(Arrays.asList("Bundled track 1 track1.wav ASSET", "Bundled track 2 track2.wav ASSET",
                "Live radio http://localhost:8089/radio/stream STREAM"), rows(audio));
        assertEquals(Arrays.asList("Episode 2 http://localhost:8089/podcast/episode2.wav FILE",
                "Episode 1 http://localhost:8089/podcast/episode1.wav FILE"), rows(AppStart.launch(Podcast34739.class, host)));
    }

    /**
     * Reads each row's AudioItem as title, URL and type joined by spaces, in adapter order.
     */
    private static List<String> rows(Activity activity) {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            AudioItem item = adapter.getItem(i);
            rows.add(item.title + " " + item.url + " " + item.type);
        }
        return rows;
    }
}
