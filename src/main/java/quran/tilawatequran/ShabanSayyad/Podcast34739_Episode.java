/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, stop, rewind,
 * seek, download, cancel, delete or share it. The activity binds to an audio playback service and
 * an audio cache service in onStart and unbinds in onStop. Through three inner receivers it also
 * listens to local broadcasts from those services and from the file downloader, and each receiver
 * checks an event against the shown track (trackIndex) before touching the UI. Status text, seek
 * bar, play/pause buttons and menu visibility are recomputed from the bound services' state, and
 * most helpers check for a null service first. Commands go as direct calls on a bound service or,
 * when it is unbound, as intents that start that service.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

public class Podcast34739_Episode extends AndromoActivity {
    /**
     * Reacts to playback broadcasts from the audio service. Each branch compares the event with
     * the track this screen shows, so playback of another episode leaves this screen idle instead
     * of showing that episode's progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.ShabanSayyad.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.STATE");
                int playerType = intent.getIntExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 0);
                AudioItem item = (AudioItem) intent.getParcelableExtra("quran.tilawatequran.ShabanSayyad.extra.CURRENT_ITEM");

                // Any mismatch means the service is busy with something other than this episode: a
                // player type other than 2 (the value this screen always sends), no local playlist
                // or item, the playlist's current index pointing elsewhere, or a different item.
                // In that case the screen shows a stopped, non-blinking state.
                if ((playerType != 2) ||
                        (playlist == null) ||
                        (item == null) ||
                        (playlist.getCurrentIndex() != trackIndex) ||
                        (!item.isSameItem(playlist.getCurrentItem()))) {
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    return;
                }

                // The STATE extra must name an AudioService.PlaybackState constant; Enum.valueOf
                // throws for a null or unknown name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                if (state == AudioService.PlaybackState.Playing) {
                    setupSeekBar();
                    stopBlinking();
                    // resolveCacheStatus keeps a cache status such as STREAMING or DOWNLOADED when
                    // the cache has one. It falls back to PLAYING only when the cache reports NONE
                    // or is unbound.
                    setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING));
                    updateGotoTrackItem();
                } else if (state == AudioService.PlaybackState.Paused) {
                    // While playback is paused the elapsed time blinks; the Blinker runnable flips
                    // timeCurrentText's visibility each time it runs.
                    startBlinking();
                    setStatusText(CacheItem.CacheStatus.PAUSED);
                } else if (state == AudioService.PlaybackState.Stopped) {
                    // Stopping clears the seek bar. The status keeps a cache value such as
                    // DOWNLOADED if there is one; otherwise it becomes STOPPED, which
                    // setStatusText shows as an empty line.
                    resetProgress();
                    stopBlinking();
                    setStatusText(resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED));
                } else if (state == AudioService.PlaybackState.Preparing) {
                    stopBlinking();

                    if (playlist != null) {
                        AudioItem currentItem = playlist.getItem(trackIndex);

                        if (currentItem != null) {
                            // Buffering is shown only for remote items that still come over the
                            // network, meaning they are not in the cache or the cache service is
                            // unbound. Local, asset or cached items prepare with no message.
                            if (currentItem.isRemote() &&
                                    ((audioCacheService == null) || (!audioCacheService.isInCache(currentItem.url)))) {
                                setStatusMessage(getString(R.string.buffering));
                            }
                        }
                    }
                }
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.POSITION_CHANGED".equals(action)) {
                String track = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILE");

                // Position updates for other files are dropped, so this seek bar only follows its
                // own episode.
                if (!isCurrentFile(track)) {
                    return;
                }

                int seekPosition = intent.getIntExtra("quran.tilawatequran.ShabanSayyad.extra.SEEK_POSITION", 0);

                if (getSeekBar() != null) {
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(seekPosition));
                }

                // Storing the position in the cache lets restoreProgress and setupSeekBar return
                // the seek bar to this point when the episode is reopened.
                if (audioCacheService != null) {
                    audioCacheService.setProgress(track, seekPosition);
                }
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing.
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.TRACK_CHANGED".equals(action)) {
                // -1 stands for a missing extra. showTrack redraws only when the playlist returns
                // an item for the index, so an index without an item leaves the screen unchanged.
                int newTrackIndex = intent.getIntExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", -1);

                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    setStatusText(CacheItem.CacheStatus.ERROR);
                }
            }
        }
    }

    /**
     * Reacts to audio cache broadcasts. Every branch except LOADED acts only when the broadcast's
     * file equals getCurrentFile(), the URL of the shown track. It then refreshes the status line
     * and the download, cancel and delete menu items.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");

                if (filename != null) {
                    // When either of these two cache files finishes loading, cache statuses may
                    // have changed, so menu visibility is recomputed.
                    if (filename.equals("audio_cache.dat") ||
                            filename.equals("Podcast34739_cache.dat")) {
                        updateMenuItems();
                    }
                }
            } else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                    "quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    hideDownloadProgress();
                    updateMenuItems();

                    setStatusText(CacheItem.CacheStatus.DOWNLOADED);

                    if ((audioCacheService != null) && (playlist != null)) {
                        // With a bound audio service, its current position is saved together with
                        // DOWNLOADED, so a later visit can restore it. An unbound service gives
                        // -1, and then only the status is written.
                        int audioPosition = (audioService != null) ? audioService.getPosition() : -1;

                        if (audioPosition != -1) {
                            audioCacheService.setProgressAndStatus(fromUri, audioPosition, CacheItem.CacheStatus.DOWNLOADED);
                        } else {
                            audioCacheService.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        }
                    }
                }
            } else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // The deleted message is temporary. The runnable posted below replaces it
                    // after 4500 ms with the status that applies by then, preferring live playing
                    // or paused state over the cache status.
                    setStatusMessage(context.getString(R.string.status_deleted));

                    if (handler != null) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
                                        setStatusText(CacheItem.CacheStatus.PLAYING);
                                    } else if (audioService.isPaused()) {
                                        setStatusText(CacheItem.CacheStatus.PAUSED);
                                    } else if (audioCacheService != null) {
                                        setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                    }
                                } else if (audioCacheService != null) {
                                    setStatusText(audioCacheService.getStatus(getCurrentFile()));
                                }

                                // After the delay isInCache is checked again, so the delete and
                                // download items match the file's new cache state.
                                updateMenuItems();
                            }
                        }, 4500);
                    }

                    Toast.makeText(
                            Podcast34739_Episode.this,
                            context.getString(R.string.downloaded_file_deleted),
                            Toast.LENGTH_LONG).show();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");

                // A non-empty error message is shown through the error_message format; otherwise
                // the generic ERROR status text is used.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE");

                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // This action carries the file under the FILE extra, not FROM_URI as the other
                // cache broadcasts do.
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILE");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    String statusString = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.STATUS");

                    if (statusString != null) {
                        // The STATUS extra must be a CacheStatus constant name or valueOf throws;
                        // a missing extra is skipped by the null check above.
                        final CacheItem.CacheStatus status = CacheItem.CacheStatus.valueOf(statusString);

                        setStatusText(status);
                        updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to progress, cancel and error broadcasts from the file downloader for the shown
     * episode, driving the status line and the download progress bar.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("quran.tilawatequran.ShabanSayyad.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("quran.tilawatequran.ShabanSayyad.extra.TOTAL_BYTES", 0L);

                    // A positive total means the size is known, so the message reads as x of y and
                    // the bar shows the fraction. Without a total only the bytes received so far
                    // are shown, and the bar is left as it was.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(
                                context,
                                progressBytes,
                                totalBytes,
                                context.getString(R.string.downloading_x_of_y_bytesize)));

                        // Both byte counts go through the same toProgressValue conversion, so max
                        // and progress share one scale for the int-based ProgressBar. The bar
                        // hides once progress reaches total, for example when both convert to the
                        // same value at the end of the download.
                        int progress = TimeFormatter.toProgressValue(progressBytes);
                        int total = TimeFormatter.toProgressValue(totalBytes);

                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                        }

                        if (downloadProgress != null) {
                            downloadProgress.setMax(total);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < total ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatDownloadProgress(
                                context,
                                progressBytes,
                                context.getString(R.string.downloading_x_bytesize)));
                    }

                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    // Cancellation and errors from the downloader also hide the progress bar, so a
                    // stale partial bar does not stay on screen.
                    setStatusText(CacheItem.CacheStatus.CANCELLED);
                    hideDownloadProgress();
                    updateMenuItems();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");

                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE");

                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        setStatusText(CacheItem.CacheStatus.ERROR);
                    }

                    hideDownloadProgress();
                    updateMenuItems();
                }
            }
        }
    }

    /**
     * Click handlers shared by the play and pause buttons and the buttons container;
     * updatePlayPauseButtons swaps which one the container uses.
     */
    final class PauseClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            pausePlayback();
        }
    }

    final class PlayClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Plays using the preferred mode read in onStart. For remote items not yet cached,
            // that mode decides between streaming and downloading.
            playTrack(playerType);
            getActivityTitleForAnalytics();
        }
    }

    // Context menu item ids
    private static final int CONTEXT_DOWNLOAD_AND_PLAY = 11;
    /**
     * The ids only need to differ from each other and from ids the base class handles, because
     * onContextItemSelected passes unknown ids to super.
     */
    private static final int CONTEXT_DOWNLOAD = 12;
    private static final int CONTEXT_CANCEL_DOWNLOAD = 13;
    private static final int CONTEXT_STREAM = 14;
    private static final int CONTEXT_PLAY = 15;
    private static final int CONTEXT_PAUSE = 16;
    private static final int CONTEXT_STOP = 17;
    private static final int CONTEXT_REWIND = 18;
    private static final int CONTEXT_DELETE = 19;

    /**
     * Static switch shared by all instances. The download and download-and-play context entries
     * appear only when it is true, and when it is false the options menu hides download, cancel
     * and delete.
     */
    private static boolean downloadsEnabled;

    /**
     * One checker shared by all instances; isParentReachable passes it this activity and the
     * string material.
     */
    private static AndromoActivity.ThemeChecker parentReachability = new AndromoActivity.ThemeChecker();

    /**
     * Position of this podcast in the parent class list, found once in onCreate. It stays -1 until
     * then or when no entry matches, and showTrack uses it to look up a name through
     * ActivityNames.
     */
    int activityIndex = -1;

    private AudioCacheService audioCacheService;

    /**
     * Set when the cache connection delivers a service, and cleared on disconnect and in onStop.
     * Together with cacheBindRequested it keeps onStart from binding twice.
     */
    private boolean cacheServiceBound;

    /**
     * Set as soon as a bind is requested, before the asynchronous connection arrives, so a second
     * onStart in that window does not bind again.
     */
    private boolean cacheBindRequested;

    private ServiceConnection audioCacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;

            // get() on the binder's reference can yield null. In that case the rest of this
            // callback is skipped, although cacheServiceBound is still set.
            audioCacheService = (AudioCacheService) binder.serviceReference.get();
            cacheServiceBound = true;

            if (audioCacheService != null) {
                // Calls setCurrentFile and mergeAndDelete with the two cache file names that the
                // LOADED branch of AudioCacheServiceReceiver watches. onStart repeats the same
                // pair when the service is already bound.
                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.mergeAndDelete("Podcast34739_cache.dat");

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        updateCacheStatus(currentItem.url);

                        // Saved progress is restored only when the audio service is not already on
                        // this track of this playlist. Otherwise setupSeekBar shows the live
                        // position, and a stored value must not replace it.
                        if ((audioService == null) ||
                                (!playlist.isSame(audioService.getPlaylist())) ||
                                (audioService.currentTrackIndex != trackIndex)) {
                            restoreProgress(currentItem.url);
                        }
                    }

                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Connection to the audio playback service. On connect it refreshes the seek bar, reconciles
     * the screen's playlist with the service's, and updates the menu and blinking state.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            if (audioService == null) {
                return;
            }

            serviceBound = true;
            setupSeekBar();

            if (playlist != null) {
                Playlist servicePlaylist = audioService.getPlaylist();

                // An empty service takes this playlist. An equal one (by isSame) replaces the
                // local instance with the service's object, so both read the same current index
                // and state. A different playlist replaces the service's only when that one is not
                // preparing, playing or paused, so other active audio keeps running.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                } else if (playlist.isSame(servicePlaylist)) {
                    playlist = servicePlaylist;
                } else if ((servicePlaylist.state != AudioService.PlaybackState.Preparing) &&
                        (servicePlaylist.state != AudioService.PlaybackState.Playing) &&
                        (servicePlaylist.state != AudioService.PlaybackState.Paused)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // The options menu depends on the playlist and the bound service, so it is rebuilt
                // after reconciling.
                supportInvalidateOptionsMenu();

                // If the service is paused on exactly this episode, the elapsed time starts
                // blinking, as the STATE_CHANGED handler does for Paused.
                if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex) &&
                        (audioService.getState() == AudioService.PlaybackState.Paused)) {
                    AudioItem currentItem = playlist.getCurrentItem();

                    if ((currentItem != null) && (currentItem.isSameItem(audioService.getCurrentItem()))) {
                        startBlinking();
                    }
                }
            } else {
                // Without a local playlist, the screen adopts the service's playlist when its
                // player type is 2 and it was started by this activity class, matched by full
                // class name or by the recorded activity name. It then shows the track the service
                // is on.
                Playlist servicePlaylist = audioService.getPlaylist();

                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) &&
                        (audioService.getPlayerType() == 2)) {
                    String activityClassName = Podcast34739_Episode.this.getClass().getName();

                    if (activityClassName.equals(servicePlaylist.activityClassName) || activityClassName.contains(servicePlaylist.activityName)) {
                        playlist = servicePlaylist;
                        showTrack(playlist.getCurrentIndex());
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
            audioService = null;
        }
    };

    private boolean bindRequested;

    private boolean serviceBound;

    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    private boolean blinkVisible;

    /**
     * Each run driven by Blinker toggles timeCurrentText between visible and invisible and flips
     * blinkVisible for the next run; stopBlinking forces the text back to visible.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (timeCurrentText != null) {
                timeCurrentText.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Controls the share item in onCreateOptionsMenu: true pins it to the toolbar with an icon,
     * false removes it.
     */
    private boolean shareEnabled;

    private int toolbarColor;

    /**
     * Index into playlist of the episode shown here, or -1 when none is shown yet. It is set by
     * showTrack after an item is confirmed, and by restored state in onCreate. Nearly every check
     * compares service state against it.
     */
    private int trackIndex;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * The episode list. It comes from Podcast34739_PlaylistManager, or from the audio service when
     * that holds an equal or matching playlist.
     */
    private Playlist playlist;

    /**
     * Options menu items captured in onCreateOptionsMenu. They stay null until the menu is first
     * created, and every use checks for that.
     */
    private MenuItem gotoTrackItem;

    private MenuItem downloadItem;

    private MenuItem cancelDownloadItem;

    private MenuItem deleteItem;

    private ProgressBar downloadProgress;

    private SeekBar seekBar;

    private TextView timeCurrentText;

    private TextView timeTotalText;

    private TextView statusText;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private View buttonsView;

    /**
     * Default play mode, read from PodcastPreferences in onStart and STREAM until then. playTrack
     * uses it as the fallback for remote items that are not cached.
     */
    private PlayerType playerType;

    private PlayClickListener playClickListener = new PlayClickListener();

    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * While the service plays or is paused, this ticker copies the service position into the seek
     * bar when the service is on this track. It reposts itself every 1000 ms only while playing,
     * so pausing or stopping ends the loop until setupSeekBar schedules it again.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if ((seekBar != null) && (audioService != null)) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    boolean isCurrentFile = ((playlist != null) &&
                            (playlist.isSame(audioService.getPlaylist())) &&
                            (audioService.currentTrackIndex == trackIndex));

                    if (isCurrentFile) {
                        int position = audioService.getPosition();

                        // Positions of zero or below show as 0:00 and are not formatted.
                        if (position > 0) {
                            seekBar.setProgress(position);
                            setCurrentTimeText(TimeFormatter.formatMillis(position));
                        } else {
                            seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };


    /**
     * Created in the constructor, which runs on the main thread for an activity, so runnables
     * posted here, such as the delayed status reset after a delete, run on the UI thread.
     */
    private final Handler handler;

    /**
     * Colour for the play and pause icons and the time, status, track and date texts.
     * applyToolbarColor replaces it, and keeps this value when the theme attribute cannot be
     * resolved.
     */
    private int themeColor = -536870913;

    public Podcast34739_Episode() {
        trackIndex = -1;
        shareEnabled = false;
        audioService = null;
        audioCacheService = null;
        localBroadcastManager = null;
        bindRequested = false;
        serviceBound = false;
        cacheBindRequested = false;
        cacheServiceBound = false;
        blinkVisible = false;
        audioServiceReceiver = null;
        fileDownloaderReceiver = null;
        audioCacheServiceReceiver = null;
        seekBar = null;
        statusText = null;

        playerType = PlayerType.STREAM;
        handler = new Handler();
    }

    /**
     * Adds a context menu entry only when its id is not yet present, so each action appears at
     * most once even where the branches below overlap.
     */
    private static void addMenuItemIfAbsent(ContextMenu contextMenu, int itemId, int titleResId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleResId);
        }
    }

    /**
     * True when the cache service is bound and the file's status is none of QUEUED, DOWNLOADING,
     * DOWNLOADED or PLAYING, so NONE, CANCELLED or ERROR allow a new download. It is always false
     * while the cache service is unbound.
     */
    private boolean canDownload(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);

        return ((status != CacheItem.CacheStatus.QUEUED) &&
                (status != CacheItem.CacheStatus.DOWNLOADING) &&
                (status != CacheItem.CacheStatus.DOWNLOADED) &&
                (status != CacheItem.CacheStatus.PLAYING));
    }

    /**
     * A color of -1 means resolve from the theme: the toolbar_theme attribute's theme supplies its
     * primary colour, and a resource id of 0 leaves themeColor unchanged. Any other value is used
     * as given. The result then tints the two icons and five texts below.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int colorThemeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);

            if (colorThemeResId != 0) {
                Context textColorContext = ThemeUtils.getThemeOf(this, colorThemeResId);
                themeColor = ThemeUtils.getPrimaryColor(textColorContext);
            }
        } else {
            themeColor = color;
        }

        ImageView image = (ImageView) findViewById(R.id.play);

        if (image != null) {
            // SRC_IN keeps the icon's shape and replaces its colour with themeColor.
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);

        if (image != null) {
            image.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.status_text);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.time_total);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.track_text);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }

        textView = (TextView) findViewById(R.id.date_text);

        if (textView != null) {
            textView.setTextColor(themeColor);
        }
    }

    /**
     * Returns NONE when the cache service is unbound, so callers treat an unbound cache and an
     * unknown file alike.
     */
    private CacheItem.CacheStatus getCacheStatus(String playFile) {
        return (audioCacheService != null) ? audioCacheService.getStatus(playFile) : CacheItem.CacheStatus.NONE;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast34739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * URL of the shown track, or an empty string when there is no playlist or no item at
     * trackIndex. The receivers require a non-empty URI, so an empty result never matches a
     * broadcast.
     */
    private String getCurrentFile() {
        String playFile = "";

        if (playlist != null) {
            AudioItem currentItem = playlist.getItem(trackIndex);

            if (currentItem != null) {
                playFile = currentItem.url;
            }
        }

        return playFile;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Looks the seek bar up lazily; onStop clears the cached reference, so the next call finds the
     * current view.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isSupported(this, "material");
    }

    /**
     * The same test the receivers write out inline: non-null, non-empty and equal to the shown
     * track's URL.
     */
    private boolean isCurrentFile(String fromUri) {
        return ((fromUri != null) &&
                (fromUri.length() > 0) &&
                fromUri.equals(getCurrentFile()));
    }

    /**
     * True when the playlist's own current index is the shown track; unlike isCurrentTrackPlaying,
     * it does not consult the audio service.
     */
    private boolean isCurrentTrack() {
        return ((playlist != null) && (playlist.getCurrentIndex() == trackIndex));
    }

    /**
     * True when the bound service holds an equal playlist and is positioned on this track, whether
     * or not it is actually playing. Callers add isPlaying or isPaused checks.
     */
    private boolean isCurrentTrackPlaying() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSame(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));
    }

    /**
     * Only DOWNLOADING counts here; a QUEUED file returns false, unlike in isQueuedOrDownloading.
     */
    private boolean isDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);

        return (status == CacheItem.CacheStatus.DOWNLOADING);
    }

    /**
     * True when the bound service holds a playlist equal to this one. Stop and rewind act on the
     * service only in that case.
     */
    private boolean isPlaylistActive() {
        return ((audioService != null) &&
                (playlist != null) &&
                (playlist.isSame(audioService.getPlaylist())));
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean isQueuedOrDownloading(String currentFile) {
        if (audioCacheService == null) {
            return false;
        }

        CacheItem.CacheStatus status = audioCacheService.getStatus(currentFile);

        return ((status == CacheItem.CacheStatus.QUEUED) || (status == CacheItem.CacheStatus.DOWNLOADING));
    }

    @Override
    public void onBackPressed() {
        finish();

        super.onBackPressed();
    }

    /**
     * Handles the entries added in onCreateContextMenu. Cases that break reach the analytics title
     * call below, cases that return skip it, and unknown ids go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        String currentFile;

        switch (item.getItemId()) {
            case CONTEXT_DOWNLOAD_AND_PLAY: {
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        // A fresh request code keeps this PendingIntent distinct, because
                        // PendingIntent treats equal intents with the same request code as one.
                        // The intent is handed over with autoplay set to true.
                        int requestCode = RequestCodeGenerator.next();
                        PendingIntent intent = Podcast34739.createPlayPendingIntent(
                                Podcast34739_Episode.this, playlist, trackIndex, currentItem.title, requestCode);

                        if (audioCacheService != null) {
                            audioCacheService.startDownloadWithOptions(getCurrentFile(), false, true, intent);
                        } else {
                            // When the cache service is unbound, the same request goes out as a
                            // DOWNLOAD intent. Starting the service creates it if needed, and the
                            // extras carry the URI, the autoplay flag and the pending intent.
                            Intent serviceIntent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", getCurrentFile());
                            serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", true);
                            serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT", intent);
                            startService(serviceIntent);
                        }

                        break;
                    }
                }

                return true;
            }
            case CONTEXT_DOWNLOAD: {
                currentFile = getCurrentFile();

                if (audioCacheService != null) {
                    audioCacheService.startDownload(currentFile, false);
                } else {
                    Intent serviceIntent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", currentFile);
                    serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
                    startService(serviceIntent);
                }

                return true;
            }
            case CONTEXT_CANCEL_DOWNLOAD:
                currentFile = getCurrentFile();

                if (audioCacheService != null) {
                    // Cancelling needs a bound cache service; without one this selection does
                    // nothing.
                    audioCacheService.cancelDownload(currentFile);
                }

                return true;

            case CONTEXT_STREAM:
                playTrack(PlayerType.STREAM);
                break;

            case CONTEXT_PLAY:
                playTrack(playerType);
                break;

            case CONTEXT_PAUSE: {
                // Pauses only when the service is on this track of this playlist; pausePlayback
                // repeats that check.
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                }

                return true;
            }
            case CONTEXT_STOP: {
                if (isPlaylistActive()) {
                    startService(new Intent("quran.tilawatequran.ShabanSayyad.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }

                return true;
            }
            case CONTEXT_REWIND: {
                if (isPlaylistActive()) {
                    // Rewind restarts the service's current item and sets its stored progress to
                    // zero. The seek bar is reset only when that item is this screen's track,
                    // since the service may be on another episode of the same playlist.
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                return true;
            }
            case CONTEXT_DELETE:
                currentFile = getCurrentFile();

                if (audioCacheService != null) {
                    audioCacheService.deleteFile(currentFile);
                } else {
                    Intent serviceIntent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", currentFile);
                    startService(serviceIntent);
                }

                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();

        return true;
    }

    /**
     * Sets up the controls and works out which episode to show. Service binding and receivers are
     * left to onStart, so they follow the visible lifecycle.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast34739_activity_title);

        // The controls come from a ViewStub replaced by episode_controls; if inflation returns no
        // view, the stub is hidden.
        ViewStub controlsView = (ViewStub) findViewById(R.id.music_controls);

        if (controlsView != null) {
            controlsView.setLayoutResource(R.layout.episode_controls);
            // The inflated layout keeps its own root id.
            controlsView.setInflatedId(View.NO_ID);
            View inflatedView = controlsView.inflate();

            if (inflatedView == null) {
                controlsView.setVisibility(View.GONE);
            }
        }

        // Play, pause and the buttons container all open the same context menu on long press.
        // updatePlayPauseButtons later swaps their click listeners.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        // Finds this podcast in the parent class list by putting the package name and a dot in
        // front of each entry and comparing the result with the fixed class name. If the entry at
        // index 3 gives that full name, activityIndex becomes 3. The labelled break ends both
        // loops at the first match, and no match leaves -1.
        if (activityIndex == -1) {
            int classIndex = -1;
            int[] classArrays = {
                    R.array.activity_000_classes
            };

            search:
            for (int i = 0; i < classArrays.length; ++i) {
                int classArray = classArrays[i];
                String[] classNames = getResources().getStringArray(classArray);
                String packagePrefix = getPackageName() + ".";

                int classNameCount = classNames.length;

                for (int j = 0; j < classNameCount; ++j) {
                    if ("quran.tilawatequran.ShabanSayyad.Podcast34739".equals(packagePrefix + classNames[j])) {
                        classIndex = j;
                        break search;
                    }
                }
            }

            activityIndex = classIndex;
        }

        Intent intent = null;

        // A saved Track index survives recreation. It is read here and the track is shown if the
        // playlist is already set; otherwise onStart shows it.
        if (savedInstanceState != null) {
            trackIndex = savedInstanceState.getInt("Track");

            if ((playlist != null) && (trackIndex != -1)) {
                showTrack(trackIndex);
            }
        }

        // With no saved track, the TRACK_INDEX extra of the launching intent picks the episode,
        // using the manager's current playlist.
        if ((playlist != null) && (trackIndex == -1)) {
            intent = getIntent();

            if (intent != null) {
                int index = intent.getIntExtra("TRACK_INDEX", -1);

                playlist = Podcast34739_PlaylistManager.getCurrentPlaylist();
                showTrack(index);
            }
        }

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 makes applyToolbarColor take the colour from the theme; onToolbarSwatchReady may
        // recolour later.
        applyToolbarColor(-1);

    }

    /**
     * Builds the entries from the current cache and playback state each time the menu opens.
     * Without a bound cache service or a playlist, only the header is shown.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);

        if ((audioCacheService == null) || (playlist == null)) {
            return;
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        // Remote items not yet cached get download, cancel and stream choices; local, asset and
        // cached items get play instead. Pause and stop appear only when the service is on this
        // track and playing or paused.
        if ((currentItem != null) && currentItem.isRemote() && (!audioCacheService.isInCache(getCurrentFile()))) {
            if (downloadsEnabled && canDownload(getCurrentFile())) {
                addMenuItemIfAbsent(menu, CONTEXT_DOWNLOAD_AND_PLAY, R.string.audio_context_menu_download_and_play);
                addMenuItemIfAbsent(menu, CONTEXT_DOWNLOAD, R.string.audio_context_menu_download);
            }

            if (isQueuedOrDownloading(getCurrentFile())) {
                addMenuItemIfAbsent(menu, CONTEXT_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);
            }

            String playFile = getCurrentFile();

            CacheItem.CacheStatus status;

            boolean streamAllowed;

            if (audioCacheService == null) {
                streamAllowed = false;
            } else {
                status = audioCacheService.getStatus(playFile);
                // Streaming is offered only when the file is not already streaming, downloading,
                // downloaded, playing or paused. For example, NONE or QUEUED offer it and PAUSED
                // does not.
                streamAllowed = (status != CacheItem.CacheStatus.STREAMING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADING) &&
                        (status != CacheItem.CacheStatus.DOWNLOADED) &&
                        (status != CacheItem.CacheStatus.PLAYING) &&
                        (status != CacheItem.CacheStatus.PAUSED);
            }

            if (streamAllowed) {
                addMenuItemIfAbsent(menu, CONTEXT_STREAM, R.string.audio_context_menu_stream);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                addMenuItemIfAbsent(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        } else if (audioService != null) {
            if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
                addMenuItemIfAbsent(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
            }

            if (isCurrentTrackPlaying() && (audioService.isPlaying())) {
                addMenuItemIfAbsent(menu, CONTEXT_PAUSE, R.string.audio_context_menu_pause);
            }

            if (isCurrentTrackPlaying() && ((audioService.isPlaying()) || (audioService.isPaused()))) {
                addMenuItemIfAbsent(menu, CONTEXT_STOP, R.string.audio_context_menu_stop);
            }
        } else {
            if (!(isCurrentTrackPlaying() && (audioService.isPlaying()))) {
                addMenuItemIfAbsent(menu, CONTEXT_PLAY, R.string.audio_context_menu_play);
            }
        }

        // Rewind needs a seek bar past zero. Delete needs the file in the cache; the early return
        // above means a bound cache service is there to check.
        if ((seekBar != null) && (seekBar.getProgress() > 0)) {
            addMenuItemIfAbsent(menu, CONTEXT_REWIND, R.string.audio_context_menu_rewind);
        }

        if (audioCacheService.isInCache(getCurrentFile())) {
            addMenuItemIfAbsent(menu, CONTEXT_DELETE, R.string.audio_context_menu_delete);
        }
    }

    /**
     * Inflates the episode menu and keeps references to the items updated later, then hands the
     * menu to the base class's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);

        gotoTrackItem = menu.findItem(R.id.goto_current_track);

        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (shareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the stored intent so later getIntent calls see the new TRACK_INDEX, and takes the
     * manager's playlist when it has one. It then shows the requested track; a missing index keeps
     * the current one.
     */
    @Override
    public void onNewIntent(Intent intent) {
        if (intent == null) {
            return;
        }

        setIntent(intent);

        Playlist currentPlaylist = Podcast34739_PlaylistManager.getCurrentPlaylist();

        if (currentPlaylist != null) {
            playlist = currentPlaylist;
        }

        int index = intent.getIntExtra("TRACK_INDEX", -1);

        if (index != -1) {
            showTrack(index);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        String currentFile;

        // Handle item selection
        switch (item.getItemId()) {
            // Jumps to the track the playlist is currently on. If there is no current track or no
            // playlist, a toast is shown instead; the success path breaks early so no toast
            // appears.
            case R.id.goto_current_track: {
                String message;

                if (playlist != null) {
                    int currentTrack = playlist.getCurrentIndex();

                    if (currentTrack != -1) {
                        showTrack(currentTrack);
                        break;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }

                Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                break;
            }

            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                startActivity(intent);

                break;

            case R.id.rewind:
                if (isPlaylistActive()) {
                    audioService.seekTo(0);

                    if ((audioCacheService != null) && (playlist != null)) {
                        AudioItem currentItem = playlist.getCurrentItem();

                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.url, 0);
                        }
                    }

                    if ((getSeekBar() != null) && (isCurrentTrackPlaying())) {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                }

                break;

            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("quran.tilawatequran.ShabanSayyad.audio.action.STOP", null,
                            getApplicationContext(), AudioService.class));
                }

                break;

            case R.id.download:
                currentFile = getCurrentFile();

                if (audioCacheService != null) {
                    audioCacheService.startDownload(currentFile, false);
                } else {
                    intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", currentFile);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
                    startService(intent);
                }

                break;

            case R.id.cancel_download:
                currentFile = getCurrentFile();

                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(currentFile);
                }

                break;

            case R.id.delete:
                currentFile = getCurrentFile();

                if (audioCacheService != null) {
                    audioCacheService.deleteFile(currentFile);
                } else {
                    intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DELETE", null,
                            getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", currentFile);
                    startService(intent);
                }

                break;

            // The share text is the track title, then optional artist, album and formatted date in
            // parentheses, then the URL, all wrapped by the listening_to string. For example,
            // title T, artist A, album B and a date that parses give T (A, B, short date) url.
            // With only a date, the parentheses hold just the date, and a date that does not parse
            // is left out. Without a playlist, the activity title is shared.
            case R.id.share: {
                String text = "";
                String title = getTitle().toString();

                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(trackIndex);

                    if (currentItem != null) {
                        String trackTitle = currentItem.title;

                        String trackArtist = currentItem.artist;
                        String trackAlbum = currentItem.album;
                        String trackDate = currentItem.date;

                        boolean hasArtist = (trackArtist != null) && (trackArtist.length() > 0);
                        boolean hasAlbum = (trackAlbum != null) && (trackAlbum.length() > 0);
                        boolean hasDate = (trackDate != null) && (trackDate.length() > 0);

                        if (hasArtist || hasAlbum || hasDate) {
                            trackTitle += " (";

                            if (hasArtist) {
                                trackTitle += trackArtist;

                                if (hasAlbum) {
                                    trackTitle += ", " + trackAlbum;
                                }

                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(trackDate);

                                    if (parsedDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                                this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasAlbum) {
                                trackTitle += trackAlbum;

                                if (hasDate) {
                                    Date parsedDate = DateParser.parse(trackDate);

                                    if (parsedDate != null) {
                                        trackTitle += ", " + DateUtils.formatDateTime(
                                                this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date parsedDate = DateParser.parse(trackDate);

                                if (parsedDate != null) {
                                    trackTitle += DateUtils.formatDateTime(
                                            this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }

                            trackTitle += ")";
                        }

                        trackTitle += " ";
                        text = trackTitle + currentItem.url;
                    }

                    title = text;
                }

                intent = new Intent(android.content.Intent.ACTION_SEND);

                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.listening_to, title));

                startActivity(intent);
                break;
            }

            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Recomputes visibility each time the options menu is shown. Goto appears when the service
     * holds this playlist, it has a current track, and that track differs from the shown one, for
     * example when the service is on track 4 while track 2 is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (gotoTrackItem != null) {
            if ((playlist == null) || (audioService == null)) {
                gotoTrackItem.setVisible(false);
            } else {
                boolean playlistActive = playlist.isSame(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                gotoTrackItem.setVisible(playlistActive && (currentTrack != -1) && (currentTrack != trackIndex));
            }
        }

        // Download and cancel need a remote item that is not yet cached; download also needs
        // canDownload, and cancel a QUEUED or DOWNLOADING status. Delete needs only that the file
        // is cached. With downloads disabled or either source missing, all three are hidden.
        if (downloadsEnabled && (audioCacheService != null) && (playlist != null)) {
            String currentFile = getCurrentFile();

            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadAllowed = ((currentItem != null) && (currentItem.isRemote()) &&
                    (!audioCacheService.isInCache(currentFile)));

            if (downloadItem != null) {
                downloadItem.setVisible(downloadAllowed && canDownload(currentFile));
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(downloadAllowed && isQueuedOrDownloading(currentFile));
            }

            if (deleteItem != null) {
                deleteItem.setVisible(audioCacheService.isInCache(getCurrentFile()));
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }

            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }

            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Saves the shown index under Track, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("Track", trackIndex);
    }

    /**
     * Binds both services, registers the three receivers and refreshes the seek bar. onStop undoes
     * each step, so each visible period sets them up once.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Takes the playlist from the manager if none is held, then shows the saved index or,
        // failing that, the intent's TRACK_INDEX.
        if (playlist == null) {
            playlist = Podcast34739_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            if (trackIndex != -1) {
                showTrack(trackIndex);
            } else {
                Intent intent = getIntent();

                if (intent != null) {
                    int index = intent.getIntExtra("TRACK_INDEX", -1);

                    if (index != -1) {
                        showTrack(index);
                    }
                }
            }
        }

        // Read again on every start, so a change made in the preferences screen applies on return.
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // The bind intent carries the START action and player type 2, and BIND_AUTO_CREATE creates
        // the service if needed. bindRequested blocks a second bind until onStop clears it.
        if ((!serviceBound) && (!bindRequested)) {
            bindRequested = true;

            Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.START", null,
                    getApplicationContext(), AudioService.class);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }

        if ((!cacheServiceBound) && (!cacheBindRequested)) {
            cacheBindRequested = true;

            Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.START", null,
                    getApplicationContext(), AudioCacheService.class);
            // The cache service is started as well as bound, so it keeps running after onStop
            // unbinds, for example to finish a download. BIND_IMPORTANT raises its priority while
            // bound.
            startService(intent);
            bindService(intent, audioCacheServiceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
        } else if ((cacheServiceBound) && (audioCacheService != null)) {
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Podcast34739_cache.dat");
        }

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent within this
        // app reach them. Each is created only when null; onStop unregisters it and sets it back
        // to null.
        if (audioServiceReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("quran.tilawatequran.ShabanSayyad.broadcast.STATE_CHANGED");

            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }

        if (fileDownloaderReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.DOWNLOADED");

            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.PROGRESS");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.CANCELLED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, broadcastFilter);
            }
        }

        if (audioCacheServiceReceiver == null) {
            final IntentFilter broadcastFilter = new IntentFilter("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADED");

            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.LOADED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADING");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.STATUS_CHANGE");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ALREADY_IN_CACHE");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DELETED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.CANCELLED");
            broadcastFilter.addAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR");

            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, broadcastFilter);
            }
        }

        // Runs last so an audio service that is already bound shows its position; otherwise the
        // audio connection callback calls it once connected.
        setupSeekBar();
    }

    /**
     * Saves the cache first, while audioCacheService is still set, then releases everything
     * onStart set up.
     */
    @Override
    public void onStop() {
        super.onStop();

        AudioCacheService.requestSave(this, audioCacheService);
        // The blinker would hold this screen; it starts again when the service reconnects paused.
        stopBlinking();

        // Unbinds when bound or only requested, since a pending bindService still has to be
        // matched by unbindService. The flags are reset so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
            audioService = null;
        }

        if (cacheServiceBound || cacheBindRequested) {
            unbindService(audioCacheServiceConnection);
            cacheServiceBound = false;
            cacheBindRequested = false;
            audioCacheService = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Drops the cached views so the next lookups go through findViewById again.
        statusText = null;
        seekBar = null;
    }

    /**
     * A background of -1 means no swatch colour, and the controls and header backgrounds stay as
     * they are. The text colour goes to applyToolbarColor, where -1 again means the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;

            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }

            linearLayout = (LinearLayout) findViewById(R.id.episode_header);

            if (linearLayout != null) {
                linearLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Pauses only when the bound service holds this playlist on this track, so this screen never
     * pauses another episode. The cache status is set to PAUSED before the PAUSE intent is sent.
     */
    private void pausePlayback() {
        if ((audioService == null) ||
                (playlist == null) ||
                (!playlist.isSame(audioService.getPlaylist())) ||
                (audioService.currentTrackIndex != trackIndex)) {
            return;
        }

        if (audioCacheService != null) {
            audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheStatus.PAUSED);
        }

        startService(new Intent(
                "quran.tilawatequran.ShabanSayyad.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
    }

    /**
     * Starts the shown track. Local and asset items play at once. Remote, non-live items play from
     * the cache if present, stream when the fallback is STREAM, or otherwise start a download that
     * autoplays. Live items, and items that are neither local, asset nor remote, start nothing.
     * Playing paths pass the seek bar position as SEEK_TO, and the position is stored in the
     * cache.
     */
    private void playTrack(PlayerType fallbackPlayerType) {
        if ((playlist == null) || (!playlist.isValidIndex(trackIndex))) {
            return;
        }

        // The bound service gets this playlist and autoplay before the PLAY intent arrives, so the
        // intent's TRACK_INDEX refers to this list.
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
        }

        AudioItem currentItem = playlist.getItem(trackIndex);

        if (currentItem == null) {
            return;
        }

        if (currentItem.isLocal() || currentItem.isAsset()) {
            Intent playIntent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.PLAY", null,
                    getApplicationContext(), AudioService.class);
            playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", trackIndex);
            playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);

            int seekPosition = getSeekPosition();

            playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.SEEK_TO", seekPosition);

            if (audioCacheService != null) {
                audioCacheService.setProgress(currentItem.url, seekPosition);
            }
            setStatusText(CacheItem.CacheStatus.PLAYING);

            startAudioService(playIntent);
        } else if (!currentItem.type.isLive() && currentItem.isRemote()) {
            if (audioCacheService != null) {
                if (audioCacheService.isInCache(currentItem.url)) {
                    Intent playIntent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();

                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.SEEK_TO", seekPosition);

                    audioCacheService.setProgress(currentItem.url, seekPosition);
                    // Shows STREAMING only when the service is already streaming this same file;
                    // otherwise shows PLAYING.
                    setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().url)
                            && audioService.isStreaming()
                            ? CacheItem.CacheStatus.STREAMING : CacheItem.CacheStatus.PLAYING);

                    startAudioService(playIntent);
                } else if (fallbackPlayerType == PlayerType.STREAM) {
                    Intent playIntent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.PLAY", null,
                            getApplicationContext(), AudioService.class);
                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 2);

                    int seekPosition = getSeekPosition();

                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.SEEK_TO", seekPosition);

                    audioCacheService.setProgress(currentItem.url, seekPosition);
                    // The opposite choice: PLAYING only when the service is already playing this
                    // file without streaming, otherwise STREAMING.
                    setStatusText((audioService != null) && isCurrentFile(audioService.getCurrentItem().url)
                            && !audioService.isStreaming()
                            ? CacheItem.CacheStatus.PLAYING : CacheItem.CacheStatus.STREAMING);

                    startAudioService(playIntent);
                } else if (canDownload(currentItem.url)) {
                    String playFile = currentItem.url;

                    if ((playFile == null) || (playFile.length() <= 0)) {
                        return;
                    }

                    // Downloads need external storage; without it a toast is shown and nothing
                    // starts.
                    if (!StorageUtils.isExternalStorageAvailable()) {
                        Toast.makeText(this, R.string.error_external_storage_not_available,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // The current seek position is stored before downloading, so restoreProgress
                    // and setupSeekBar find it later.
                    audioCacheService.setProgress(currentItem.url, getSeekPosition());

                    // A false return means the download did not start, and a toast tells the user.
                    if (!audioCacheService.startDownloadWithOptions(playFile, false, true, Podcast34739.createPlayPendingIntent(
                            this, playlist, trackIndex, currentItem.title, RequestCodeGenerator.next()))) {
                        Toast.makeText(this, R.string.error_unable_to_start_download,
                                Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Only positive positions are applied; zero or below leaves the seek bar as it is.
     */
    private void restoreProgress(String playFile) {
        if (audioCacheService != null) {
            int position = audioCacheService.getProgress(playFile);

            if ((position > 0) && (getSeekBar() != null)) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            }
        }
    }

    /**
     * Returns the cache status, or fallback when that is NONE or the cache is unbound. For
     * example, a STREAMING file stays STREAMING even while the player reports Playing.
     */
    private CacheItem.CacheStatus resolveCacheStatus(String playFile, CacheItem.CacheStatus fallback) {
        CacheItem.CacheStatus status =
                (audioCacheService != null) ? audioCacheService.getStatus(playFile) : CacheItem.CacheStatus.NONE;

        return (status == CacheItem.CacheStatus.NONE) ? fallback : status;
    }

    private int getSeekPosition() {
        return (getSeekBar() != null) ? seekBar.getProgress() : 0;
    }

    /**
     * Sets the seek bar to zero and shows 0:00; unlike setupSeekBar, it leaves max and the
     * listener alone.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void setCurrentTimeText(String value) {
        if (timeCurrentText == null) {
            timeCurrentText = (TextView) findViewById(R.id.time_current);
        }

        if (timeCurrentText != null) {
            timeCurrentText.setText(value);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    private void setStatusMessage(String status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(status);
        }
    }

    /**
     * STOPPED and READY show as an empty line; every other status uses its own display text.
     */
    private void setStatusText(CacheItem.CacheStatus status) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if ((status == CacheItem.CacheStatus.STOPPED) || (status == CacheItem.CacheStatus.READY)) {
                statusText.setText("");
            } else {
                statusText.setText(status.getDisplayText(this));
            }
        }
    }

    private void setTotalTimeText(String value) {
        if (timeTotalText == null) {
            timeTotalText = (TextView) findViewById(R.id.time_total);
        }

        if (timeTotalText != null) {
            timeTotalText.setText(value);
        }
    }

    /**
     * Looks up the seek bar on every call, since onStop cleared it, and needs a bound audio
     * service. When the service is prepared on this track, the bar takes the live duration and
     * position and the ticker starts if playing. Otherwise the bar shows the position saved in the
     * cache.
     */
    private void setupSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if ((seekBar == null) || (audioService == null)) {
            return;
        }

        boolean isCurrentFile = ((playlist != null) &&
                (playlist.isSame(audioService.getPlaylist())) &&
                (audioService.currentTrackIndex == trackIndex));

        // Max and positions are milliseconds, which is also what showTrack sets with item.duration
        // * 1000; a 245 second episode gets a max of 245000.
        if (audioService.isPrepared() && isCurrentFile) {
            seekBar.setMax(audioService.getDuration());

            int position = audioService.getPosition();

            if (position > 0) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.formatMillis(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            int duration = audioService.getDuration();

            setTotalTimeText((duration > 0) ? TimeFormatter.formatMillis(duration) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        } else {
            AudioItem item = (playlist != null) ? playlist.getItem(trackIndex) : null;

            if ((audioCacheService != null) && (item != null)) {
                int lastPosition = audioCacheService.getProgress(item.url);

                if (lastPosition > 0) {
                    seekBar.setProgress(lastPosition);
                    setCurrentTimeText(TimeFormatter.formatMillis(lastPosition));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTimeText("0:00");
                }
            } else {
                seekBar.setProgress(0);
            }
        }

        // Only user drags seek the service, and only when it is on this track. The new position is
        // still saved in the cache, so a later play starts there through getSeekPosition.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && audioService != null) {
                    if ((playlist != null) &&
                            (playlist.isSame(audioService.getPlaylist())) &&
                            (audioService.currentTrackIndex == trackIndex)) {
                        audioService.seekTo(progress);
                    }

                    setCurrentTimeText(TimeFormatter.formatMillis(progress));

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(getCurrentFile(), progress);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Pause is shown only when the service is playing this track.
        boolean statusPlaying = audioService.isPlaying() && isCurrentFile;

        updatePlayPauseButtons(statusPlaying);
    }

    /**
     * Makes itemIndex the shown episode and refreshes text, status, progress and menus. An index
     * with no item leaves everything unchanged, including trackIndex.
     */
    private void showTrack(int itemIndex) {
        if (playlist == null) {
            return;
        }

        AudioItem item = playlist.getItem(itemIndex);

        if (item == null) {
            return;
        }

        // Set before the helpers below run, because getCurrentFile, restoreProgress and the menu
        // updates all read trackIndex.
        trackIndex = itemIndex;

        String title = item.title;
        String description = item.description;

        String date = "";

        // A date that parses is shown relative to now at minute granularity, abbreviated. One that
        // does not parse is shown as given, and an empty date hides the view.
        if ((item.date != null) && (item.date.length() > 0)) {
            Date parsedDate = DateParser.parse(item.date);
            Date now = new Date();

            if (parsedDate != null) {
                date = DateUtils.getRelativeTimeSpanString(parsedDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS,
                        DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
            } else {
                date = item.date;
            }
        }

        TextView textView = (TextView) findViewById(R.id.title_text);

        if (textView != null) {
            textView.setText(title);
        }

        String trackText = null;
        TextView trackTextView = (TextView) findViewById(R.id.track_text);

        if ((trackIndex != -1) && (playlist != null)) {
            // Shows a one-based position: index 0 in a 12-item list reads as 1 of 12 through the
            // x_of_y string.
            trackText = getString(R.string.x_of_y, trackIndex + 1, playlist.size());

            if (trackTextView != null) {
                trackTextView.setText(trackText);
                trackTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (trackTextView != null) {
                trackTextView.setVisibility(View.GONE);
            }
        }

        TextView dateTextView = (TextView) findViewById(R.id.date_text);

        if ((date != null) && (date.length() > 0)) {
            if (dateTextView != null) {
                dateTextView.setText(date);
                dateTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (dateTextView != null) {
                dateTextView.setVisibility(View.GONE);
            }
        }

        TextView descriptionView = (TextView) findViewById(R.id.description_text);

        if (descriptionView != null) {
            descriptionView.setText((description != null) ? description : getString(R.string.no_description));
        }

        TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
        View artistLineView = findViewById(R.id.artist_line);
        TextView artistTextView = (TextView) findViewById(R.id.artist_text);
        String artistName = "";

        if (artistName.length() > 0) {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.VISIBLE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.VISIBLE);
            }

            if (artistTextView != null) {
                artistTextView.setText(artistName);
                artistTextView.setVisibility(View.VISIBLE);
            }
        } else {
            if (artistHeadingView != null) {
                artistHeadingView.setVisibility(View.GONE);
            }

            if (artistLineView != null) {
                artistLineView.setVisibility(View.GONE);
            }

            if (artistTextView != null) {
                artistTextView.setVisibility(View.GONE);
            }
        }

        updateCacheStatus(item.url);

        // The download bar is hidden unless this file is downloading, so switching tracks does not
        // leave another file's progress visible.
        if (getCacheStatus(item.url) != CacheItem.CacheStatus.DOWNLOADING) {
            hideDownloadProgress();
        }

        restoreProgress(item.url);

        // duration is in seconds: it is formatted with formatSeconds and multiplied by 1000 for
        // the seek bar max.
        if (item.duration > 0) {
            setTotalTimeText(TimeFormatter.formatSeconds(item.duration));

            if (getSeekBar() != null) {
                seekBar.setMax(item.duration * 1000);
            }
        }

        updateGotoTrackItem();
        updateMenuItems();
        // Finally syncs buttons and status with live playback, which may overwrite the cache
        // status set above.
        syncWithService();

        String sectionTitle = getActivityTitleForAnalytics();
        String pageTitle = "Podcast (" + ActivityNames.getName(this, activityIndex) + ")";
    }

    /**
     * Starts the service so it keeps running by itself, then binds if not yet bound. When already
     * bound, the seek bar is refreshed here, because no connection callback will come.
     */
    private void startAudioService(Intent intent) {
        startService(intent);

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /**
     * Stops only when the time text exists, and forces it visible so a blink never leaves it
     * hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (timeCurrentText != null)) {
            blinker.stop();
            timeCurrentText.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Mirrors the STATE_CHANGED handling by reading the service state directly, for a screen that
     * attaches to playback already in progress. Preparing and any other state return before
     * setStatusText.
     */
    private void syncWithService() {
        if (audioService == null) {
            return;
        }

        updatePlayPauseButtons(audioService.isPlaying());

        CacheItem.CacheStatus status;

        AudioService.PlaybackState state = audioService.getState();

        if (state == AudioService.PlaybackState.Playing) {
            setupSeekBar();
            stopBlinking();
            status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.PLAYING);
        } else if (state == AudioService.PlaybackState.Paused) {
            startBlinking();
            status = CacheItem.CacheStatus.PAUSED;
        } else if (state == AudioService.PlaybackState.Stopped) {
            resetProgress();
            stopBlinking();
            status = resolveCacheStatus(getCurrentFile(), CacheItem.CacheStatus.STOPPED);
        } else if (state == AudioService.PlaybackState.Preparing) {
            stopBlinking();

            if (playlist != null) {
                AudioItem currentItem = playlist.getItem(trackIndex);

                if (currentItem != null) {
                    if (currentItem.isRemote() &&
                            ((audioCacheService == null) || (!audioCacheService.isInCache(currentItem.url)))) {
                        setStatusMessage(getString(R.string.buffering));
                    }
                }
            }

            return;
        } else {
            return;
        }

        setStatusText(status);
    }

    private void updateCacheStatus(String playFile) {
        if (audioCacheService != null) {
            setStatusText(audioCacheService.getStatus(playFile));
        }
    }

    /**
     * Goto is shown when the service holds this playlist but the playlist's current track differs
     * from the shown one. The menu is invalidated only when visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoTrackItem == null) {
            return;
        }

        boolean visible = gotoTrackItem.isVisible();

        boolean show = ((audioService != null) &&
                (trackIndex != -1) &&
                (isPlaylistActive()) &&
                (!isCurrentTrack()));

        if (visible != show) {
            gotoTrackItem.setVisible(show);

            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Updates item visibility directly and invalidates the menu only when any item changed. Here
     * cancel follows isDownloading, so a QUEUED file shows no cancel item until its download
     * starts.
     */
    private void updateMenuItems() {
        boolean optionsChanged = false;

        if ((audioCacheService == null) || (playlist == null)) {
            if ((downloadItem != null) && (downloadItem.isVisible())) {
                downloadItem.setVisible(false);
                optionsChanged = true;
            }

            if ((cancelDownloadItem != null) && (cancelDownloadItem.isVisible())) {
                cancelDownloadItem.setVisible(false);
                optionsChanged = true;
            }

            if ((deleteItem != null) && (deleteItem.isVisible())) {
                deleteItem.setVisible(false);
                optionsChanged = true;
            }
        } else {
            String currentFile = getCurrentFile();
            AudioItem currentItem = playlist.getItem(trackIndex);
            boolean downloadAllowed = ((currentItem != null) && (currentItem.isRemote()) &&
                    (!audioCacheService.isInCache(currentFile)));

            if (downloadItem != null) {
                boolean visible = downloadItem.isVisible();
                boolean show = (downloadAllowed && canDownload(currentFile));

                if (visible != show) {
                    downloadItem.setVisible(show);
                    optionsChanged = true;
                }
            }

            if (cancelDownloadItem != null) {
                boolean visible = cancelDownloadItem.isVisible();
                boolean show = (downloadAllowed && isDownloading(currentFile));

                if (visible != show) {
                    cancelDownloadItem.setVisible(show);
                    optionsChanged = true;
                }
            }

            if (deleteItem != null) {
                boolean visible = deleteItem.isVisible();
                boolean show = audioCacheService.isInCache(getCurrentFile());

                if (visible != show) {
                    deleteItem.setVisible(show);
                    optionsChanged = true;
                }
            }
        }

        if (optionsChanged) {
            supportInvalidateOptionsMenu();
        }
    }

    /**
     * Shows exactly one of play and pause and points the container's click at the matching
     * listener. While playing, pause is shown and a tap pauses; otherwise play is shown and a tap
     * plays.
     */
    private void updatePlayPauseButtons(boolean statusPlaying) {
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        View.OnClickListener listener = (statusPlaying ? pauseClickListener : playClickListener);

        if (buttonsView != null) {
            buttonsView.setOnClickListener(listener);
        }

        if (playButton != null) {
            playButton.setVisibility(statusPlaying ? View.GONE : View.VISIBLE);
        }

        if (pauseButton != null) {
            pauseButton.setVisibility(statusPlaying ? View.VISIBLE : View.GONE);
        }
    }
}
