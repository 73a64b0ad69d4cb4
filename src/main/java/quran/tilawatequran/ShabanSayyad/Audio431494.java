/*
 * Shows one audio playlist as a scrolling list with transport controls, and drives a bound
 * AudioService by sending it start-service intents that carry an action and a track index. The
 * playlist is either built directly from resource arrays or obtained from the playlist manager
 * service, which loads a saved JSON file or expands the list and answers through local broadcasts
 * handled by PlaylistManagerReceiver. Playback changes flow back through AudioServiceReceiver
 * broadcasts and a one-second progress poll, which update the seek bar, the time labels and the
 * title, and blink the current time while paused. A per-track context menu offers track info
 * (progress dialog 3, then info dialog 2), sharing, setting a ringtone, notification or alarm
 * sound after permission checks, and cache downloads. The service binding and the receivers are
 * set up in onStart and released in onStop, while the shuffle and repeat modes persist in shared
 * preferences.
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio431494 extends AndromoActivity
implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackContextListener,
        PlaylistListeners.OnPlaylistEventListener, PlaylistListeners.OnPlaylistStateListener
{
    /**
     * Shared by every instance; read only by isParentReachable to test whether the "material"
     * theme is supported.
     */
    private static AndromoActivity.ThemeChecker themeChecker = new AndromoActivity.ThemeChecker();
    private static boolean initialized = true;
    /**
     * Obtained in onCreate; onStart registers all three receivers through it and onStop
     * unregisters them, so it must be set before the first onStart, which the activity lifecycle
     * order guarantees.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * -1 means no accent colour yet; onCreate replaces it with the app default, and it is passed
     * to AppInfo.getName when building the fallback share text.
     */
    int accentColor = -1;
    /**
     * Toolbar swatch colour, applied as the background of the music controls bar when
     * onToolbarSwatchReady receives one.
     */
    private int swatchColor;
    /**
     * Tint for the play, pause, previous and next buttons, the time and title text, and the active
     * state of the shuffle and repeat indicators; applyColors overwrites the initial value.
     */
    private int primaryColor = -536870913;
    /**
     * Ringtone request awaiting a permission: 1 ringtone, 2 notification sound, 3 alarm sound,
     * with -1 meaning nothing pending. It is kept across the permission dialogs and system screens
     * so the request can be resumed, and it is reset to -1 after each outcome.
     */
    private int pendingRequestCode = -1;
    /**
     * Track index belonging to pendingRequestCode; -1 when nothing is pending.
     */
    private int pendingTrackIndex = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Root of the track info dialog layout, inflated when dialog 2 is first created;
     * onPrepareDialog fills it and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Text shown in the track info dialog. showTrackInfo fills these fields, onPrepareDialog
     * displays them, and an empty or null value hides that section; they are written to and
     * restored from the saved instance state so the dialog survives recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear;
    String trackInfoShoutcast, trackInfoDescription;

    /**
     * Track whose info is being fetched. Non-null means progress dialog 3 is, or should be,
     * running; it is saved as a parcelable so the fetch starts again after recreation.
     */
    AudioItem trackInfoItem;
    /**
     * Running info fetch; the progress dialog's cancel listener and onDestroy cancel it, and
     * showTrackInfo clears it once a result arrives.
     */
    InfoTask trackInfoTask;
    /**
     * Compared by isNewUrl to decide whether live-stream metadata needs fetching; carried across
     * recreation in the saved instance state.
     */
    volatile String lastUrl;
    /**
     * Last text passed to setTitleText. Several paths compare it with the no_track string to
     * decide whether a real title is showing before they overwrite it.
     */
    private String statusText;

    /**
     * playlistExpandable decides between asking the manager to load or expand and building the
     * list straight from resources, and gates saving in onStop and reloading in onRestart;
     * autoPlayFirst requests playing track 0 once the playlist and service are both ready;
     * retainingInstance is raised in onRetainCustomNonConfigurationInstance and lowered in
     * onPause.
     */
    private boolean playlistExpandable, autoPlayFirst, retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view serves as the progress indicator; null until the options
     * menu exists, or when the refresh item has been removed.
     */
    private MenuItem refreshItem;
    /**
     * startProgressWhenReady records a refresh animation requested before the menu existed, so
     * onCreateOptionsMenu can start it; needRefreshAction decides whether the refresh item is kept
     * in the menu at all.
     */
    private boolean startProgressWhenReady, needRefreshAction;

    /**
     * True while the track info dialog is meant to be visible; its OK and cancel listeners clear
     * it, and it is saved so the dialog content can be rebuilt after rotation.
     */
    boolean showingTrackInfo;

    /**
     * The activity's own playlist. It can be a different object from the service's playlist, so
     * comparisons go through isSame and several paths adopt one instance into the other.
     */
    private Playlist currentPlaylist;

    /**
     * Single reused Toast so that rapid messages replace each other instead of queuing.
     */
    private Toast toast = null;
    /**
     * Tint for the inactive state of the shuffle and repeat indicators; applyColors derives it by
     * blending the toolbar theme with primaryColor.
     */
    private int secondaryColor = -536870913;
    /**
     * serviceBound follows the audio connection callbacks; bindingInProgress stops onStart from
     * binding a second time while a connection is still pending, and onStop clears both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean cacheBound;
    private boolean bindingInProgress = false;

    /**
     * Switches for the context menu entries and the share action; each menu builder and each
     * handler checks its switch.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Each receiver is non-null only between its registration in onStart and its removal in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;

    /**
     * Set from the binder when the connection arrives and cleared in onDestroy; every use checks
     * it for null because intents, broadcasts and menu actions can arrive before binding
     * completes.
     */
    private AudioService audioService;
    /**
     * May be null; download and delete actions then fall back to sending start-service intents to
     * AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private CacheStatusSource cacheStatusSource;
    /**
     * Background cache reconciliation; onStop cancels it so it does not outlive the visible
     * screen.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Views looked up lazily and cached; onStop drops titleView and seekBar so they are searched
     * for again after the next start.
     */
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;

    private ImageButton playButton, pauseButton;

    /**
     * Visibility phase of the paused-time blink, flipped on each blinker tick.
     */
    private boolean blinkOn = false;
    /**
     * Main-thread handler used to move dialog work out of info-task callbacks into the UI message
     * queue.
     */
    private final Handler handler = new Handler();
    /**
     * lastRotation is recorded in onCreate; autoPlayTrack is the track index from the launching
     * intent's AutoPlayTrack extra, -1 for none, and is consumed once.
     */
    private int lastRotation = -1, autoPlayTrack = -1;

    /**
     * Connects the activity to AudioService and reconciles the two playlists as soon as the
     * service is reachable.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service object, which is cast back to
            // AudioService.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            serviceBound = true;
            updatePlaybackUi();
            // A service that is paused on this playlist resumes the time blink that onStop halted.
            if ((audioService != null) && (isPlayingCurrentPlaylist())
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if ((currentPlaylist != null) && (audioService != null)) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist as it is, starting from the top and
                // not resuming.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                } else if (currentPlaylist.isSame(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setResume(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A requested autoplay happens once; both flags are cleared so a later
                // reconnection does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            // Indicators are refreshed from the saved modes, which can differ from the defaults
            // assumed before binding.
            updateShuffleIcon(getPlayModeOrDefault());
            updateRepeatIcon(getRepeatModeOrDefault());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connection, selects the shared cache file and merges the old per-screen cache file into
     * it before any cache lookup runs.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio431494_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // Dropped with the connection because its source is no longer reachable.
            cacheStatusSource = null;
        }
    };

    /**
     * Builds the "listening to" text for sharing. Artist, album and year present are joined in
     * that order in parentheses after the title, and live items also get their URL; with no title
     * only the URL is used. Example: title "Track 1", artist "A", no album, year "2001" gives
     * "Track 1 (A, 2001)". The result always goes through the listening_to format string, even
     * when the description is empty.
     */
    private String getTrackDescription(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if ((title != null) && (title.length() > 0)) {        // first, check for Album, Artist and Year
                String itemArtist = item.artist, itemAlbum = item.album, itemYear = item.date;
                boolean hasArtist = ((itemArtist != null) && (itemArtist.length() > 0)),
                        hasAlbum = ((itemAlbum != null) && (itemAlbum.length() > 0)),
                        hasYear = ((itemYear != null) && (itemYear.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += itemArtist;
                        if (hasAlbum) {
                            title += ", " + itemAlbum;
                        }
                        if (hasYear) {
                            title += ", " + itemYear;
                        }
                    } else {
                        if (hasAlbum) {
                            title += itemAlbum;
                            if (hasYear) {
                                title += ", " + itemYear;
                            }
                        } else if (hasYear) {
                            title += itemYear;
                        }
                    }
                    title += ")";
                }
                if (item.type.isLive()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.url;
                }
                s = title;
            } else {                                                // check for stream URL
                String url = item.url;
                if ((url != null) && (url.length() > 0)) {
                    s = item.url;
                }
            }
        }
        // s stays empty when the item is null or has neither title nor URL.
        return getString(R.string.listening_to, s);
    }

    /**
     * Step two of setting a sound: ensures storage write permission, then hands the track to
     * setRingtone. The request code is reused as the permission request code, so
     * onRequestPermissionsResult can map 1, 2 and 3 back to the sound type; the pending pair is
     * stored first because the result arrives later.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // When the platform says an explanation is due, the app's own dialog is shown first
            // and only its OK button triggers the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                switch(which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads pendingRequestCode because this callback runs
                                        // after the method has returned.
                                        ActivityCompat.requestPermissions(Audio431494.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button abandons the pending
                                        // request.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed: request directly; the answer goes to
                // onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: act at once and clear the pending pair, since no callback
            // will follow.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the maximum
     * acceptable age in milliseconds; the outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast. onCreate passes 24 * 3600 * 1000 = 86,400,000 ms, or 0 while
     * track info is being restored.
     */
    private void startPlaylistLoad(long maxAgeMillis) {
        Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.action.LOAD", null,
                this, Audio431494_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME", "Audio431494_playlist.json");
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument; dismissing by
     * back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Delivers a fetched result: clears the task and item first so the progress dialog's cancel
     * listener and onSaveInstanceState no longer see a fetch in progress. The rest is posted to
     * the handler so removing dialog 3, filling the fields and showing dialog 2 happen on the main
     * thread.
     */
    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    String descTitle, descBody;
                    String newline = System.getProperty("line.separator");
                    // Stream metadata, when present and not the empty marker, adds the song title
                    // after a blank line and a body listing online status, current and unique
                    // listeners, peak, maximum and bitrate.
                    if ((metadata != null) && (metadata != StreamMetadata.empty())) {
                        descTitle = (metadata.songTitle().length() > 0 ? item.title + newline + newline + metadata.songTitle() : item.title);
                        descBody = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + newline + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                                + newline + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                                + newline + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                                + newline + getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        descTitle = item.title;
                        descBody = "";
                    }
                    trackInfoTitle = descTitle;
                    trackInfoShoutcast = descBody;
                    // Artist, album and year are cleared so onPrepareDialog hides those sections
                    // for this result.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Each new result opens scrolled to the top; a saved scroll position applies
                    // only to recreation.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUrl(item.url);
                }
            });
        }
    }

    /**
     * Shuffle on keeps the current drawable and tints it primaryColor; sequential resets the
     * drawable and uses secondaryColor; any other mode also resets it to the inactive look and
     * returns early.
     */
    private void updateShuffleIcon(Playlist.PlayMode playMode) {
        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            int color;
            switch (playMode) {
                case SHUFFLE:
                    color = primaryColor;
                    break;
                case SEQUENTIAL:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;
                default:
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a play mode to both the activity's and the service's playlists, updates the
     * indicator, persists the mode under PLAYLIST_MODE and optionally shows a toast. For shuffle
     * the service copies the activity's order when the sizes agree, so both show the same
     * sequence: an order of 10 with 10 service items is copied, while with 12 service items the
     * service shuffles on its own.
     */
    private void setPlayMode(Playlist.PlayMode playMode, String toastMessage) {
        if (currentPlaylist != null) {
            currentPlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }
        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.playMode = playMode;
            if (playMode == Playlist.PlayMode.SHUFFLE) {
                boolean shufflePerformed = false;
                if (currentPlaylist != null) {
                    if ((currentPlaylist.shuffleOrder != null)
                            && ((servicePlaylist.items == null) || (servicePlaylist.items.size() == 0)
                            || (currentPlaylist.shuffleOrder.size() == servicePlaylist.items.size()))) {
                        // A new list is built so later changes to one playlist's order do not
                        // alter the other.
                        servicePlaylist.shuffleOrder = new ArrayList<>(currentPlaylist.shuffleOrder);
                        shufflePerformed = true;
                    }
                }
                if (!shufflePerformed) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(playMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playMode.name());
                // commit writes synchronously, so getPlayModeOrDefault sees the new value straight
                // away.
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * OFF shows the plain repeat icon in secondaryColor, ONE_TRACK the repeat-one icon in
     * primaryColor, ALL_TRACKS the plain icon in primaryColor; any other value falls back to the
     * inactive look and returns early.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeat) {
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            int color;
            switch (repeat) {
                case OFF:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;
                default:
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The service receives the mode through its setter, while the activity's playlist field is set
     * directly; the mode is then persisted under REPEAT_MODE for getRepeatModeOrDefault.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((toastMessage != null) && (toastMessage.length() > 0)) {
            showToast(toastMessage);
        }
    }

    /**
     * Exactly one of play and pause is visible; pause appears only when playback is running and
     * the service is playing this screen's playlist, so another list playing leaves the play
     * button shown here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPauseButton = ((isPlaying) && (isPlayingCurrentPlaylist()));
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPauseButton) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Null gives false. Otherwise true when the URL differs from lastUrl, including when lastUrl
     * is still null.
     */
    private boolean isNewUrl(String url) {
        return ((url != null) && (!url.equals(lastUrl)));
    }

    /**
     * Last step of setting a sound. Checks run in order: external storage mounted, playlist
     * present, index valid, track not live, and a phone radio when the type is ringtone; each
     * failure shows a long toast naming the problem. On success SetRingtoneService receives the
     * item, the playlist folder and the RingtoneManager type.
     */
    private void setRingtone(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = (currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null);
                if (item != null) {
                    if (item.type.isLive()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if ((!hasPhone()) && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("quran.tilawatequran.ShabanSayyad.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("quran.tilawatequran.ShabanSayyad.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                            intent.putExtra("quran.tilawatequran.ShabanSayyad.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Step one of setting a sound on systems that need the write-settings grant: after the app's
     * dialog, opens the system screen for this package with request code 50, and onActivityResult
     * resumes from the stored pending pair.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch(which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:quran.tilawatequran.ShabanSayyad"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Texts that are null or empty are ignored; otherwise the shared toast is created once and
     * then retargeted.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // hands the given playlist to the audio service, keeping the track it is currently on
    private void setCurrentPlaylist(Playlist playlist) {
        // Does nothing unless both a bound service and a playlist exist; when the service has no
        // playlist yet it receives the given one with no index adjustment.
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isLoggingEnabled();
                // Index repair only runs when the service's playlist does not match the activity's
                // current one; if it is not even the same list as the given playlist, the service
                // keeps what it has and the method returns.
                if (!servicePlaylist.matches(currentPlaylist)) {
                    if (!servicePlaylist.isSame(playlist)) {
                        return;
                    }
                    // The service's own index is trusted only if it points at the item the service
                    // is actually playing; otherwise the playing item is looked up in the new
                    // playlist by item and then by URL, and -1 leaves the new playlist's index
                    // unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1)
                            || (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.url);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The new playlist inherits the playback state so the list displays the service's
                // real status.
                playlist.state = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
        }
    }

    /**
     * -1 means take primaryColor from the toolbar theme's primary colour; if the theme attribute
     * is missing, primaryColor keeps its previous value. secondaryColor starts equal to
     * primaryColor and becomes a blend with the toolbar theme when that theme exists, then both
     * tints are applied to each control that is present.
     */
    private void applyColors(int titleColor) {
        if (titleColor == -1) {
            int themeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemeOf(this, themeResId));
                primaryColor = titleColor;
            }
        } else {
            primaryColor = titleColor;
        }
        secondaryColor = primaryColor;
        int themeResId = ThemeUtils.getAttrResource(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            secondaryColor = ThemeUtils.blend(ThemeUtils.getThemeOf(this, themeResId), primaryColor);
        }

        ImageView indicatorView = (ImageView) findViewById(R.id.play);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.pause);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        indicatorView = (ImageView) findViewById(R.id.prev);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.next);
        if (indicatorView != null) {
            indicatorView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        indicatorView = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
    }

    /**
     * Finds the view on first use and skips quietly if the layout lacks it.
     */
    private void setCurrentTimeText(String timeAsText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeAsText);
        }
    }

    /**
     * Same lazy lookup as the current-time label, for the total-time label.
     */
    private void setTotalTimeText(String timeAsText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeAsText);
        }
    }

    /**
     * Marks the track in the activity's playlist, then, if the adapter has that row and a service
     * reference exists, gives the service this playlist without resume and sends its play action
     * with the index. titleView is dropped so the next title update looks the view up again.
     */
    private void playTrack(int trackIndex) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if ((adapter != null) && (adapter.getItem(trackIndex) != null)
                && (audioService != null)) {
            audioService.setPlaylist(currentPlaylist);
            audioService.startIndex = 0;
            audioService.setResume(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", trackIndex);
            startService(serviceIntent);
            titleView = null;

            // With a service reference but the bound flag down, it binds using the same intent and
            // leaves the UI refresh to onServiceConnected; otherwise the UI is refreshed now.
            if (!serviceBound) {
                bindingInProgress = true;
                bindService(serviceIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText is recorded even when the title view is missing, so later comparisons still see
     * the intended text.
     */
    private void setTitleText(String titleText) {
        statusText = titleText;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(titleText);
        }
    }

    /**
     * Yields "audio_event".
     */
    private static String getEventAction() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its label; a type other than ringtone, notification or alarm
     * throws IllegalArgumentException.
     */
    private String getTypeLabel(int ringtoneType) {
        int stringResId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(stringResId);
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A descriptor playlist
     * with the fixed id, current modes and owner class is handed to the manager's static slot
     * before the service starts, and the arrays' resource ids ride in the intent. The result
     * arrives as PLAYLIST_EXPANDED or an ERROR broadcast, where the refresh animation started here
     * is stopped.
     */
    private void startPlaylistExpand() {
        Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio431494_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Audio431494/playlist_0";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.playMode = getPlayModeOrDefault();
        expander.repeatMode = getRepeatModeOrDefault();
        expander.ownerClass = getClass().getName();
        Audio431494_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio431494_track_files);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio431494_track_titles);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio431494_track_descriptions);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio431494_track_types);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME", "Audio431494_playlist.json");
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * True only when bound, with a playlist, and the service's playlist is the same list;
     * receivers and UI updates use this to ignore playback of other lists.
     */
    private boolean isPlayingCurrentPlaylist() {
        return ((audioService != null) && (currentPlaylist != null)
                && (currentPlaylist.isSame(audioService.getPlaylist())));
    }

    /**
     * Creates the adapter on first use, with this activity as click and context listener, or swaps
     * in the current playlist, then restores the saved scroll position. A pending autoplay runs
     * only if the service is stopped, or paused on a different list, so a track already playing or
     * paused in this list is not interrupted; autoPlayTrack is consumed even when nothing is
     * started.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        restoreListPosition();
        if ((currentPlaylist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingList = currentPlaylist.isSame(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!isPlayingList))) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean isPlayingList = currentPlaylist.isSame(audioService.getPlaylist());
                if ((audioService.isStopped()) || (audioService.isPaused() && (!isPlayingList))) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Fixed preference file holding the play and repeat modes; the list position uses the
     * activity's own getPreferences file instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("quran.tilawatequran.ShabanSayyad.AudioActivity", MODE_PRIVATE);
    }

    /**
     * getSavedRepeatMode supplies OFF when nothing is stored, so the playlist, service and OFF
     * fallbacks apply only when it returns null.
     */
    private Playlist.RepeatMode getRepeatModeOrDefault() {
        Playlist.RepeatMode result = getSavedRepeatMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.repeatMode;
            } else if (audioService != null) {
                result = audioService.getRepeatMode();
            } else {
                result = Playlist.RepeatMode.OFF;
            }
        }
        return result;
    }

    /**
     * Same fallback chain as the repeat mode, ending in SEQUENTIAL.
     */
    private Playlist.PlayMode getPlayModeOrDefault() {
        Playlist.PlayMode result = getSavedPlayMode();
        if (result == null) {
            if (currentPlaylist != null) {
                result = currentPlaylist.playMode;
            } else if (audioService != null) {
                result = audioService.getPlayMode();
            } else {
                result = Playlist.PlayMode.SEQUENTIAL;
            }
        }
        return result;
    }

    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a RepeatMode
            // constant.
            result = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return result;
    }

    private Playlist.PlayMode getSavedPlayMode() {
        Playlist.PlayMode result = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // valueOf throws IllegalArgumentException if the stored name is not a PlayMode
            // constant.
            result = Playlist.PlayMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayMode.SEQUENTIAL.name()));
        }
        return result;
    }

    private void restoreListPosition() {
        // Uses the activity-private preference file; with no saved value the list scrolls to row
        // 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int viewIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(viewIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row for restoreListPosition, plus the playlist state and
     * current track index. NO_POSITION, when no row is fully visible, is stored as 0.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int viewIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (viewIndex == RecyclerView.NO_POSITION) {
                viewIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", viewIndex);
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.state.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings grant comes with installation, so it counts as granted.
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true);
    }

    /**
     * Without a telephony manager the device is assumed to have a phone; PHONE_TYPE_NONE marks
     * devices with no voice radio, on which ringtone entries are hidden or refused.
     */
    private boolean hasPhone() {
        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }
        return result;
    }

    /**
     * True only for MEDIA_MOUNTED; read-only or absent storage counts as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Expanding the refresh item's action view shows progress; before the menu exists the request
     * is recorded and onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a menu built afterwards does not start a stale animation.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Re-syncs the player controls with the service. When this playlist is playing, the seek bar
     * spans the duration, the title is refreshed only if none is showing or it shows no_track, -1
     * positions and durations display as 0:00, and the one-second poll is scheduled if audio is
     * running. Otherwise everything resets to the idle look and the list redraws to clear row
     * highlights.
     */
    private void updatePlaybackUi() {
        // Looked up on every call because onStop drops the cached reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && (isPlayingCurrentPlaylist())) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);
                    if ((titleView == null) || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTitleText(audioService.getTitle());
                    }
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    duration = audioService.getDuration();
                    if (duration != -1) {
                        setTotalTimeText(TimeFormatter.formatMillis(duration));
                    } else {
                        setTotalTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is attached on each call; user drags seek the service only while it
                // plays this list, but the time label follows the drag in all cases.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.formatMillis(progress));
                        }
                    }

                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTitleText(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist travels through the manager's static slot, which must be set before the SAVE
     * intent is processed, so it is assigned ahead of startService.
     */
    private void savePlaylist() {
        Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.action.SAVE", null,
                this, Audio431494_PlaylistManager.class);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.FILENAME", "Audio431494_playlist.json");
        Audio431494_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(intent);
    }

    /**
     * Requires both the blinker and the time view; the view is forced visible because the blink
     * may have stopped mid-phase with it hidden.
     */
    private void stopBlinking() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service position once a second; it reschedules itself only while audio is playing
     * and stops when onStop drops the seek bar.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.formatMillis(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time label between visible and invisible, producing the paused
     * blink.
     */
    private Blinker blinker = new Blinker(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Negative indices from the adapter are ignored; otherwise the row's track starts.
     */
    @Override
    public final void onTrackClick(int trackIndex) {
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventAction();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onTrackContextMenu(ContextMenu menu, int index) {
        if ((currentPlaylist != null) && (currentPlaylist.isValidIndex(index))) {
            AudioItem item = currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if ((ringtoneMenuEnabled) && (hasPhone())) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with playback in the background. For each
     * track, a downloaded flag without its file is cleared, a DOWNLOADED status without the flag
     * is confirmed or reset to NONE, queued tracks start downloading when connected, stale PLAYING
     * or STREAMING marks become STOPPED, and the current track gets its live status. The result
     * tells onPostExecute whether the list must redraw.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        Audio431494 activity;

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            if ((activity.currentPlaylist != null) && (activity.audioCacheService != null)) {
                boolean cacheEnabled = ConnectivityChecker.isCacheEnabled(),
                        connected = ConnectivityChecker.isConnected();
                int count;
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.currentPlaylist.isSame(activity.audioService.getPlaylist());
                    // When the service is on another list an empty placeholder stands in for the
                    // current item; both later uses of sameTrack also require samePlaylist.
                    AudioItem currentItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());
                    count = activity.currentPlaylist.size();
                    // isCancelled is checked on every item so the cancel from onStop ends the loop
                    // early.
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            boolean sameTrack = item.isSameItem(currentItem);
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                boolean exists;
                                if (cacheItem.downloaded) {
                                    // A file only counts as present while caching is enabled, so
                                    // with caching off every downloaded flag is cleared.
                                    exists = (cacheEnabled && (activity.audioCacheService != null)
                                            && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!exists) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        exists = (cacheEnabled && (activity.audioCacheService != null)
                                                && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                                && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (exists) {
                                            // file exists
                                            activity.audioCacheService.setDownloadedFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheStatus status = cacheItem.status;
                                // Only downloadable, non-live tracks are downloaded, and only
                                // while connected.
                                if ((connected) && (status == CacheItem.CacheStatus.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLive())) {
                                        activity.audioCacheService.startDownload(item.url, false);
                                    }
                                } else if ((status == CacheItem.CacheStatus.PLAYING) || (status == CacheItem.CacheStatus.STREAMING)) {
                                    if ((!samePlaylist) || (!sameTrack)) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The playing track's status is forced to mirror the service:
                            // STREAMING or PLAYING while audio runs, PAUSED when paused.
                            if ((samePlaylist) && (sameTrack)) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound service only the file checks run; no download starts and no
                    // playback status is touched.
                    count = activity.currentPlaylist.size();
                    for (int i = 0; ((i < count) && (!isCancelled())); i++) {
                        AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item != null) {
                            String url = item.url;
                            if (activity.audioCacheService.isCached(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.downloaded) {
                                    boolean exists = (cacheEnabled && (activity.audioCacheService != null)
                                            && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                            && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                    if (!exists) {
                                        activity.audioCacheService.setDownloadedFlag(url, false);
                                    } else {
                                        // Records that are consistent skip the changed flag so an
                                        // unchanged list is not redrawn.
                                        continue;
                                    }
                                } else {
                                    if (cacheItem.status == CacheItem.CacheStatus.DOWNLOADED) {
                                        boolean exists = (cacheEnabled && (activity.audioCacheService != null)
                                                && ((cacheItem.fileName != null) && (cacheItem.fileName.length() > 0))
                                                && (new File(activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()));
                                        if (exists) {
                                            activity.audioCacheService.setDownloadedFlag(url, true);
                                        } else {
                                            activity.audioCacheService.setStatus(url, CacheItem.CacheStatus.NONE);
                                        }
                                    } else {
                                        continue;
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            if ((!isCancelled()) && (changed)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }

    }

    /**
     * Applies service broadcasts to the controls, ignoring all of them unless the service is
     * playing this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("quran.tilawatequran.ShabanSayyad.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.STATE");
                intent.getIntExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 0);
                // valueOf throws if the extra is missing or names no PlaybackState constant.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Paused:
                        // Paused shows the play button and starts the blink of the current time.
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    case Playing:
                        // Playing does a full refresh, which also restarts the one-second position
                        // poll.
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Stopped:
                        // The seek bar may have been dropped by onStop, so it is looked up again
                        // before resetting.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked after a stop unless the no-track message is already
                        // showing.
                        if ((statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                            setTitleText("");
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getTitle());
                        }
                        // During preparation the pause button is shown so buffering can be
                        // interrupted, and progress starts from zero.
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                }
                // Each state change redraws the list so row indicators follow the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra counts as 0.
                    int position = intent.getIntExtra("quran.tilawatequran.ShabanSayyad.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.formatMillis(position));
                }
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.NOW_PLAYING_TEXT");
                // An empty now-playing text falls back to the no-track message; a non-empty one
                // arriving while the service is stopped blanks the title instead, unless no-track
                // is already showing.
                if ((text == null) || (text.length() == 0)) {
                    text = getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                    text = "";
                }
                setTitleText(text);
            } else if ("quran.tilawatequran.ShabanSayyad.broadcast.ERROR".equals(action)) {
                String errorText = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTitleText(errorText);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reacts to the playlist manager: adopts a loaded or expanded playlist, falls back to
     * expanding when loading fails, and stops the refresh animation after expansion or an
     * expansion error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Must be computed before currentPlaylist is replaced: true when the service has
                // no playlist or holds the one this screen showed until now.
                boolean isPlayingList = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(currentPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlayMode playMode = getPlayModeOrDefault();
                Playlist loadedPlaylist = Audio431494_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The saved modes are stamped onto the incoming playlist before it is handed
                    // to the service and the adapter, so a loaded file cannot override the user's
                    // choices.
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playMode = playMode;
                    setCurrentPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getPlayModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    // The adopted list is written back to the JSON file through the manager.
                    savePlaylist();
                    if (isPlayingList) {
                        // A service already playing this list switches to the new instance so both
                        // share one object.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                    updatePlaybackUi();
                    if ((audioService != null) && isPlayingCurrentPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved playlist, so it is rebuilt from resources; the expansion result
                // comes back as PLAYLIST_EXPANDED.
                startPlaylistExpand();
            } else if ("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isPlayingList = ((audioService != null)
                        && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSame(currentPlaylist))));
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                Playlist.PlayMode playMode = getPlayModeOrDefault();
                Playlist loadedPlaylist = Audio431494_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    currentPlaylist = loadedPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playMode = playMode;
                    setCurrentPlaylist(currentPlaylist);
                    refreshAdapter();
                    updateShuffleIcon(getPlayModeOrDefault());
                    updateRepeatIcon(getRepeatModeOrDefault());
                    if (isPlayingList) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startIndex = 0;
                    }
                }
                // Stops regardless of whether an expanded playlist was available.
                stopRefreshAnimation();
            } else if ("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // Enum.valueOf throws if the status text names no PlaylistStatus; only
                    // ERROR_EXPANDING has an effect here.
                    PlaylistStatus status = Enum.valueOf(PlaylistStatus.class, statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.ShabanSayyad.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("quran.tilawatequran.ShabanSayyad.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio431494_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Navigation to the parent is offered only when the "material" theme is supported.
        return themeChecker.isSupported(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onToolbarSwatchReady(int swatchRgb, int swatchTitleColor) {
        if (swatchRgb != -1) {
            swatchColor = swatchRgb;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(swatchColor);
            }
        }
        applyColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // The result code is not used; canWriteSettings is queried directly, and the storage
            // step resumes only when a request and track are both pending, otherwise the pending
            // pair is dropped.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent;
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the current playlist to the service and starts the selected
                    // track, index 0 when there is no playlist, with player type 0.
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startIndex = 0;
                    int trackIndex = (((currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0));
                    Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", trackIndex);
                    serviceIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 0);
                    startService(serviceIntent);
                    getEventAction();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between sequential and shuffle; repeat cycles OFF to ONE_TRACK
                // to ALL_TRACKS and back to OFF, each change announced by a toast.
                if (getPlayModeOrDefault() == Playlist.PlayMode.SEQUENTIAL) {
                    setPlayMode(Playlist.PlayMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setPlayMode(Playlist.PlayMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                switch (repeatMode) {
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
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean done = false;
        int index = item.getItemId();
        if (index != -1) {
            AudioItem audioItem;
            switch (item.getGroupId()) {
                case 6: // track info
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            // The info fetch itself starts in onPrepareDialog for dialog 3, which
                            // reads trackInfoItem.
                            trackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    done = true;
                    break;
                case 4: // share
                    if (shareMenuEnabled) {
                        Intent intent = null;
                        if (currentPlaylist != null) {
                            audioItem = currentPlaylist.getItem(index);
                            if (audioItem != null) {
                                String title = getTrackDescription(audioItem);
                                // Guards against an empty description by sharing the app name
                                // instead.
                                if (title.length() == 0) {
                                    title = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, title);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                        }
                    }
                    done = true;
                    break;
                case 1: // ringtone
                    if (ringtoneMenuEnabled) {
                        // Sound setting takes two grants: write settings first, through the system
                        // screen when missing, then storage permission inside
                        // setRingtoneWithPermission.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    done = true;
                    break;
                case 2: // notification sound
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    done = true;
                    break;
                case 3: // alarm sound
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    done = true;
                    break;
                case 14:
                case 15: // play
                    playTrack(index);
                    done = true;
                    getEventAction();
                    getActivityTitleForAnalytics();
                    break;
                case 16: // pause
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            // Pause acts only when the service plays this list and the track can
                            // be selected in it; otherwise the choice is consumed with no effect.
                            boolean isPlayingList = currentPlaylist.isSame(audioService.getPlaylist());
                            if (isPlayingList) {
                                if (currentPlaylist.selectTrack(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setResume(false);
                                    Intent intent = new Intent(audioService.getPauseAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    done = true;
                    break;
                case 17: // stop
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            boolean isPlayingList = currentPlaylist.isSame(audioService.getPlaylist());
                            if (isPlayingList) {
                                if (currentPlaylist.selectTrack(index)) {
                                    audioService.startIndex = 0;
                                    audioService.setResume(false);
                                    Intent intent = new Intent(audioService.getStopAction(),
                                            null,
                                            this,
                                            audioService.getClass());
                                    startService(intent);
                                }
                            }
                        }
                    }
                    done = true;
                    break;
                case 18: // restart
                    if (audioService != null) {
                        if (currentPlaylist != null) {
                            boolean updated = false;
                            boolean isPlayingList = currentPlaylist.isSame(audioService.getPlaylist());
                            // Restart rewinds the playing track and zeroes its cached progress;
                            // for a track that is not playing, only the cached progress is reset,
                            // and the list redraws when either happened.
                            if (isPlayingList && currentPlaylist.selectTrack(index)) {
                                audioService.startIndex = 0;
                                audioService.setResume(false);
                                audioService.seekTo(0);
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(currentPlaylist.urlAt(index), 0);
                                }
                                updated = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(currentPlaylist.urlAt(index), 0);
                                updated = true;
                            }
                            if (updated) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                    }
                    done = true;
                    break;
                case 11: // play audio file now
                    // Downloads the track and plays it once the download ends. The play intent
                    // carries the index, playlist id, manager prefix, title and a pending load
                    // intent so the service can rebuild the playlist itself; the load and play
                    // pending intents take separate request codes from the generator so the
                    // platform keeps them as distinct pending intents.
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(index);
                        if ((audioItem != null) && (audioItem.isDownloadable())) {
                            if (!audioItem.type.isLive()) {
                                int requestCode = RequestCodeGenerator.next();
                                Playlist playlist = currentPlaylist;
                                String title = audioItem.title;
                                Intent playIntent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.PLAY", null, this, AudioService.class);
                                playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TRACK_INDEX", index);
                                playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 0);
                                if (playlist != null) {
                                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYLIST_ID", playlist.id);
                                }
                                playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYLIST_MANAGER_PREFIX",
                                        Audio431494_PlaylistManager.getActionPrefix());
                                if ((title != null) && (!title.isEmpty())) {
                                    playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TITLE", title);
                                }
                                Intent loadIntent = Audio431494_PlaylistManager.createLoadIntent(this, "Audio431494_playlist.json");
                                playIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this,
                                        RequestCodeGenerator.next(),
                                        loadIntent,
                                        0));
                                PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                if (autoplayIntent != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.startDownloadWithOptions(audioItem.url, false, true, autoplayIntent);
                                    } else {
                                        // With the cache service not bound, the same download with
                                        // autoplay is requested through a start-service intent.
                                        Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD", null,
                                                getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", audioItem.url);
                                        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", true);
                                        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(intent);
                                    }
                                    getEventAction();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    done = true;
                    break;
                case 12: // download
                    // Plain download for non-live, downloadable tracks, through the bound cache
                    // service or a start-service intent.
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(index);
                        if ((audioItem != null) && (audioItem.isDownloadable())) {
                            if (!audioItem.type.isLive()) {
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(audioItem.url, false);
                                } else {
                                    Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", audioItem.url);
                                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
                                    startService(intent);
                                }
                            }
                        }
                    }
                    done = true;
                    break;
                case 13: // cancel download
                    // Cancelling needs the bound cache service; there is no intent fallback.
                    if ((currentPlaylist != null) && (audioCacheService != null)) {
                        audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.url);
                        }
                    }
                    done = true;
                    break;
                case 19: // delete cached file
                    // Deleting uses the bound cache service or a DELETE intent when unbound.
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteFile(audioItem.url);
                            } else {
                                Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.DELETE", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", audioItem.url);
                                startService(intent);
                            }
                        }
                    }
                    done = true;
                    break;
            }
        }
        return ((done) || (super.onContextItemSelected(item)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // set toolbar title
        setToolbarTitle(R.string.Audio431494_activity_title);

        // setup the music_controls layout
        ViewStub playerStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerStub != null) {
            playerStub.setLayoutResource(R.layout.music_controls);
            // NO_ID lets the inflated controls keep the id from their own layout.
            playerStub.setInflatedId(View.NO_ID);
            if (playerStub.inflate() == null) {
                playerStub.setVisibility(View.GONE);
            }
        }
        // setup music control buttons
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }
        indicatorButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorButton != null) {
            indicatorButton.setOnClickListener(this);
        }

        // Hook up code to our list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // default accent color
        if (accentColor == -1) {
            accentColor = AppInfo.getDefaultColor(this);
        }

        boolean bootstrappingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Restores the URL compared by isNewUrl.
            lastUrl = savedInstanceState.getString("LastBad7Html");
            // Track info counts as being restored when its dialog was open or a fetch was pending.
            bootstrappingTrackInfo = showingTrackInfo;
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                bootstrappingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // get the intent data
        Intent intent = getIntent();
        if (intent != null) {
            // check for auto-play flag
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Autoplay of the first track is off here, so only an explicit AutoPlayTrack extra starts
        // playback.
        autoPlayFirst = false;

        if (!Audio431494_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.canExpand(this, R.array.Audio431494_track_types, R.array.Audio431494_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is 0 when track info is being restored, otherwise 24 hours
                // (86,400,000 ms).
                startPlaylistLoad((showingTrackInfo || bootstrappingTrackInfo) // don't reload stream data if getting track info!
                        ? 0
                        : (24 * 3600 * 1000));  // 24 hr max age
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Audio431494/playlist_0";
                Playlist.PlaylistExpander resourceExpander = expander
                        .withResources(this, R.array.Audio431494_track_files,
                                R.array.Audio431494_track_titles,
                                R.array.Audio431494_track_descriptions,
                                R.array.Audio431494_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.playMode = getPlayModeOrDefault();
                resourceExpander.repeatMode = getRepeatModeOrDefault();
                resourceExpander.ownerClass = getClass().getName();
                // The directly built playlist is shown at once, with no manager round trip.
                currentPlaylist = resourceExpander.build();
                refreshAdapter();
            }
        } else {
            // if this is the first time through then check if we can expand the playlist
            if (savedInstanceState == null) {
                // On recreation these flags were already restored from the saved state, so they
                // are recomputed only on a first launch.
                needRefreshAction = playlistExpandable = Playlist.canExpand(this, R.array.Audio431494_track_types,
                        R.array.Audio431494_track_files);
            }
            if (Audio431494_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // use 'music' audio stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Theme colours are applied now; a later toolbar swatch can override them.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result = null;
        switch (id) {
            case 3: // getting track info
                ProgressDialog progressDialog = new ProgressDialog(this);
                result = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling the progress dialog stops the fetch and discards the dialog
                        // so a later request starts clean.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: // track info
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Both OK and cancel lower the flag so rotation does not reopen
                                // the dialog.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            default:
                result = super.onCreateDialog(id);
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                item.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // Stops any info fetch and drops the service reference so late callbacks find nothing to
        // act on.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                saveListPosition();
                startPlaylistExpand();
                getEventAction();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setPlayMode(Playlist.PlayMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setPlayMode(Playlist.PlayMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.share:
                String comment = "";
                // The service's title is used unless it is empty or the no-track message, and live
                // items add their URL.
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getTitle();
                    if ((title != null) && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        comment = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if ((audioItem != null) && (audioItem.type.isLive())) {
                        if (comment.length() > 0) {
                            comment += " ";
                        }
                        comment += audioItem.url;
                    }
                } else if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
                    comment = getTrackDescription(currentPlaylist.getCurrentItem());
                }
                // Falls back to the app name when no track text was found.
                if (comment.length() == 0) {
                    comment = getString(R.string.listening_to, AppInfo.getName(this, accentColor));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, comment);
                startActivity(intent);
                result = true;
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                result = true;
                break;
        }
        return (result || super.onOptionsItemSelected(item));
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here lets refreshAdapter scroll back to the same row later.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        TextView dialogText;
        switch (id) {
            default:
                break;
            case 2: // track info
                if ((showingTrackInfo) && (trackInfoView != null)) {
                    dialogText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (dialogText != null) {
                        dialogText.setText(((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                                ? trackInfoTitle
                                : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading),
                            body = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    body = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    body = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    body = trackInfoView.findViewById(R.id.shoutcast_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (!trackInfoShoutcast.isEmpty())) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setVisibility(View.VISIBLE);
                        }
                        if (dialogText != null) {
                            dialogText.setText(trackInfoShoutcast);
                            dialogText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                        if (dialogText != null) {
                            dialogText.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    body = trackInfoView.findViewById(R.id.description_line);
                    dialogText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (!trackInfoDescription.isEmpty())) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (body != null) {
                            body.setVisibility(View.VISIBLE);
                        }
                        if (dialogText != null) {
                            dialogText.setText(trackInfoDescription);
                            dialogText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out; the
                                // saved offset would not apply to an empty layout.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (body != null) {
                            body.setVisibility(View.GONE);
                        }
                        if (dialogText != null) {
                            dialogText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case 3: // getting track info
                // With nothing to fetch, for example after a cancel, the dialog is removed through
                // a posted call that runs after the current show finishes.
                if (trackInfoItem == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    break;
                }
                if (trackInfoItem.type.isLive()) {
                    // only run if it's a new stream URL
                    if (isNewUrl(trackInfoItem.url)) {
                        final AudioItem savedItem = trackInfoItem;
                        StreamInfoTask streamTask = new StreamInfoTask(new InfoTask.InfoCallback() {
                            @Override
                            public void onInfoReady(Object result) {
                                showTrackInfo(savedItem, (StreamMetadata) result);
                            }
                        });
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{savedItem.url});
                    } else {
                        showTrackInfo(trackInfoItem, StreamMetadata.empty());
                    }
                } else {
                    // For files the task result is not used; the dialog opens with empty metadata
                    // and the item's own description.
                    final AudioItem savedItem = trackInfoItem;
                    InfoTask.InfoCallback callback = new InfoTask.InfoCallback() {
                        @Override
                        public void onInfoReady(Object result) {
                            showTrackInfo(savedItem, StreamMetadata.empty());
                        }
                    };
                    if (savedItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(callback);
                        trackInfoTask = assetTask;
                        try {
                            // The asset path joins the playlist folder and the URL: folder "audio"
                            // with "a.mp3" gives "audio/a.mp3", and an empty folder leaves
                            // "a.mp3".
                            String url = savedItem.url;
                            String path = currentPlaylist.folder;
                            if ((path != null) && (!"".equals(path))) {
                                path += "/" + url;
                            } else {
                                path = url;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException e) {
                            // An unreadable asset abandons the fetch and closes the progress
                            // dialog.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask urlTask = new UrlInfoTask(callback);
                        trackInfoTask = urlTask;
                        urlTask.execute(new String[]{savedItem.url});
                    }
                }
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenu != null) {
            SubMenu subMenu = shuffleMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                if (getPlayModeOrDefault() == Playlist.PlayMode.SEQUENTIAL) {
                    item = subMenu.findItem(R.id.shuffle_mode_off);
                } else {
                    item = subMenu.findItem(R.id.shuffle_mode_on);
                }
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (repeatMenu != null) {
            SubMenu subMenu = repeatMenu.getSubMenu();
            if (subMenu != null) {
                MenuItem item;
                Playlist.RepeatMode repeatMode = getRepeatModeOrDefault();
                // Starts at the off entry, so OFF and any other mode check that one.
                int menuId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        menuId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuId = R.id.repeat_mode_all;
                        break;
                }
                item = subMenu.findItem(menuId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.reset();

            PlaylistStatus status = Audio431494_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 3600 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastUrl);
        // in case we're looking at track info
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getDefaultPlayMode(this);
        if ((!serviceBound) && (!bindingInProgress)) {
            bindingInProgress = true;
            Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.audio.action.START", null, this, AudioService.class);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.ShabanSayyad.broadcast.STATE_CHANGED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.POSITION_CHANGED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.TRACK_CHANGED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.ShabanSayyad.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();

        if ((playlistExpandable) && (!Audio431494_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // The blinker would hold this screen; it starts again when the service reconnects paused.
        stopBlinking();
        // Unbinds even while a connection is still pending, because bindService was already called
        // for it.
        if (serviceBound || bindingInProgress) {
            unbindService(audioConnection);
            serviceBound = false;
            bindingInProgress = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

}
