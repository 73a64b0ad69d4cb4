/*
 * Runs the two list screens, Audio431494 and Podcast34739, through Robolectric and checks what
 * their recycler rows show after the playlist manager expands, saves or reloads the list. Each
 * test gets a new AppHost and StandInHost. A test can stop the web host early to show that a
 * second start reads the saved file, or that Refresh fails without losing rows. Every started
 * screen is recorded so stopAll can tear it down.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Activity;
import android.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list screens as they run: each starts, goes through its playlist manager to the stand-in
 * host, and shows its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistScreensTest {
    private AppHost host;
    private StandInHost web;
    /**
     * Holds every controller made by start, so that stopAll can pause, stop and destroy each one.
     */
    private final List<ActivityController<?>> screens = new ArrayList<>();

    @Before
    public void startHosts() throws IOException {
        host = new AppHost();
        web = StandInHost.start();
    }

    /**
     * The screens are closed so that their receivers leave the shared broadcast manager.
     */
    @After
    public void stopAll() {
        for (ActivityController<?> screen : screens) {
            screen.pause().stop().destroy();
        }
        // web is null when a test already stopped it through stopWebNow, and the check keeps it
        // from being stopped twice.
        if (web != null) {
            web.stop();
        }
    }

    /**
     * Clearing the field tells stopAll the host is already stopped; a test that restarts the host
     * assigns web again.
     */
    private void stopWebNow() {
        web.stop();
        web = null;
    }

    /**
     * Sets the screen up, records its controller, waits up to 3000 ms for the recycler's first
     * child, then calls host.run() once more. The wait's result is not asserted, so a screen whose
     * list stays empty still returns.
     */
    private Activity start(Class<? extends Activity> screen) {
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen).setup();
        screens.add(controller);
        Activity activity = controller.get();
        RecyclerView list = list(activity);
        host.runUntil(() -> list.getChildCount() > 0, 3000);
        host.run();
        return activity;
    }

    private static RecyclerView list(Activity screen) {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private static String row(Activity screen, int index, int textId) {
        return ((TextView) list(screen).getChildAt(index).findViewById(textId)).getText().toString();
    }

    /**
     * Clicks Refresh, which must show its spinner, and runs until the spinner stops.
     */
    private void refresh(Activity screen) {
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The item's action view is the spinner: it must be expanded right after the click and
        // collapse within 3000 ms.
        assertTrue(refresh.isActionViewExpanded());
        assertTrue(host.runUntil(() -> !refresh.isActionViewExpanded(), 3000));
    }

    @Test
    public void audioScreenExpandsSavesThenLoadsItsTracks() {
        Activity screen = start(Audio431494.class);
        // The first start, with the host up, writes the manager's playlist file.
        assertTrue(new File(screen.getFilesDir(), "Audio431494_playlist.json").exists());
        // A start within the day loads the file, so it needs no host.
        stopWebNow();
        // The second start has no host to fetch from, yet it shows three rows, read from the saved
        // file.
        assertEquals(3, list(start(Audio431494.class)).getChildCount());
    }

    @Test
    public void anOfflineFirstStartListsTheBundledTracksAndRefreshBringsTheRadioBack() throws IOException {
        stopWebNow();
        Activity screen = start(Audio431494.class);
        // Offline, the first start lists only the two bundled tracks, since the radio comes from
        // the host.
        assertEquals(2, list(screen).getChildCount());
        web = StandInHost.start();
        refresh(screen);
        assertEquals(PlaylistStatus.SAVED, Audio431494_PlaylistManager.readStatus(screen));
        assertEquals(3, list(screen).getChildCount());
        assertEquals("Live radio", row(screen, 2, android.R.id.text1));
    }

    @Test
    public void podcastScreenListsTheFeedsEpisodesThenLoadsThemSaved() {
        Activity screen = start(Podcast34739.class);
        String details = row(screen, 0, android.R.id.text2);
        // The details text is checked only for the year of the episode date, and it ends in the
        // one-second duration shown as 0:01.
        assertTrue(details, details.contains("2025") && details.endsWith("0:01"));
        assertTrue(new File(screen.getFilesDir(), "Podcast34739_playlist.json").exists());
        stopWebNow();
        assertEquals(2, list(start(Podcast34739.class)).getChildCount());
    }

    @Test
    public void refreshWithTheHostStoppedStopsTheSpinnerAndKeepsTheList() {
        Activity screen = start(Podcast34739.class);
        stopWebNow();
        refresh(screen);
        // The failed refresh reports ERROR_EXPANDING and keeps the two earlier rows, with Episode
        // 2 first.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Podcast34739_PlaylistManager.readStatus(screen));
        assertEquals(2, list(screen).getChildCount());
        assertEquals("Episode 2", row(screen, 0, android.R.id.text1));
    }

    @Test
    public void rowsShowStateAndDownloadsAndALongPressActsOnItsRow() {
        Activity screen = start(Podcast34739.class);
        Playlist playlist = Podcast34739_PlaylistManager.getCurrentPlaylist();
        // The current row carries the player's state; another row its download status.
        playlist.setCurrentIndex(1);
        playlist.state = AudioService.PlaybackState.Preparing;
        host.service(AudioCacheService.class).setStatus(playlist.urlAt(0), CacheItem.CacheStatus.DOWNLOADED);
        host.run();
        assertTrue(row(screen, 1, android.R.id.text2).endsWith(screen.getString(R.string.buffering)));
        assertTrue(row(screen, 0, android.R.id.text2).endsWith("Downloaded"));

        // A long press on row 1 opens a dialog menu, and every item in it must carry item id 1,
        // the index of the pressed row.
        list(screen).getChildAt(1).performLongClick();
        ListAdapter menu = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        assertTrue(menu.getCount() > 0);
        for (int i = 0; i < menu.getCount(); i++) {
            assertEquals(1, ((MenuItem) menu.getItem(i)).getItemId());
        }
    }
}
