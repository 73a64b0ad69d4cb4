/*
 * Exercises the screens as a user reaches them, under Robolectric, with one StandInHost shared by
 * the whole class. It covers opening a podcast episode and leaving it by Up, track info for a
 * bundled track and for the radio, and setting a ringtone through the write-settings and
 * storage-permission steps, plus the refusals. It also covers sharing, the podcast settings
 * screen, the scrim drawing and status-page parsing. open waits until the recycler has rows, and
 * row lays the list out at 480 by 800 so findViewByPosition has views to return.
 */
package quran.tilawatequran.ShabanSayyad;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.ListPreference;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import standin.StandInHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens as the app runs them: list screens opened as the launcher does, with the stand-in
 * podcast and radio host serving their lists.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Started once before the first test and stopped after the last one, while AppHost is made new
     * for each test.
     */
    private static StandInHost standIn;
    private final Application app = RuntimeEnvironment.getApplication();
    private AppHost host;

    @BeforeClass
    public static void startStandIn() throws IOException {
        standIn = StandInHost.start();
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.stop();
    }

    @Before
    public void setUp() {
        host = new AppHost();
    }

    @Test
    public void podcastRowOpensItsEpisodeWhoseUpClosesIt() {
        Podcast34739 podcast = open(Podcast34739.class);
        assertEquals(podcast.getString(R.string.Podcast34739_activity_title), podcast.getSupportActionBar().getTitle());
        // The click on row 1 records the episode intent, and that intent builds the episode
        // activity, since Robolectric only records started activities.
        row(podcast, 1).performClick();
        Podcast34739_Episode episode = Robolectric.buildActivity(Podcast34739_Episode.class,
                shadowOf(podcast).getNextStartedActivity()).setup().get();
        host.run();
        assertEquals(item(podcast, 1).title, ((TextView) episode.findViewById(R.id.title_text)).getText().toString());
        // The header's background is read as a ColorDrawable and must be the primary colour.
        assertEquals(app.getResources().getColor(R.color.primary), background(episode, R.id.episode_header));
        assertTrue((episode.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // Up in the action bar arrives as android.R.id.home and must finish the episode screen.
        shadowOf(episode).clickMenuItem(android.R.id.home);
        assertTrue(episode.isFinishing());
    }

    @Test
    public void trackInfoOfABundledTrackShowsItsTitleAndDescription() {
        View info = trackInfo(open(Audio431494.class), 0);
        assertEquals("Bundled track 1", text(info, R.id.title_text));
        assertEquals("A short bundled placeholder track.", text(info, R.id.description_text));
        // A bundled track has no station figures, so that text view is hidden.
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void trackInfoOfTheRadioShowsTheStationsFigures() {
        Audio431494 audio = open(Audio431494.class);
        View info = trackInfo(audio, 2);
        // For the radio, the title text holds the item title, then a blank line, then the text the
        // station reports.
        assertEquals("Live radio\n\nstation-tone", text(info, R.id.title_text));
        String figures = text(info, R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith(audio.getString(R.string.metadata_status_online)));
        // The figures must begin with the online status and include the max-listeners string
        // formatted with 32.
        assertTrue(figures, figures.contains(audio.getString(R.string.metadata_max_listeners, 32)));
    }

    @Test
    public void setAsRingtoneMakesACopyOfABundledTrackTheDefault() throws IOException {
        // Storage is mounted, but WRITE_SETTINGS is errored, so the app must first send the user
        // to the write-settings screen.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        Audio431494 audio = open(Audio431494.class);
        // After picking ringtone for row 0 and confirming, idling the main looper lets the click's
        // work start ACTION_MANAGE_WRITE_SETTINGS for a result.
        audio.onContextItemSelected(contextItem(audio, 0, R.string.audio_context_menu_ringtone));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent writeSettings = shadowOf(audio).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, writeSettings.getAction());
        // The op is allowed before the result returns; the app then asks for storage permission,
        // which is granted and reported back by hand.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(audio).receiveResult(writeSettings, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(audio).getLastRequestedPermission();
        shadowOf(app).grantPermissions(request.requestedPermissions);
        audio.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The track is copied as track1.wav into public Ringtones; the test waits up to 5000 ms
        // for the default ringtone to point at that file, then compares the copy's byte length
        // with the asset's.
        File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "track1.wav");
        assertTrue(host.runUntil(() -> Uri.fromFile(copy).equals(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE)), 5000));
        try (AssetFileDescriptor track = app.getAssets().openFd("Audio431494/track1.wav")) {
            assertEquals(track.getLength(), copy.length());
        }
    }

    @Test
    public void setAsRingtoneIsRefusedForTheStreamWithoutStorageAndWithoutAPhone() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio431494 audio = open(Audio431494.class);
        // Row 2 is the live stream, which is refused with a toast naming the ringtone.
        audio.onContextItemSelected(contextItem(audio, 2, R.string.audio_context_menu_ringtone));
        assertEquals(audio.getString(R.string.unable_to_set_live_stream, audio.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());
        // With storage unmounted, even a bundled track is refused as alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        audio.onContextItemSelected(contextItem(audio, 0, R.string.audio_context_menu_alarm_sound));
        assertEquals(audio.getString(R.string.unable_to_set_no_external_storage, audio.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With no phone the menu leaves the ringtone entry out, so a RoboMenuItem with id 0 and
        // group 1 selects it directly, and it is refused with the wifi message.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(contextItem(audio, 0, R.string.audio_context_menu_ringtone));
        RoboMenuItem ringtone = new RoboMenuItem(0);
        ringtone.setGroupId(1);
        audio.onContextItemSelected(ringtone);
        assertEquals(audio.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // None of the refused requests may have set a default ringtone or alarm.
        host.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void shareSendsWhatIsListenedTo() {
        Audio431494 audio = open(Audio431494.class);
        // Clicking row 1 makes it the track being listened to, and Share in the options menu sends
        // its title.
        row(audio, 1).performClick();
        host.run();
        shadowOf(audio).clickMenuItem(R.id.share);
        assertEquals("Listening to Bundled track 2", shared(audio));
    }

    @Test
    public void sharedTextAddsTheArtistAlbumAndYearThatAreKnownAndAStreamsUrl() {
        Audio431494 audio = open(Audio431494.class);
        // The fields are changed on the adapter's own item, and each share reads them. The known
        // parts go in brackets, comma-separated, in the order artist, album, year.
        AudioItem track = item(audio, 0);
        track.artist = "Reciter";
        track.date = "1999";
        assertEquals("Listening to Bundled track 1 (Reciter, 1999)", share(audio, 0));
        track.album = "Album";
        assertEquals("Listening to Bundled track 1 (Reciter, Album, 1999)", share(audio, 0));
        track.artist = null;
        assertEquals("Listening to Bundled track 1 (Album, 1999)", share(audio, 0));
        track.album = null;
        assertEquals("Listening to Bundled track 1 (1999)", share(audio, 0));
        // A stream is shared with its URL after the title instead of bracketed details.
        assertEquals("Listening to Live radio " + item(audio, 2).url, share(audio, 2));
    }

    @Test
    public void settingsShowThePlayModeWhoseSummaryFollowsAChoice() {
        Podcast34739 podcast = open(Podcast34739.class);
        shadowOf(podcast).clickMenuItem(R.id.preferences);
        PodcastPreferences settings = Robolectric.buildActivity(PodcastPreferences.class,
                shadowOf(podcast).getNextStartedActivity()).setup().get();
        assertEquals(settings.getString(R.string.options_menu_preferences), settings.getSupportActionBar().getTitle());
        PodcastPreferencesFragment fragment = (PodcastPreferencesFragment) settings.getSupportFragmentManager()
                .findFragmentById(R.id.podcast_pref_content);
        // The summary starts as stream mode. Picking list position 1 switches it to download and
        // makes getDefaultPlayMode give DOWNLOAD; idling the main looper lets the dialog open and
        // the pick apply.
        ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
        assertEquals(settings.getString(R.string.play_mode_stream), playMode.getSummary());
        playMode.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(settings.getString(R.string.play_mode_download), playMode.getSummary());
        assertEquals(PlayerType.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(podcast));
        shadowOf(settings).clickMenuItem(android.R.id.home);
        assertTrue(settings.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void scrimLayoutPaintsItsBandsOverTheInsets() {
        // A red insetForeground is given through an attribute set, so the insets are painted red
        // while the rest stays transparent.
        ScrimInsetsFrameLayout layout = new ScrimInsetsFrameLayout(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff0000").build());
        // The insets are left 4, top 10, right 6 and bottom 20. On 100 by 200 this gives red rows
        // 0–9 and 180–199 and red columns 0–3 and 94–99, so (50,179) lies just outside the bottom
        // band.
        layout.fitSystemWindows(new Rect(4, 10, 6, 20));
        layout.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        layout.layout(0, 0, 100, 200);
        Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        layout.draw(new Canvas(bitmap));
        assertEquals(Color.RED, bitmap.getPixel(50, 9));
        assertEquals(Color.RED, bitmap.getPixel(50, 180));
        assertEquals(Color.RED, bitmap.getPixel(3, 100));
        assertEquals(Color.RED, bitmap.getPixel(94, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 100));
        assertEquals(Color.TRANSPARENT, bitmap.getPixel(50, 179));
    }

    @Test
    public void aStatusPageOtherThanTheFiguresGivesEmpty() {
        // assertSame requires the shared empty instance itself, not an equal copy.
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>Not found</body></html>"));
        assertSame(StreamMetadata.empty(), StreamMetadata.parse("<html><body>3,1,7,32,2,high,Song</body></html>"));
        // doInBackground runs on the test thread, and a URL it cannot read here also gives the
        // empty instance.
        assertSame(StreamMetadata.empty(), new StreamInfoTask(null).doInBackground("http://localhost:1/stream"));
    }

    /**
     * Sets the screen up and fails unless its adapter has at least one item within 10000 ms.
     */
    private <T extends Activity> T open(Class<T> screen) {
        T activity = Robolectric.buildActivity(screen).setup().get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        assertTrue(host.runUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0, 10000));
        return activity;
    }

    /**
     * Measures and lays out the list at a fixed 480 by 800, so the layout manager has bound row
     * views before the lookup.
     */
    private static View row(Activity screen, int index) {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list.getLayoutManager().findViewByPosition(index);
    }

    private static int background(Activity screen, int id) {
        return ((ColorDrawable) screen.findViewById(id).getBackground()).getColor();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static AudioItem item(Activity screen, int index) {
        // Casts the adapter to PlaylistAdapter to reach the AudioItem behind a row.
        return ((PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter()).getItem(index);
    }

    /**
     * The row's context menu item with the title, or null when the menu has none.
     */
    private static MenuItem contextItem(Activity screen, int row, int title) {
        // Lays the row out and hands its view to AppHost.contextItem.
        return AppHost.contextItem(screen, row(screen, row), title);
    }

    /**
     * Asks for the row's track info and waits for the dialog; its body.
     */
    private View trackInfo(Audio431494 audio, int row) {
        audio.onContextItemSelected(contextItem(audio, row, R.string.audio_context_menu_track_info));
        // Waits up to 10000 ms, until the latest dialog is an AlertDialog.
        assertTrue(host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 10000));
        return ShadowDialog.getLatestDialog().findViewById(R.id.scrollview);
    }

    private static String share(Activity screen, int row) {
        screen.onContextItemSelected(contextItem(screen, row, R.string.audio_context_menu_share));
        return shared(screen);
    }

    private static String shared(Activity screen) {
        // getNextStartedActivity takes the intent off the queue, so each call reads the next
        // share.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }
}
