/*
 * Runs a podcast episode list screen. It builds or loads a Playlist, shows it through a
 * PlaylistAdapter in a RecyclerView, and sends playback requests to a bound AudioService and
 * download, delete and progress requests to a bound AudioCacheService. onStart binds both services
 * and registers four local broadcast receivers; onStop may save the playlist, then cancels the
 * cache sync task, unbinds and unregisters. The receivers replace the playlist when the playlist
 * manager reports a load or expansion, and redraw the list on cache or player changes. Each
 * service connection starts a CacheSyncTask that matches every item's cache status to the files on
 * disk and the player state.
 */
package quran.tilawatequran.ShabanSayyad;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * Lists the episodes of a podcast and controls their playback.
 */
public class Podcast34739 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackContextListener,
        PlaylistListeners.OnPlaylistEventListener,
        PlaylistListeners.OnPlaylistStateListener
{
    /**
     * Gates the two download entries in onTrackContextMenu. While it is false, those entries are
     * left out, but cancel, stream, transport and rewind entries can still appear for remote
     * items.
     */
    private static boolean downloadsEnabled;

    /**
     * Shared by every instance; isParentReachable asks it whether the "material" theme is
     * supported for this activity.
     */
    private static AndromoActivity.ThemeChecker parentChecker =
            new AndromoActivity.ThemeChecker();

    // Context menu group ids
    private static final int TYPE_RINGTONE = 1;
    /**
     * TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM are also the request codes given to
     * ActivityCompat.requestPermissions, so onRequestPermissionsResult switches on them to learn
     * which sound type the grant was for.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 3;
    private static final int TYPE_SHARE = 4;
    private static final int TYPE_TRACK_INFO = 6;

    /**
     * These groups are added by onTrackContextMenu. Each entry's item id is the track index, so
     * onContextItemSelected reads the action from the group id and the track from the item id.
     */
    private static final int TYPE_DOWNLOAD_PLAY = 11;
    private static final int TYPE_DOWNLOAD = 12;
    private static final int TYPE_CANCEL_DOWNLOAD = 13;
    private static final int TYPE_STREAM = 14;
    private static final int TYPE_PLAY = 15;
    private static final int TYPE_PAUSE = 16;
    private static final int TYPE_STOP = 17;
    private static final int TYPE_REWIND = 18;
    private static final int TYPE_DELETE = 19;

    // Dialog ids
    private static final int DLG_AUDIO_INFO = 2;
    /**
     * Shown first while track info is fetched. Its onPrepareDialog case starts the fetch, and
     * showTrackInfo removes it before showing DLG_AUDIO_INFO.
     */
    private static final int DLG_GETTING_AUDIO_INFO = 3;

    // Request code for the write settings screen
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Track info dialog state
    int trackInfoScrollY;
    /**
     * The trackInfo strings hold the text of the info dialog. They are written to the saved state
     * and read back in onCreate, so the dialog shows the same text after the activity is
     * recreated. showTrackInfo always sets artist, album and year to empty strings, so
     * onPrepareDialog hides those rows.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Holds the item whose info is being fetched; it is cleared when the info is shown or the
     * fetch is cancelled. If it is present in the saved state, onCreate treats a fetch as pending
     * and asks for a playlist load with a max age of 0.
     */
    AudioItem trackInfoItem;
    /**
     * The running fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    InfoTask trackInfoTask;
    /**
     * Compared with the stream url in isNewHtml, so a url recorded here is shown with empty
     * metadata and not fetched again. It is saved and restored under the LastBad7Html key.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need the playlist manager to expand them. It decides whether
     * onRestart reloads the list and onStop saves it, and it is kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once both a playlist and the audio service are present. onCreate
     * clears it, and each place that acts on it clears it again.
     */
    private boolean autoPlayFirst;
    /**
     * Set while the activity hands over state for a configuration change, and cleared in the next
     * onPause.
     */
    private boolean retainedForConfigChange;
    /**
     * The latest cache reconcile task. Each service connection and each cache LOADED broadcast
     * replaces it with a new one, and onStop cancels whichever is current.
     */
    private CacheSyncTask cacheSyncTask;

    // Screen controls
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. Until then startRefreshAnimation only
     * records the request in startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when a refresh animation is requested before the menu exists, so onCreateOptionsMenu can
     * start it. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True from showTrackInfo until the info dialog is dismissed. While it is true,
     * onSaveInstanceState records the dialog's scroll offset, and onPrepareDialog fills the
     * dialog.
     */
    boolean showingTrackInfo;
    /**
     * The list this screen shows. Connection callbacks and receivers swap it for the service's
     * copy or a newly loaded one, so code must read this field again rather than hold an old
     * reference.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheStatusSource cacheSource;
    /**
     * Read by progressUpdater and the position broadcast. onStop sets it to null, which makes
     * progressUpdater return at once.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    // Activity data
    private int toolbarColor;
    /**
     * A value of -1 means unset; onCreate then takes the app default color, which is also passed
     * to AppInfo.getName in the share fallbacks.
     */
    int themeColor = -1;

    // Pending ringtone request while waiting for a permission grant.
    private int pendingPermissionType = -1;
    /**
     * Both fields stay at -1 when nothing is pending. onActivityResult resumes a request only when
     * both are set, and every outcome of a permission step puts them back to -1.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Replaced in onStart with the default play mode from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once and reused by setRepeatMode, so a new repeat message replaces the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    private int flagsMaskX = -536870913;
    private int flagsMaskY = -536870913;

    // Tracking service binding
    private AudioService audioService;
    /**
     * audioServiceBinding is set when bindService is called, and audioServiceBound when the
     * connection arrives. onStart binds only when both are false, and onStop unbinds when either
     * is true.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * cacheStarted is set when onStart starts and binds the cache service, and cacheBound when the
     * connection arrives. onStop clears both and drops the service reference.
     */
    private boolean cacheBound;
    private boolean cacheStarted;

    // Broadcast receivers
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Each receiver above is registered with this manager in onStart only while its field is null,
     * then unregistered and set to null in onStop, so each is registered at most once at a time.
     */
    private LocalBroadcastManager localBroadcastManager;

    // Capabilities
    private boolean canSetRingtone = false;
    /**
     * The ringtone, notification and alarm actions in onContextItemSelected run only when their
     * flag is true. The share entry is added, and acted on, only when shareEnabled is true.
     */
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean shareEnabled = false;

    // Titlebar data
    private boolean shareMenuVisible = false;
    /**
     * The last message given to showStatus, saved so onCreate can show it again after recreation.
     */
    private String statusText;
    /**
     * Flips on each titleBlinker tick to alternate the time label between visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity on the UI thread, so runnables posted from task callbacks run
     * there.
     */
    private final Handler mainHandler = new Handler();

    // Activity state
    private int initialRotation = -1;
    /**
     * The track to play once a playlist and the service are ready, taken from the AutoPlayTrack
     * intent extra; -1 means none. It is reset after use, so the same track is not forced again.
     */
    private int autoPlayTrackIndex = -1;

    // Audio Service Binding
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service out of the binder, then matches playlists. If the service holds a
        // non-empty playlist that isSame as ours, the service's copy replaces ours and the
        // adapter's; if it holds none or an empty one, ours is handed to it. If both hold
        // playlists that differ, neither is changed. A cache sync then runs, and any pending auto
        // play starts, with the explicit index taking priority over track 0.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            // The binder must be a ServiceBinder; any other binder type makes this cast throw
            // ClassCastException.
            audioService = (AudioService)((ServiceBinder)rawBinder).serviceReference.get();
            audioServiceBound = true;
            if ((playlist != null) && (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
                {
                    if (playlist.isSame(servicePlaylist))
                    {
                        // The playlist is the same, so use the service's copy since
                        // it may have updated data.
                        playlist = servicePlaylist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else
                {
                    // Copy our playlist to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setAutoPlay(true);
                }
                // A new sync runs on every audio connection, so each row's PLAYING, STREAMING or
                // PAUSED status follows the service's current track.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                {
                    cacheSyncTask.execute();
                }
                // Auto play needs both the playlist and the service, so the connection is where it
                // can first start. Both requests are cleared so a later reconnection doesn't start
                // playback again.
                if (autoPlayTrackIndex >= 0)
                {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                }
                else if (autoPlayFirst)
                {
                    playTrack(0); // Auto start the playlist
                    autoPlayFirst = false;
                }
            }
            // Rebuilds the options menu, because the goto_current_track item's visibility depends
            // on audioService, which has just been set.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared; audioService keeps its reference until onDestroy sets it
        // to null.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            audioServiceBound = false;
        }
    };

    // Cache Service Binding
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        // Points the cache service at the shared audio_cache.dat file and merges
        // Podcast34739_cache.dat into it, gives the service to the adapter so rows can show
        // download state, and starts a cache sync. onStart repeats the two file calls when the
        // service is already bound.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder)
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)rawBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast34739_cache.dat");
            // Auto play is switched on in the service only when it is already working on this
            // playlist.
            if ((audioService != null) && (playlist != null) &&
                    playlist.isSame(audioService.getPlaylist()))
            {
                audioService.setAutoPlay(true);
            }
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(audioCacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
            {
                cacheSyncTask.execute();
            }
        }

        // Removes the cache source from the adapter so rows stop reading from a service that is
        // gone.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheSource = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setCacheSource(null);
            }
        }
    };

    // Screen controls
    private Blinker titleBlinker = new Blinker(new Runnable()
    {
        // Toggles the time label on each tick so the Blinker's repeated calls make it blink.
        // Nothing happens until currentTimeView has been looked up.
        @Override
        public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    private View trackInfoView;
    /**
     * Copies the service position into the seek bar and time label, then posts itself again after
     * one second while the service is playing. The loop therefore ends by itself when playback
     * pauses or stops. It returns at once if either the service or the seek bar is missing, as
     * after onStop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if ((audioService == null) || (seekBar == null))
            {
                return;
            }
            int position = audioService.getPosition();
            // A position of -1 still goes to the seek bar, but the label shows 0:00 instead of a
            // formatted negative time.
            if (position != -1)
            {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                {
                    // Found lazily because the layout may not have had the view when the field was
                    // first read.
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText(TimeFormatter.formatMillis(position));
                }
            }
            else
            {
                seekBar.setProgress(position);
                if (currentTimeView == null)
                {
                    currentTimeView = (TextView) findViewById(R.id.time_current);
                }
                if (currentTimeView != null)
                {
                    currentTimeView.setText("0:00");
                }
            }
            if (audioService.isPlaying())
            {
                // Posting through the seek bar runs the next update on that view's handler.
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }
    };

    /**
     * Wraps createPlayIntent in a service PendingIntent. With flags of 0, an existing
     * PendingIntent with the same request code and an equal intent is reused and keeps its old
     * extras, so callers pass a fresh code from RequestCodeGenerator for each one.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist,
                                                 int index, String nowPlaying,
                                                 int requestCode)
    {
        final Intent intent = createPlayIntent(context, playlist, index, nowPlaying);
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    /**
     * Builds a PLAY action for AudioService. It carries the track index, player type 2, the
     * playlist id when a playlist is given, the playlist manager's action prefix, and an optional
     * title. It also carries a PendingIntent that starts a load of Podcast34739_playlist.json, so
     * the service gets a way to reload the list from the manager.
     */
    private static Intent createPlayIntent(Context context, Playlist playlist,
                                           int index, String nowPlaying)
    {
        Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.PLAY", null, context,
                AudioService.class);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", index);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);
        if (playlist != null)
        {
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYLIST_MANAGER_PREFIX",
                Podcast34739_PlaylistManager.getActionPrefix());
        // A null or empty title adds no TITLE extra.
        if ((nowPlaying != null) && !nowPlaying.isEmpty())
        {
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TITLE", nowPlaying);
        }
        Intent loadIntent = Podcast34739_PlaylistManager.createLoadIntent(context,
                "Podcast34739_playlist.json");
        // A new request code for each call keeps this load PendingIntent from being matched with
        // one made earlier.
        PendingIntent loadPendingIntent = PendingIntent.getService(context,
                RequestCodeGenerator.next(), loadIntent, 0);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
        return intent;
    }

    /**
     * Builds the share text. For example, title "Track 1", artist "Artist", album "Album" and no
     * date give "Track 1 (Artist, Album) " followed by the uri. With only a date, the parentheses
     * hold just the formatted date. An empty title gives the uri alone; a null item, or an empty
     * title and uri, gives an empty string. Any other result is passed through
     * R.string.listening_to.
     */
    private String buildNowPlayingText(AudioItem trackItem)
    {
        // An empty result means there was nothing to describe. Each date branch formats
        // DateParser's result with DateUtils as an abbreviated date without a time.
        String nowPlaying = "";
        if (trackItem != null)
        {
            String title = trackItem.title;
            if ((title != null) && (title.length() > 0))
            {
                String artist = trackItem.artist;
                String album = trackItem.album;
                String date = trackItem.date;
                final boolean gotArtist = (artist != null) && (artist.length() > 0);
                final boolean gotAlbum = (album != null) && (album.length() > 0);
                final boolean gotDate = (date != null) && (date.length() > 0);
                // The parenthesis is added only when at least one of artist, album or date is
                // present, so a title with none of them is followed directly by a space and the
                // url.
                if (gotArtist || gotAlbum || gotDate)
                {
                    Date parsedDate;
                    title += " (";
                    if (gotArtist)
                    {
                        title += artist;
                        if (gotAlbum)
                        {
                            title += ", " + album;
                        }
                        if (gotDate)
                        {
                            parsedDate = DateParser.parse(date);
                            title += ", " +
                                    DateUtils.formatDateTime(Podcast34739.this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (gotAlbum)
                    {
                        // With no artist, the album comes first, as in "Track 1 (Album, formatted
                        // date) " followed by the url.
                        title += album;
                        if (gotDate)
                        {
                            parsedDate = DateParser.parse(date);
                            title += ", " +
                                    DateUtils.formatDateTime(Podcast34739.this,
                                            parsedDate.getTime(),
                                            DateUtils.FORMAT_ABBREV_ALL |
                                                    DateUtils.FORMAT_SHOW_DATE);
                        }
                    }
                    else if (gotDate)
                    {
                        parsedDate = DateParser.parse(date);
                        title += DateUtils.formatDateTime(Podcast34739.this,
                                        parsedDate.getTime(),
                                        DateUtils.FORMAT_ABBREV_ALL |
                                        DateUtils.FORMAT_SHOW_DATE);
                    }
                    title += ")";
                }
                // This branch needs a non-empty title, so a space always separates the title from
                // the url.
                nowPlaying = ((title.length() > 0) ? title + " " : title) + trackItem.url;
            }
            else if ((trackItem.url != null) && (trackItem.url.length() > 0))
            {
                nowPlaying = trackItem.url;
            }
        }
        // An empty result is returned unchanged so callers can put in their own fallback, as the
        // share handlers do with the app name.
        return (nowPlaying.length() > 0) ? getString(R.string.listening_to, nowPlaying) : nowPlaying;
    }

    /**
     * Records the request. If external storage writing isn't granted, it asks for the permission,
     * first showing a rationale dialog when the platform says one is due. If it is granted, it
     * sets the sound at once and clears the pending fields. The ringtone type is also the
     * permission request code, so onRequestPermissionsResult knows which type to set.
     */
    private void setRingtoneWithPermission(int ringtoneType, int track)
    {
        // Stow this for after permission grant.
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;
        // The grant is checked on every call, because the user can revoke it at any time between
        // requests.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(Podcast34739.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Podcast34739.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is read from the field when the button
                                        // is clicked. Declining or cancelling the rationale clears
                                        // both pending fields, so nothing is set later.
                                        ActivityCompat.requestPermissions(Podcast34739.this,
                                                new String[]
                                                        { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                                pendingPermissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        });
            }
            else
            {
                // No explanation needed, just request.
                ActivityCompat.requestPermissions(Podcast34739.this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        ringtoneType);
            }
        }
        else
        {
            // Maps this class's menu ids to RingtoneManager types. Any other value sets nothing
            // but still clears the pending request.
            switch(ringtoneType)
            {
                case TYPE_RINGTONE:
                    setRingtone(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case TYPE_NOTIFICATION:
                    setRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case TYPE_ALARM:
                    setRingtone(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load Podcast34739_playlist.json, passing
     * refreshInterval as the maximum age in milliseconds. onCreate passes 0 when track info is
     * pending or showing, and one day otherwise. The outcome comes back through the broadcasts
     * that PlaylistManagerReceiver handles.
     */
    private void startPlaylistLoad(long refreshInterval)
    {
        final Intent intent = new Intent(
                "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.action.LOAD", null,
                Podcast34739.this, Podcast34739_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME",
                "Podcast34739_playlist.json");
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.MAX_AGE_MILLISECS",
                refreshInterval);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button calls cancelListener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new android.support.v7.app.AlertDialog.Builder(Podcast34739.this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Clears the fetch state at once. Then, on the UI thread, it closes the progress dialog, fills
     * the trackInfo fields and opens the info dialog, whose onPrepareDialog case reads those
     * fields. Posting through mainHandler runs the dialog work on the UI thread whatever thread
     * the task callback uses.
     */
    private void showTrackInfo(final AudioItem item,
                               final StreamMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;
        if (mainHandler != null)
        {
            mainHandler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    // Setup the track information page.
                    String shoutcast;
                    removeDialog(DLG_GETTING_AUDIO_INFO);
                    // The empty instance is compared by reference, so only the exact object
                    // returned by StreamMetadata.empty() counts as no metadata. Metadata other
                    // than null and that instance adds the stream's song title and the listener
                    // and bitrate lines.
                    if ((metadata != null) && (metadata != StreamMetadata.empty()))
                    {
                        final String nl = System.getProperty("line.separator");
                        // For example, item title "Radio" and song title "Song" give "Radio", two
                        // line separators, then "Song". An empty song title leaves just "Radio".
                        trackInfoTitle = (metadata.songTitle().length() > 0) ?
                                item.title + nl + nl + metadata.songTitle() : item.title;
                        // A streamStatus of zero picks the offline string, and any other value
                        // picks the online one. The listener, peak, max and bitrate lines follow,
                        // each on its own line.
                        shoutcast = getString(metadata.streamStatus != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + nl +
                                getString(R.string.metadata_current_listeners,
                                        metadata.currentListeners,
                                        metadata.uniqueListeners) + nl +
                                getString(R.string.metadata_peak_listeners,
                                        metadata.peakListeners) + nl +
                                getString(R.string.metadata_max_listeners,
                                        metadata.maxListeners) + nl +
                                getString(R.string.metadata_bitrate,
                                        metadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    // Every field is reset here, so no text from an earlier track carries over.
                    // The scroll offset starts at the top for each newly shown track.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DLG_AUDIO_INFO);
                    isNewHtml(item.url);
                }
            });
        }
    }

    /**
     * Applies the mode to the service and the local playlist, and stores its name under
     * REPEAT_MODE in the shared preferences file. A non-empty message is shown in the reused
     * toast. Options menu callers pass null to skip the toast. A missing service or playlist is
     * skipped, and the preference is still written.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getSharedPreferences(
                "quran.tilawatequran.ShabanSayyad.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                // The enum name is stored, so a later reader must turn it back with
                // RepeatMode.valueOf. commit writes synchronously before returning.
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0))
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Returns false for a null url and for the url recorded in lastBadHtml. A live stream already
     * known to fail is then shown with empty metadata and not fetched again.
     */
    private boolean isNewHtml(String html)
    {
        // If the current track is bad, don't process the HTML again, since
        // the failure is a given.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Turns a cache file name into a path through the cache service and checks the file system. A
     * missing service, or a null or empty name, counts as absent. CacheSyncTask calls this from
     * its background thread.
     */
    private boolean isCacheFilePresent(String path)
    {
        return (audioCacheService != null) && (path != null) && (path.length() > 0) &&
                new File(audioCacheService.getFilePath(path)).exists();
    }

    /**
     * Stores the pending request and explains why the system write settings screen is needed.
     * Confirming opens that screen for this package with REQUEST_WRITE_SETTINGS, so
     * onActivityResult can resume the request afterwards. Declining or cancelling drops it.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int track)
    {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = track;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package uri limits the settings screen to this app's own write
                            // grant.
                            intent.setData(Uri.parse("package:quran.tilawatequran.ShabanSayyad"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public final void onCancel(DialogInterface dialog)
                {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
            });
    }

    /**
     * Remembers the message so it survives recreation, and shows it in the track title view. The
     * view is found again when needed because playTrack and onStop set the cached reference to
     * null.
     */
    private void showStatus(String message)
    {
        statusText = message;
        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(message);
        }
    }

    /**
     * Hands updatedPlaylist to the service while keeping the service's place in it. If the
     * service's playlist does not match ours but isSame as the update, the service's index is
     * carried over, or the current item is found in the update by object and then by url. If the
     * service's playlist neither matches ours nor is the same as the update, the method returns
     * before handing anything over. A service with no playlist gets the update as it is.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist)
    {
        if ((audioService != null) && (updatedPlaylist != null))
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.isLoggingEnabled();
                if (!servicePlaylist.matches(playlist))
                {
                    if (!servicePlaylist.isSame(updatedPlaylist))
                    {
                        return;
                    }
                    // Find the track being played in the updated playlist.
                    int newOffset = servicePlaylist.getCurrentIndex();
                    // For example, if the service's index is 3 but the service is now playing the
                    // item at 5 in the update, index 3 fails the areSame check and indexOf finds
                    // 5. With no current item, the index becomes -1 and is not applied.
                    if ((newOffset == -1) ||
                            !AudioItem.areSame(servicePlaylist.getItem(newOffset),
                                    audioService.getCurrentItem()))
                    {
                        AudioItem currentAudioItem = audioService.getCurrentItem();
                        if (currentAudioItem != null)
                        {
                            newOffset = updatedPlaylist.indexOf(currentAudioItem);
                            if (newOffset == -1)
                            {
                                // Use the file name to match instead.
                                newOffset = updatedPlaylist.indexOf(currentAudioItem.url);
                            }
                        }
                        else
                        {
                            newOffset = -1;
                        }
                    }
                    // Only an index that isValidIndex accepts is applied; otherwise the update
                    // keeps its own current index.
                    if (updatedPlaylist.isValidIndex(newOffset))
                    {
                        updatedPlaylist.setCurrentIndex(newOffset);
                    }
                }
                // The update takes the service's playback state, so the rows drawn from
                // playlist.state show what the service is doing.
                updatedPlaylist.state = audioService.getState();
            }
            audioService.setPlaylist(updatedPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Marks index as current and reads the item through the adapter. When both the item and the
     * service exist, it gives the service this playlist and starts its play action with the index
     * and any saved position to seek to. Nothing plays if the adapter, item or service is missing.
     * The same intent also binds the service when no binding exists yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item;
        if (adapter != null)
        {
            item = adapter.getItem(index);
        }
        else
        {
            item = null;
        }
        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", index);
            if (audioCacheService != null)
            {
                // Resume from the saved position, if any.
                int progress = audioCacheService.getProgress(item.url);
                if (progress >= 0)
                {
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.SEEK_TO", progress);
                }
            }
            startService(intent);
            // Dropping the cached view makes the next showStatus look it up again.
            trackTitleView = null;
            if (!audioServiceBound)
            {
                audioServiceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Setup to set the ringtone for the case in which permissions are in place.
     */
    private void setRingtone(int track, int ringtoneType)
    {
        // Each refusal is reported in a long toast: no mounted external storage, no playlist, no
        // item at track, or a live stream. Otherwise SetRingtoneService is started with the item,
        // the playlist folder and the RingtoneManager type. Its result broadcasts reach
        // SetRingtoneReceiver.
        if (!isExternalStorageMounted())
        {
            Toast.makeText(Podcast34739.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
        else if (playlist == null)
        {
            Toast.makeText(Podcast34739.this,
                    R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
        else
        {
            AudioItem item = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
            if (item == null)
            {
                Toast.makeText(Podcast34739.this,
                        R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
            else if (item.type.isLive())
            {
                Toast.makeText(Podcast34739.this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)),
                        Toast.LENGTH_LONG).show();
            }
            else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE))
            {
                // Start the download/move and set the ringtone.
                Intent intent = new Intent(Podcast34739.this, SetRingtoneService.class);
                intent.putExtra("quran.tilawatequran.ShabanSayyad.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("quran.tilawatequran.ShabanSayyad.SetRingtoneService.AUDIO_FOLDER",
                        playlist.folder);
                intent.putExtra("quran.tilawatequran.ShabanSayyad.SetRingtoneService.RINGTONE_TYPE",
                        ringtoneType);
                startService(intent);
            }
            else
            {
                Toast.makeText(Podcast34739.this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only the three RingtoneManager types are accepted, and any other value throws
     * IllegalArgumentException. Callers must therefore pass a RingtoneManager type, not one of
     * this class's menu ids.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int id;
        switch (ringtoneType)
        {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Always returns "podcast_event".
     */
    private static String getEventName()
    {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Builds a new playlist with fixed id, modes and owner class, makes it the manager's current
     * playlist, and asks the manager to expand the four track resource arrays into it and save the
     * result to the JSON file. The refresh animation starts now. It stops when PLAYLIST_EXPANDED
     * arrives, or an ERROR broadcast carries the ERROR_EXPANDING status.
     */
    private void loadPodcastPlaylist()
    {
        // The playlist is expanded to create the JSON file, which can then
        // be read quickly.
        final Intent intent = new Intent(
                "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Podcast34739_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Podcast34739/podcast_playlist_1";
        expander.expandMode = Playlist.ExpandMode.MANUAL;
        expander.playMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClass = "quran.tilawatequran.ShabanSayyad.Podcast34739_Episode";
        // The manager's current playlist is set before its service is started with the EXPAND
        // action.
        Podcast34739_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Podcast34739_track_files);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Podcast34739_track_titles);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Podcast34739_track_descriptions);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Podcast34739_track_types);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME",
                "Podcast34739_playlist.json");
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use, or gives the existing one the current playlist and cache
     * service, then restores the saved scroll position. When the service is present, it starts any
     * pending auto play, but only if the service is stopped, or paused on a different playlist, so
     * playback already running is left alone.
     */
    private void refreshList()
    {
        if (recyclerView == null)
        {
            return;
        }
        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
                if (audioCacheService != null)
                {
                    adapter.setCacheSource(audioCacheService);
                }
            }
        }
        restoreListScroll();
        if ((playlist != null) && (audioService != null))
        {
            // The explicit index is cleared whether or not it played, so a later refresh won't
            // restart it.
            if (autoPlayTrackIndex >= 0)
            {
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                // Don't interrupt active play. Otherwise, start up, but only if the playlist is
                // different.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isSame))
                {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1; // Don't force playing the requested track ID again.
            }
            else
            {
                // Returning here leaves autoPlayFirst as it is, which is already false.
                if (!autoPlayFirst)
                {
                    return;
                }
                boolean isSame = playlist.isSame(audioService.getPlaylist());
                // Don't interrupt active play. Otherwise, start up, but only if the playlist is
                // different.
                if (audioService.isStopped() || (audioService.isPaused() && !isSame))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Starts from SEQUENTIAL; the playlist and then the service are consulted only when that
     * starting value is null.
     */
    private Playlist.PlayMode getShuffleMode()
    {
        Playlist.PlayMode shuffleMode = Playlist.PlayMode.SEQUENTIAL;
        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.playMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getPlayMode();
            }
            else
            {
                shuffleMode = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reads the row index that saveListScroll stored in this activity's private preferences, with
     * 0 as the default, and scrolls to it.
     */
    private void restoreListScroll()
    {
        int topIndex = 0;
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null)
        {
            topIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(topIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's state name and current index. It runs in onPause and before a manual refresh, so
     * refreshList can scroll back once the list is redrawn.
     */
    private void saveListScroll()
    {
        if (layoutManager != null)
        {
            int topIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (topIndex == RecyclerView.NO_POSITION)
            {
                topIndex = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null)
            {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", topIndex);
                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.state.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service and playlist both exist and the service's playlist isSame as this
     * one. The prev and next buttons and AudioServiceReceiver use it to choose between acting on
     * the service and on the local list.
     */
    private boolean isPlayingThisPodcast()
    {
        return
                (audioService != null) &&
                (playlist != null) &&
                playlist.isSame(audioService.getPlaylist());
    }

    /**
     * Indicate if the app may write the system settings.
     *
     * @return true if allowed, false if not
     */
    private boolean canWriteSettings()
    {
        // Before API 23 there is no separate write settings grant, so writing counts as allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is refused a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Check if the external storage is mounted, so it can be used for ringtones.
     *
     * @return true if mounted, false if not
     */
    private static boolean isExternalStorageMounted()
    {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * If the menu item isn't built yet, it records the request so onCreateOptionsMenu can start
     * the animation later. Otherwise it expands the item's action view at once.
     */
    private void startRefreshAnimation()
    {
        startProgressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null)
        {
            // Start the refresh
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Clears the deferred request too, so a menu rebuilt later doesn't start an animation that has
     * already ended.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Puts the activity's playlist in the manager's static current playlist slot, then asks the
     * manager to save it to Podcast34739_playlist.json.
     */
    private void savePlaylist()
    {
        final Intent intent = new Intent(
                "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.action.SAVE",
                null, this, Podcast34739_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME",
                "Podcast34739_playlist.json");
        Podcast34739_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    // Open the episode screen for the selected track
    @Override
    public final void onTrackClick(int index)
    {
        // Negative indexes are ignored, which covers RecyclerView.NO_POSITION.
        if (index < 0)
        {
            return;
        }
        Intent intent = new Intent(this, Podcast34739_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX", index);
        // The playlist is put in the manager's static slot before the episode screen opens, as in
        // the goto_current_track handler. AdLoader.showInterstitial gets an EpisodeOpener that
        // wraps the intent.
        Podcast34739_PlaylistManager.setCurrentPlaylist(playlist);
        AdLoader.showInterstitial(this, new EpisodeOpener(this, intent));
    }

    /**
     * Builds the context menu for one track from the item, its cache status and the player state.
     * Remote downloadable items not in the cache get download, cancel, stream and transport
     * entries. All other items get play, pause, stop and rewind entries driven by the playlist
     * state, plus delete when the file is cached. Without a cache service, only the share entry
     * can appear.
     */
    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index)
    {
        AudioItem item;
        boolean playingTrack;
        CacheItem.CacheStatus status;

        // An invalid index leaves the menu without a header or entries.
        if ((playlist == null) || !playlist.isValidIndex(index))
        {
            return;
        }
        item = playlist.getItem(index);
        if (item != null)
        {
            menu.setHeaderTitle(item.title);
        }
        else
        {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The download and delete entries need the cache service's status, so this whole block is
        // skipped until it is bound.
        if (audioCacheService != null)
        {
            // Remote, downloadable items that aren't in the cache get the download choices.
            if ((item != null) && item.isDownloadable() && !item.isLocal() &&
                    !audioCacheService.isInCache(item.url))
            {
                if (downloadsEnabled)
                {
                    status = audioCacheService.getStatus(item.url);
                    // Downloading is offered only when the item is not queued, downloading,
                    // downloaded or playing, and Download and play is also held back while it
                    // streams. For example, status NONE gets both entries, and STREAMING gets only
                    // Download.
                    boolean canDownload = (status != CacheItem.CacheStatus.QUEUED) &&
                            (status != CacheItem.CacheStatus.DOWNLOADING) &&
                            (status != CacheItem.CacheStatus.DOWNLOADED) &&
                            (status != CacheItem.CacheStatus.PLAYING);
                    if (canDownload)
                    {
                        if (audioCacheService.getStatus(item.url) != CacheItem.CacheStatus.STREAMING)
                        {
                            menu.add(TYPE_DOWNLOAD_PLAY, index, Menu.NONE,
                                    R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(TYPE_DOWNLOAD, index, Menu.NONE,
                                R.string.audio_context_menu_download);
                    }
                }
                // Cancel appears only during an active download, whether or not downloads are
                // enabled.
                if (audioCacheService.getStatus(item.url) == CacheItem.CacheStatus.DOWNLOADING)
                {
                    menu.add(TYPE_CANCEL_DOWNLOAD, index, Menu.NONE,
                            R.string.audio_context_menu_cancel_download);
                }
                status = audioCacheService.getStatus(item.url);
                // Streaming is offered when the item isn't already streaming, downloading,
                // downloaded or playing.
                boolean streamable = (status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING);
                if (streamable)
                {
                    menu.add(TYPE_STREAM, index, Menu.NONE,
                            R.string.audio_context_menu_stream);
                }
                // True only when the service plays this playlist and index is its current track.
                playingTrack = (audioService != null) &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrent(index);
                if (playingTrack && audioService.isPlaying())
                {
                    menu.add(TYPE_PAUSE, index, Menu.NONE,
                            R.string.audio_context_menu_pause);
                }
                if (playingTrack && (audioService.isPlaying() || audioService.isPaused()))
                {
                    menu.add(TYPE_STOP, index, Menu.NONE,
                            R.string.audio_context_menu_stop);
                    // Rewind needs a position past zero: in the live player for the current track,
                    // or in the saved cache progress for any other track.
                    if ((audioService != null) && (audioService.getPosition() > 0))
                    {
                        menu.add(TYPE_REWIND, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.url) > 0)
                {
                    menu.add(TYPE_REWIND, index, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
            }
            else
            {
                playingTrack = (audioService != null) &&
                        playlist.isSame(audioService.getPlaylist()) &&
                        playlist.isCurrent(index);
                // These entries follow playlist.state, which syncServicePlaylist copies from the
                // service, rather than asking the service directly.
                AudioService.PlaybackState state = playlist.state;
                // Play is offered unless this is the current track and the state is Playing.
                if (!playingTrack || (state != AudioService.PlaybackState.Playing))
                {
                    menu.add(TYPE_PLAY, index, Menu.NONE,
                            R.string.audio_context_menu_play);
                }
                if (playingTrack)
                {
                    // Pause also appears while the player is Preparing, so a start can be held
                    // before sound begins.
                    if ((state == AudioService.PlaybackState.Playing) ||
                            (state == AudioService.PlaybackState.Preparing))
                    {
                        menu.add(TYPE_PAUSE, index, Menu.NONE,
                                R.string.audio_context_menu_pause);
                    }
                    if (state != AudioService.PlaybackState.Stopped)
                    {
                        menu.add(TYPE_STOP, index, Menu.NONE,
                                R.string.audio_context_menu_stop);
                    }
                    if ((audioService != null) && (audioService.getPosition() > 0))
                    {
                        menu.add(TYPE_REWIND, index, Menu.NONE,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else if (audioCacheService.getProgress(item.url) > 0)
                {
                    // There's a saved position to rewind from.
                    menu.add(TYPE_REWIND, index, Menu.NONE,
                            R.string.audio_context_menu_rewind);
                }
                // If there's nothing in the cache, there's no point in offering
                // the delete option.
                if ((item != null) && audioCacheService.isInCache(item.url))
                {
                    menu.add(TYPE_DELETE, index, Menu.NONE,
                            R.string.audio_context_menu_delete);
                }
            }
        }
        // Share is added after the cache checks, so it appears even when no cache service is
        // bound.
        if (shareEnabled)
        {
            menu.add(TYPE_SHARE, index, Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Podcast34739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Podcast";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        // The parent screen is reachable only when the "material" theme is supported.
        return parentChecker.isSupported(this, "material");
    }

    /**
     * Indicate if the toolbar is to be displayed.
     *
     * @return true to include the toolbar, false to suppress it
     */
    @Override
    protected boolean isToolbarEnabled()
    {
       return true;
    }

    /**
     * After the write settings screen returns, a pending request resumes through the storage
     * permission step only if the grant is now in place; otherwise it is dropped. The superclass
     * receives this result as well as every other one.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if ((pendingPermissionType != -1) && (pendingPermissionTrack != -1))
                {
                    setRingtoneWithPermission(pendingPermissionType, pendingPermissionTrack);
                }
            }
            else
            {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the transport and mode buttons by view id. Play, pause and stop are sent to the
     * service as intents. Prev and next go to the service only while it plays this playlist, and
     * otherwise move the playlist's selection and redraw the list. Repeat cycles OFF, ONE_TRACK,
     * ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v)
    {
        if (v == null)
        {
            return;
        }
        int viewId = v.getId();
        if (viewId == R.id.play)
        {
            Intent intent;
            if (audioService != null)
            {
                // The service is given this playlist first, so the index refers to it. With no
                // playlist, the index sent is 0.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                intent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
        }
        else if (viewId == R.id.stop)
        {
            if (audioService != null)
            {
                startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
        }
        else if (viewId == R.id.prev)
        {
            // Sent to the service only when it plays this playlist, so another podcast's playback
            // is not moved.
            if (isPlayingThisPodcast())
            {
                startService(new Intent(audioService.getPrevAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
            else
            {
                // Move the selection without playing.
                if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.next)
        {
            if (isPlayingThisPodcast())
            {
                startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
            }
            else
            {
                // Move the selection without playing.
                if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        }
        else if (viewId == R.id.indicator_shuffle)
        {
            String message;
            Playlist.PlayMode newShuffleMode = getShuffleMode() == Playlist.PlayMode.SEQUENTIAL ?
                    Playlist.PlayMode.SHUFFLE : Playlist.PlayMode.SEQUENTIAL;
            message = (newShuffleMode == Playlist.PlayMode.SHUFFLE) ?
                    getString(R.string.audio_shuffle_is_on) :
                    getString(R.string.audio_shuffle_is_off);
        }
        else if (viewId == R.id.indicator_repeat)
        {
            // A missing playlist counts as OFF, so the first press sets ONE_TRACK on the service
            // and in the preferences only.
            switch ((playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF)
            {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The item id is the track index and the group id is the action, as set in onTrackContextMenu.
     * TYPE_TRACK_INFO opens the progress dialog, whose onPrepareDialog case starts the fetch.
     * NO_POSITION and unknown groups go to the superclass, and every other case returns true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        AudioItem item;
        boolean playingTrack;
        boolean success;
        int requestCode;
        PendingIntent autoPlayIntent;

        int index = menuItem.getItemId();
        if (index == RecyclerView.NO_POSITION)
        {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        if (groupId != TYPE_TRACK_INFO)
        {
            // Only the share, download and delete cases fill intent; the share case starts its own
            // intent at the end of that case.
            Intent intent = null;
            switch (groupId)
            {
                case TYPE_RINGTONE:
                    // Setting a sound first needs the write settings grant. Without it, the
                    // request waits on that screen and resumes from onActivityResult.
                    if (canSetRingtone)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(TYPE_RINGTONE, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(TYPE_RINGTONE, index);
                        }
                    }
                    break;
                case TYPE_NOTIFICATION:
                    if (canSetNotification)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(TYPE_NOTIFICATION, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(TYPE_NOTIFICATION, index);
                        }
                    }
                    break;
                case TYPE_ALARM:
                    if (canSetAlarm)
                    {
                        if (canWriteSettings())
                        {
                            setRingtoneWithPermission(TYPE_ALARM, index);
                        }
                        else
                        {
                            requestWriteSettingsPermission(TYPE_ALARM, index);
                        }
                    }
                    break;
                case TYPE_SHARE:
                    if (shareEnabled)
                    {
                        if (playlist == null)
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            AudioItem trackItem = playlist.getItem(index);
                            if (trackItem != null)
                            {
                                // An item with neither title nor url gives empty text, which is
                                // replaced with the listening_to string around the app name.
                                String nowPlaying =
                                        buildNowPlayingText(trackItem);
                                if (nowPlaying.length() == 0)
                                {
                                    nowPlaying = getString(R.string.listening_to,
                                            AppInfo.getName(this, themeColor));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;
                case TYPE_DOWNLOAD_PLAY:
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if ((item != null) && item.isDownloadable() && !item.type.isLive())
                        {
                            // A fresh request code keeps this PendingIntent from being matched
                            // with one made for an earlier download. The cache service is given it
                            // so playback starts once the download is finished.
                            requestCode = RequestCodeGenerator.next();
                            // Start playing once the download is finished.
                            autoPlayIntent = createPlayPendingIntent(this,
                                    playlist, index, item.title,
                                    requestCode);
                            if (autoPlayIntent != null)
                            {
                                // With the service bound, the call is direct. Otherwise the same
                                // request goes out as a DOWNLOAD intent that starts the service,
                                // with the auto play PendingIntent attached as an extra.
                                if (audioCacheService != null)
                                {
                                    audioCacheService.startDownloadWithOptions(
                                            item.url,
                                            false,
                                            true,
                                            autoPlayIntent);
                                }
                                else
                                {
                                    intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", item.url);
                                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", true);
                                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT",
                                            autoPlayIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                case TYPE_DOWNLOAD:
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if ((item != null) && item.isDownloadable() && !item.type.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(
                                        item.url,
                                        false);
                            }
                            else
                            {
                                intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", item.url);
                                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case TYPE_CANCEL_DOWNLOAD:
                    // Cancelling needs the bound service; otherwise nothing happens.
                    if ((playlist != null) && (audioCacheService != null))
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            audioCacheService.cancelDownload(item.url);
                        }
                    }
                    break;
                case TYPE_STREAM:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case TYPE_PLAY:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case TYPE_PAUSE:
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    playingTrack = ((audioService != null) && (playlist != null)) &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            (playlist.isCurrent(index));
                    if (playingTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    break;
                case TYPE_STOP:
                    playingTrack = ((audioService != null) && (playlist != null)) &&
                            playlist.isSame(audioService.getPlaylist()) &&
                            playlist.isCurrent(index);
                    if (playingTrack)
                    {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        startService(
                                new Intent(
                                        audioService.getStopAction(),
                                        null, this,
                                        audioService.getClass()));
                    }
                    break;
                // For the current track of this playlist, the player seeks to 0 and the saved
                // progress is cleared. Any other track only has its saved progress reset to 0,
                // which needs the cache service. The list is redrawn only if one of these
                // happened.
                case TYPE_REWIND:
                    if ((audioService != null) && (playlist != null))
                    {
                        success = false;
                        if (playlist.isSame(audioService.getPlaylist()) &&
                                playlist.isCurrent(index))
                        {
                            audioService.playerType = 2;
                            audioService.setAutoPlay(true);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                            {
                                audioCacheService.setProgress(playlist.urlAt(index), 0);
                            }
                            success = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.urlAt(index), 0);
                            success = true;
                        }
                        if (success)
                        {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case TYPE_DELETE:
                    // With the service bound, the file is deleted directly. Otherwise a DELETE
                    // intent for the url starts the service.
                    if (playlist != null)
                    {
                        item = playlist.getItem(index);
                        if (item != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.deleteFile(item.url);
                            }
                            else
                            {
                                // The cache service isn't bound, so ask it to delete the file.
                                intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", item.url);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(menuItem);
            }
        }
        else if (playlist != null)
        {
            // The item is stored before showDialog, so the dialog's onPrepareDialog case knows
            // which track to fetch.
            final AudioItem infoItem = playlist.getItem(index);
            if (infoItem != null)
            {
                trackInfoItem = infoItem;
                showDialog(DLG_GETTING_AUDIO_INFO);
            }
        }
        return true;
    }

    /**
     * Sets up the list and restores the track info and menu state from a saved bundle. It reads
     * any AutoPlayTrack extra, then gets a playlist. If the manager is already loading or
     * expanding, it waits for its broadcast. If the resources need expanding, it starts a load.
     * Otherwise it builds the playlist from the resources and shows it. The ad area, volume stream
     * and initial rotation are set last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast34739_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Row changes do not resize the RecyclerView itself, so it can skip measuring itself again
        // when the adapter changes.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeColor == -1)
        {
            themeColor = AppInfo.getDefaultColor(this);
        }
        boolean trackInfoPending = false;
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Each key read here must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            trackInfoPending = (trackInfoItem != null);
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                showStatus(statusText);
            }
            startProgressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;
        if (!Podcast34739_PlaylistManager.isLoadingOrExpanding(this))
        {
            // If the playlist needs expanding, it is loaded by the playlist manager.
            playlistExpandable = Playlist.canExpand(this,
                    R.array.Podcast34739_track_types,
                    R.array.Podcast34739_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // A pending or visible track info dialog asks for a load with a max age of 0; any
                // other start accepts a saved list up to a day old.
                startPlaylistLoad(trackInfoPending || showingTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            }
            else
            {
                // Build the playlist directly from the resources.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = "Podcast34739/podcast_playlist_1";
                expander = expander.withResources(this,
                        R.array.Podcast34739_track_files,
                        R.array.Podcast34739_track_titles,
                        R.array.Podcast34739_track_descriptions,
                        R.array.Podcast34739_track_types);
                expander.expandMode = Playlist.ExpandMode.MANUAL;
                expander.playMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClass = "quran.tilawatequran.ShabanSayyad.Podcast34739_Episode";
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                // Only on a fresh start are the flags worked out again; after recreation, the
                // saved ones are kept.
                needRefreshAction = playlistExpandable = Playlist.canExpand(this,
                        R.array.Podcast34739_track_types,
                        R.array.Podcast34739_track_files);
            }
            // An expansion already under way shows the refresh animation again, which
            // onCreateOptionsMenu starts if the menu isn't built yet.
            if (Podcast34739_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Allow music volume control at all times.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdLoader.load(Podcast34739.this, (LinearLayout) findViewById(R.id.contentAdLayout));
        // Get the initial rotation.
        WindowManager winman = (WindowManager)getSystemService(
                Context.WINDOW_SERVICE);
        // The display can be null, in which case initialRotation stays -1.
        Display display = winman.getDefaultDisplay();
        if (display != null)
        {
            initialRotation = display.getRotation();
        }
    }

    /**
     * Builds each dialog on its first showDialog; the content is filled each time in
     * onPrepareDialog. Cancelling the progress dialog stops the fetch and clears the item. OK or
     * cancel on the info dialog clears showingTrackInfo so the dialog isn't restored later.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog;
        switch (dialogId)
        {
            case DLG_GETTING_AUDIO_INFO:
            {
                final ProgressDialog gettingDialog = new ProgressDialog(this);
                gettingDialog.setMessage(getString(R.string.getting_track_info));
                gettingDialog.setIndeterminate(true);
                gettingDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface)
                    {
                        // removeDialog drops the managed dialog, so the activity does not restore
                        // it after recreation.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DLG_GETTING_AUDIO_INFO);
                        }
                    }
                });
                dialog = gettingDialog;
                break;
            }
            case DLG_AUDIO_INFO:
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public final void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                dialog = super.onCreateDialog(dialogId);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }
        // Keeping the refresh item records it, and starts any animation that was requested before
        // the menu existed.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdLoader.load(Podcast34739.this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels the info fetch and drops the service reference; onStop has already unbound the
     * services.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * result stays true for handled items; false sends the item on to the superclass. The repeat
     * items return false when there is no playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result = true;
        Intent intent;
        boolean playingThisPodcast;
        int currentIndex;
        int id = item.getItemId();
        if (id == R.id.goto_current_track)
        {
            // The episode screen is opened only when the service plays this playlist and it has a
            // current index; otherwise a toast says there is no current track.
            playingThisPodcast = (playlist != null) && (audioService != null) &&
                    playlist.isSame(audioService.getPlaylist());
            currentIndex = (playlist != null) ? playlist.getCurrentIndex() : -1;
            if (!playingThisPodcast || (currentIndex == -1))
            {
                Toast.makeText(Podcast34739.this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
            }
            else
            {
                intent = new Intent(this, Podcast34739_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", currentIndex);
                Podcast34739_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            }
        }
        else if (id == R.id.preferences)
        {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
        }
        else
        {
            Playlist.PlayMode shuffleMode;
            switch (id)
            {
                case R.id.refresh:
                    // The scroll position is saved before the reload, so refreshList can scroll
                    // back when the expanded playlist arrives.
                    saveListScroll();
                    loadPodcastPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                case R.id.repeat_mode_off:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.OFF, null);
                    }
                    else
                    {
                        result = false;
                    }
                    break;
                case R.id.repeat_mode_single:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    }
                    else
                    {
                        result = false;
                    }
                    break;
                case R.id.repeat_mode_all:
                    if (playlist != null)
                    {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    }
                    else
                    {
                        result = false;
                    }
                    break;
                case R.id.shuffle_mode_on:
                {
                    shuffleMode = Playlist.PlayMode.SHUFFLE;
                    result = false;
                    break;
                }
                case R.id.shuffle_mode_off:
                {
                    shuffleMode = Playlist.PlayMode.SEQUENTIAL;
                    result = false;
                    break;
                }
                case R.id.stop:
                    if (audioService != null)
                    {
                        startService(new Intent(audioService.getStopAction(),
                                        null,
                                        this,
                                        audioService.getClass()));
                    }
                    break;
                case R.id.share:
                    // The service's own title and current url are preferred. An empty title, or
                    // the no_track placeholder, leaves only the url. For example, title "Episode
                    // 1" and url u give listening_to around "Episode 1", then a space and u.
                    String nowPlaying = "";
                    if ((audioService != null) && audioService.hasTrack())
                    {
                        String title = audioService.getTitle();
                        if ((title != null) && (title.length() > 0) &&
                            !title.equals(getString(R.string.no_track)))
                        {
                            nowPlaying = getString(R.string.listening_to, title);
                        }
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null)
                        {
                            if (nowPlaying.length() > 0)
                            {
                                nowPlaying += " ";
                            }
                            nowPlaying += currentItem.url;
                        }
                    }
                    else if ((playlist != null) && (playlist.getCurrentIndex() != -1))
                    {
                        nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                    }
                    // With no service track and no current item, or an item with nothing to
                    // describe, the text falls back to the app name.
                    if (nowPlaying.length() == 0)
                    {
                        nowPlaying = getString(R.string.listening_to,
                                AppInfo.getName(this, themeColor));
                    }
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                    startActivity(intent);
                    break;
                default:
                    result = false;
                    break;
            }
        }
        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and the player state each time the screen goes into the
     * background.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        saveListScroll();
        retainedForConfigChange = false;
    }

    /**
     * Runs on every showDialog. For the info dialog, it copies the trackInfo fields into the
     * inflated view, showing each labelled row only when its text is non-empty. For the progress
     * dialog, it starts the fetch that ends in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId)
        {
            case DLG_AUDIO_INFO:
            {
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null)
                    {
                        // An empty title is shown as the track_has_no_title string.
                        titleTextView.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ?
                                        trackInfoTitle :
                                        getString(R.string.track_has_no_title));
                    }
                    final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    final View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Each row's heading, divider and text are shown or hidden together, so no
                    // empty label is left on screen.
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null)
                        {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null)
                        {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null)
                        {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null)
                        {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null)
                        {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null)
                        {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                        {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null)
                        {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null)
                        {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // Posting defers the scroll until after layout, when the description's
                            // height is known.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // Restore the saved scroll position.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descriptionHeading != null)
                        {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null)
                        {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null)
                        {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            // Start getting the information for the track
            case DLG_GETTING_AUDIO_INFO:
            {
                // Live streams fetch stream metadata unless isNewHtml rejects the url; in that
                // case empty metadata is shown at once. Media files fetch from an asset descriptor
                // or from the url, but their callback shows only the item's own fields and passes
                // null metadata.
                final AudioItem item = trackInfoItem;
                if (item != null)
                {
                    // Live streams are checked against lastBadHtml first, so a url already known
                    // to fail is not fetched again.
                    if (item.type.isLive())
                    {
                        if (isNewHtml(item.url))
                        {
                            trackInfoItem = item;
                            InfoTask.InfoCallback callback = new InfoTask.InfoCallback()
                            {
                                @Override
                                public void onInfoReady(Object info)
                                {
                                    showTrackInfo(item, (StreamMetadata) info);
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(callback);
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[] { item.url });
                        }
                        else
                        {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                    else // Media file
                    {
                        trackInfoItem = item;
                        InfoTask.InfoCallback callback = new InfoTask.InfoCallback()
                        {
                            @Override
                            public void onInfoReady(Object info)
                            {
                                showTrackInfo(item, null);
                            }
                        };
                        if (item.isAsset())
                        {
                            AssetInfoTask assetTask = new AssetInfoTask(callback);
                            trackInfoTask = assetTask;
                            try
                            {
                                String assetName = item.url;
                                // For example, folder "audio" and url "a.mp3" open the asset
                                // "audio/a.mp3"; a null or empty folder uses the url alone.
                                String folder = playlist.folder;
                                if ((folder != null) && !"".equals(folder))
                                {
                                    assetName = folder + "/" + assetName;
                                }
                                // openFd throws for a missing asset or for one stored compressed.
                                // The catch then clears the fetch and shows the info without
                                // metadata.
                                AssetFileDescriptor assetFD = getAssets().openFd(assetName);
                                assetTask.execute(new AssetFileDescriptor[] { assetFD });
                            }
                            catch (IOException e)
                            {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (mainHandler != null)
                                {
                                    mainHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            showTrackInfo(item, null);
                                        }
                                    });
                                }
                            }
                        }
                        else
                        {
                            UrlInfoTask urlTask = new UrlInfoTask(callback);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] { item.url });
                        }
                    }
                }
                else if (mainHandler != null)
                {
                    mainHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(DLG_GETTING_AUDIO_INFO);
                        }
                    });
                }
                break;
            }
        }
    }

    /**
     * goto_current_track is visible under the same conditions its handler checks: the service
     * plays this playlist and it has a current index.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item;
        boolean enabled;
        item = menu.findItem(R.id.goto_current_track);
        if (item != null)
        {
            enabled = (playlist != null) && (audioService != null) &&
                    playlist.isSame(audioService.getPlaylist()) &&
                    (playlist.getCurrentIndex() != -1);
            item.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The request codes are the ringtone menu ids passed by setRingtoneWithPermission. An empty
     * result array means the request was cancelled and nothing is set. The pending fields are
     * cleared after every result, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case TYPE_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case TYPE_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case TYPE_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    // Reload the playlist if necessary.
    @Override
    protected void onRestart()
    {
        super.onRestart();
        // Only an expandable playlist is reloaded. Status EXPANDED expands again, SAVED loads the
        // file with a max age of one day, and any other status does nothing.
        if (playlistExpandable)
        {
            AdLoader.reset();
            PlaylistStatus playlistStatus =
                    Podcast34739_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                loadPodcastPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED)
            {
                startPlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that state is being handed over for a configuration change; onPause clears the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        // Written only while a fetch is pending; onCreate reads its presence as trackInfoPending.
        if (trackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise no offset is written, and onCreate falls back to 0.
        if (showingTrackInfo && (trackInfoView != null))
        {
            // Track info scroll state
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        // These keys must match those read in onCreate.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the audio service, and starts and binds the cache service, unless that was already
     * done. It then registers each receiver that isn't registered yet. Every step has a guard, so
     * a repeated onStart without onStop repeats none of them.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        // Only the audio service is bound here; playTrack starts it with a play intent when a
        // track is chosen.
        if (!audioServiceBound && !audioServiceBinding)
        {
            audioServiceBinding = true;
            Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.START", null,
                    this, AudioService.class);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheStarted)
        {
            cacheStarted = true;
            Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.START",
                    null, getApplicationContext(), AudioCacheService.class);
            // Start the service as well as binding to it.
            startService(intent);
            // Starting as well as binding keeps the cache service running after onStop unbinds.
            // BIND_IMPORTANT raises it to the client's foreground priority.
            bindService(intent, cacheConnection,
                    Context.BIND_IMPORTANT |
                    Context.BIND_AUTO_CREATE);
        }
        else if (cacheBound && audioCacheService != null)
        {
            // Already bound from an earlier start, so the shared cache file is selected and the
            // per-podcast file merged again, as in the connection callback.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast34739_cache.dat");
        }
        // Registered as local broadcasts, so these receivers only get intents sent through this
        // process's LocalBroadcastManager.
        if (audioCacheReceiver == null)
        {
            IntentFilter receiverFilter =
                    new IntentFilter("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.STATUS_CHANGE");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ALREADY_IN_CACHE");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DELETED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.LOADED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.CANCELLED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioCacheReceiver, receiverFilter);
            }
        }
        if (audioServiceReceiver == null)
        {
            IntentFilter receiverFilter =
                    new IntentFilter("quran.tilawatequran.ShabanSayyad.broadcast.STATE_CHANGED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.POSITION_CHANGED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.TRACK_CHANGED");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, receiverFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter receiverFilter =
                    new IntentFilter("quran.tilawatequran.ShabanSayyad.SetRingtoneService.RINGTONE_SET");
            receiverFilter.addAction("quran.tilawatequran.ShabanSayyad.SetRingtoneService.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, receiverFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter receiverFilter = new IntentFilter(
                    "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            receiverFilter.addAction(
                    "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            receiverFilter.addAction(
                    "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            receiverFilter.addAction(
                    "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            receiverFilter.addAction(
                    "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.ERROR");
            receiverFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, receiverFilter);
            }
        }
    }

    /**
     * Tears down in an order that matters. The playlist is saved, the sync task cancelled, the
     * audio service unbound and the adapter's cache source cleared. A cache save is requested
     * while the reference is still held, then the cache service is unbound and its reference
     * dropped, and finally the receivers are removed.
     */
    @Override
    public void onStop()
    {
        super.onStop();
        // Don't save while the playlist manager is saving.
        if (playlistExpandable &&
            !Podcast34739_PlaylistManager.isSavingOrExpanding(this))
        {
            savePlaylist();
        }
        // The sync task is cancelled before audioCacheService is cleared below; it keeps the
        // reference it started with.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in progress, so its connection callback doesn't
        // arrive after the screen stops.
        if (audioServiceBound || audioServiceBinding)
        {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if (adapter != null)
        {
            adapter.setCacheSource(null);
        }
        // requestSave gets the service reference before it is set to null below.
        AudioCacheService.requestSave(this, audioCacheService);
        if (cacheBound || cacheStarted)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarted = false;
            audioCacheService = null;
        }
        if (audioCacheReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The views are dropped so progressUpdater and showStatus look them up again after the
        // next start.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the earlier toolbar color in place.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int titleRgbWithAlpha)
    {
        if (swatchRgb != -1)
        {
            toolbarColor = swatchRgb;
        }
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    // Brings the cache states of the playlist's items in line with the
    // files on disk and the player state.
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
    {
        public CacheSyncTask()
        {
        }

        /**
         * Runs off the UI thread but reads playlist straight from the activity. audioService and
         * audioCacheService are read once, since onStop and onDestroy clear them without waiting
         * for the task to end. Nothing is done without both a playlist and a bound cache service.
         * A true result means some cache state changed, and onPostExecute then redraws the list.
         */
        @Override
        protected final Boolean doInBackground(Void... params)
        {
            final AudioService audioService = Podcast34739.this.audioService;
            final AudioCacheService audioCacheService = Podcast34739.this.audioCacheService;
            boolean result = false;
            if ((playlist != null) && (audioCacheService != null))
            {
                String uriString;
                boolean isSame;
                boolean isCurrentEntry;
                int itemCount;
                // Each of these is read once, so the whole pass uses the same answers.
                boolean cacheEnabled = ConnectivityChecker.isCacheEnabled();
                boolean downloadAllowed = ConnectivityChecker.isConnected();
                if (audioService != null)
                {
                    isSame = playlist.isSame(audioService.getPlaylist());
                    // When the service plays another playlist, isSame is false, so the step that
                    // copies the player state onto the current row is skipped for every row.
                    AudioItem currentItem = isSame ?
                            audioService.getCurrentItem() : AudioItem.empty();
                    itemCount = playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        uriString = item.url;
                        isCurrentEntry = item.isSameItem(currentItem);
                        if (audioCacheService.isCached(uriString))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uriString);
                            // A row marked downloaded keeps the mark only while caching is enabled
                            // and its file exists; otherwise the flag is cleared. A DOWNLOADED
                            // status without the flag is settled the other way: the flag is set
                            // when the file exists, else the status falls back to NONE. Either
                            // change is reported.
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && isCacheFilePresent(cacheItem.fileName)))
                                {
                                    audioCacheService.setDownloadedFlag(uriString, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (cacheEnabled && isCacheFilePresent(cacheItem.fileName))
                                {
                                    // File exists, so set it.
                                    audioCacheService.setDownloadedFlag(uriString, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                            CacheItem.CacheStatus cacheStatus = cacheItem.status;
                            // A queued item starts downloading only while connected, and only if
                            // it is downloadable and not live.
                            if (downloadAllowed && (cacheStatus == CacheItem.CacheStatus.QUEUED))
                            {
                                if (item.isDownloadable() && !item.type.isLive())
                                {
                                    audioCacheService.startDownload(item.url, false);
                                }
                            }
                            else if (((cacheStatus == CacheItem.CacheStatus.PLAYING) ||
                                      (cacheStatus == CacheItem.CacheStatus.STREAMING)) &&
                                     !(isSame && isCurrentEntry))
                            {
                                // Only the current track of this playlist can be playing.
                                audioCacheService.setStatus(uriString, CacheItem.CacheStatus.STOPPED);
                                result = true;
                            }
                        }
                        // For example, if the service streams this playlist's current track, that
                        // row becomes STREAMING; if paused, PAUSED. A stopped player leaves the
                        // row as the steps above set it.
                        if (isSame && isCurrentEntry)
                        {
                            // Mirror the player state on the current track.
                            if (audioService.isPlaying())
                            {
                                audioCacheService.setStatus(uriString, audioService.isStreaming() ?
                                        CacheItem.CacheStatus.STREAMING :
                                        CacheItem.CacheStatus.PLAYING);
                                result = true;
                            }
                            else if (audioService.isPaused())
                            {
                                audioCacheService.setStatus(uriString, CacheItem.CacheStatus.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else
                {
                    // Without the service, only the file checks run. Queued downloads and play
                    // states wait for a later pass once the service is bound.
                    itemCount = playlist.size();
                    for (int index = 0; (index < itemCount) && !isCancelled(); index++)
                    {
                        AudioItem item = playlist.getItem(index);
                        if (item == null)
                        {
                            continue;
                        }
                        uriString = item.url;
                        if (audioCacheService.isCached(uriString))
                        {
                            CacheItem cacheItem = audioCacheService.getItem(uriString);
                            if (cacheItem.downloaded)
                            {
                                if (!(cacheEnabled && isCacheFilePresent(cacheItem.fileName)))
                                {
                                    audioCacheService.setDownloadedFlag(uriString, false);
                                    result = true;
                                }
                            }
                            else if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED)
                            {
                                if (cacheEnabled && isCacheFilePresent(cacheItem.fileName))
                                {
                                    // File exists, so set it.
                                    audioCacheService.setDownloadedFlag(uriString, true);
                                }
                                else
                                {
                                    audioCacheService.setStatus(uriString, CacheItem.CacheStatus.NONE);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected final void onCancelled()
        {
        }

        // Refresh the list if any cache state changed.
        @Override
        protected final void onPostExecute(Boolean cacheUpdated)
        {
            // Checking isCancelled keeps a task cancelled in onStop from redrawing the list.
            if (!isCancelled() &&
                cacheUpdated &&
                (recyclerView != null))
            {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles the playlist manager's broadcasts. A load or expansion replaces the activity's
     * playlist with the manager's current one and pushes it to the service. A not-loaded report
     * starts an expansion. An ERROR carrying ERROR_EXPANDING stops the refresh animation, and so
     * does any expansion result.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action))
            {
                // serviceOnThisPlaylist is computed against the old playlist before it is
                // replaced. It is also true when the service has no playlist. Every load resets
                // repeat to OFF and shuffle to getShuffleMode.
                boolean serviceOnThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast34739_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    // The flag was measured before the swap, so a service on the old playlist, or
                    // with none, gets the new one here.
                    if (serviceOnThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            }
            else if ("quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action))
            {
                // Expand the playlist to build the saved file.
                loadPodcastPlaylist();
            }
            else if ("quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action))
            {
                // Measured before playlist is replaced, as in the load branch. It is also true
                // when the service has no playlist.
                boolean serviceOnThisPlaylist = (audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSame(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist =
                        Podcast34739_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null)
                {
                    playlist = updatedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (serviceOnThisPlaylist)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                // The animation stops after any expansion result, even when the manager has no
                // playlist.
                stopRefreshAnimation();
            }
            else if (!"quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action) &&
                    "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.broadcast.ERROR"
                    .equals(action))
            {
                String message = intent.getStringExtra(
                        "quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.STATUS");
                if (message != null)
                {
                    // The status string must be the name of a PlaylistStatus constant, since
                    // valueOf throws IllegalArgumentException for any other name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(message);
                    switch (playlistStatus)
                    {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Redraws the list on status changes, and warns when a file from this playlist is deleted. It
     * restarts the cache sync when either cache file finishes loading, and shows non-empty cache
     * error messages in a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final RecyclerView.Adapter adapter;
            if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.STATUS_CHANGE".equals(action))
            {
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
            {
                final String uri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (playlist != null))
                {
                    playlist.indexOf(uri);
                }
            }
            else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DELETED".equals(action))
            {
                final String uri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                // Only deletions of urls in this playlist are reported.
                if ((uri != null) && (uri.length() > 0) && (playlist != null) &&
                        (playlist.indexOf(uri) != -1))
                {
                    Toast.makeText(
                                    Podcast34739.this,
                                    R.string.downloaded_file_deleted,
                                    Toast.LENGTH_LONG)
                            .show();
                }
            }
            else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.LOADED".equals(action))
            {
                String filename = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                // Only the shared cache file or this podcast's own file start a sync; other files
                // are ignored.
                if ((filename != null) &&
                        (filename.equals("audio_cache.dat") ||
                                filename.equals("Podcast34739_cache.dat")))
                {
                    // Synchronize the audio cache and the playlist.
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                    {
                        cacheSyncTask.execute();
                    }
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            else if (!"quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.CANCELLED".equals(action) &&
                    "quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE");
                if ((message != null) && (message.length() > 0))
                {
                    Toast.makeText(Podcast34739.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Ignores every broadcast while the service plays some other playlist. State changes redraw
     * the list, and position changes move the seek bar and time label. An error message replaces
     * the track title through showStatus.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            final RecyclerView.Adapter adapter;
            if (!isPlayingThisPodcast())
            {
                // If this activity isn't doing the playing, then don't do anything here.
                return;
            }
            if ("quran.tilawatequran.ShabanSayyad.broadcast.STATE_CHANGED".equals(action))
            {
                intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 0);
                adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("quran.tilawatequran.ShabanSayyad.broadcast.POSITION_CHANGED".equals(action))
            {
                // With no seek bar, as after onStop, position updates are skipped. A missing
                // SEEK_POSITION extra moves the bar to 0.
                if (seekBar != null)
                {
                    int seekPosition = intent.getIntExtra(
                            "quran.tilawatequran.ShabanSayyad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    if (currentTimeView == null)
                    {
                        currentTimeView = (TextView) findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null)
                    {
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                    }
                }
            }
            else if ("quran.tilawatequran.ShabanSayyad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
            }
            else if (!"quran.tilawatequran.ShabanSayyad.broadcast.TRACK_CHANGED".equals(action) &&
                    "quran.tilawatequran.ShabanSayyad.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (message != null)
                {
                    showStatus(message);
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's result and error broadcasts; both are
     * received without further action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("quran.tilawatequran.ShabanSayyad.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("quran.tilawatequran.ShabanSayyad.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }
}
