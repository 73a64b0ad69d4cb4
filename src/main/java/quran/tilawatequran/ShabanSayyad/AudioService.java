/*
 * Keeps one MediaPlayer, reset and reused for every track, and a Handler on the main thread for
 * the position ticker and playlist hand-over. A PLAY either continues the prepared track, loads a
 * new one, or waits. It waits when the PLAY names another playlist and gives a PendingIntent to
 * load it: the index and seek are stored until handOver receives that list. load picks the source
 * (asset, cached file or URL) and prepares asynchronously; onPrepared applies the pending seek and
 * starts. Every state change goes through setState, which mirrors it into the playlist and
 * broadcasts it.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the shared playlist with a MediaPlayer: bundled assets, downloaded files and remote files
 * or streams. Screens bind to it with the START action and command it with PLAY, PAUSE, STOP,
 * PREV and NEXT; it reports its state, position, title, track and errors by local broadcast.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {
    /**
     * Broadcast by name in STATE_CHANGED and mirrored into playlist.state.
     */
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    private static final String PREFIX = "quran.tilawatequran.ShabanSayyad.";
    private static final String EXTRA = PREFIX + "extra.";
    private static final String ACTION = PREFIX + "audio.action.";
    /**
     * The one running instance, for the playlist managers' static hand-over.
     */
    private static AudioService instance;

    /**
     * The track a PLAY without a valid TRACK_INDEX starts at.
     */
    public int startIndex;
    /**
     * The screen that owns playback: 0 the audio list, 2 the podcast screens.
     */
    public int playerType;
    /**
     * -1 until the first load, which sets it together with the playlist's selected track.
     */
    public int currentTrackIndex = -1;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private MediaPlayer player;
    private final Handler handler = new Handler();
    /**
     * prepared is true only from onPrepared until the next reset; getDuration, getPosition and
     * seekTo touch the player only then.
     */
    private boolean prepared, streaming, autoPlay = true, resume = true;
    private String title, requestedTitle;
    /**
     * Milliseconds to seek to once prepared; onPrepared ignores 0 or less.
     */
    private int pendingSeek = -1;
    /**
     * Set while a playlist of this id is being reloaded for a PLAY that named it.
     */
    private String awaitedPlaylistId;
    /**
     * The index and seek of the PLAY that started the reload, replayed by handOver.
     */
    private int awaitedIndex, awaitedSeek;

    private final Runnable positionTicker = new Runnable() {
        @Override
        public void run() {
            // The ticker ends by not reposting once playback leaves Playing; setState posts it
            // again on each return to Playing.
            if (state == PlaybackState.Playing) {
                sendPosition(getPosition());
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Loaded and expanded lists are treated alike, since either may be the list a PLAY is waiting
     * for.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        handOver(playlist);
    }

    static void onPlaylistExpanded(Playlist playlist) {
        handOver(playlist);
    }

    /**
     * Called on the managers' threads: a reloaded list the service waits for is played on the
     * main thread.
     */
    private static void handOver(final Playlist loaded) {
        // onDestroy's removeCallbacksAndMessages drops the posted runnable, so it does not run on
        // a destroyed service.
        final AudioService service = instance;
        if ((service != null) && (loaded != null) && (loaded.id != null)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A list with another id, or one arriving while nothing is awaited, is
                    // ignored.
                    if (loaded.id.equals(service.awaitedPlaylistId)) {
                        service.awaitedPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.awaitedIndex, service.awaitedSeek);
                    }
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The latest created instance wins; onDestroy clears the static only if it still points
        // here.
        instance = this;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent matches no action and does nothing.
        String action = (intent != null) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            requestedTitle = intent.getStringExtra(EXTRA + "TITLE");
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            int seek = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // The list is reloaded only when PLAY names a different list and also supplies a way
            // to load it. Without the PendingIntent, the current list is played even when the ids
            // differ.
            if ((playlistId != null) && (loadIntent != null)
                    && ((playlist == null) || !playlistId.equals(playlist.id))) {
                awaitedPlaylistId = playlistId;
                awaitedIndex = index;
                awaitedSeek = seek;
                try {
                    loadIntent.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled sender drops the request without playing anything.
                    awaitedPlaylistId = null;
                }
            } else {
                play(index, seek);
            }
        } else if (getPauseAction().equals(action)) {
            if (state == PlaybackState.Playing) {
                // PAUSE in any other state is ignored; Playing is only ever set once a player
                // exists, so player is not null here.
                player.pause();
                setState(PlaybackState.Paused);
                sendPosition(getPosition());
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getPrevAction().equals(action)) {
            if ((playlist != null) && playlist.previous()) {
                load(playlist.getCurrentIndex(), -1);
            }
        } else if (getNextAction().equals(action)) {
            if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                load(playlist.getCurrentIndex(), -1);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A paused or prepared track asked for again continues, unless setResume(false) asked for a
     * fresh start; any other track is loaded.
     */
    private void play(int index, int seek) {
        if (playlist == null) {
            return;
        }
        if (!playlist.isValidIndex(index)) {
            index = startIndex;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        // Example: the same track paused at 40 s, PLAY with seek -1, continues at 40 s. After
        // setResume(false) that PLAY reloads from the start, but a PLAY with seek 10000 still
        // continues, seeking to 10 s.
        if (prepared && (index == currentTrackIndex) && item.isSameItem(currentItem) && (resume || (seek >= 0))) {
            // A fresh-start request lasts for one PLAY only; both branches set resume back to
            // true.
            resume = true;
            if (seek >= 0) {
                seekTo(seek);
            }
            if (state != PlaybackState.Playing) {
                player.start();
                setState(PlaybackState.Playing);
            }
            return;
        }
        resume = true;
        load(index, seek);
    }

    private void load(int index, int seek) {
        AudioItem item = playlist.getItem(index);
        if (player == null) {
            player = new MediaPlayer();
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }
        player.reset();
        handler.removeCallbacks(positionTicker);
        prepared = false;
        playlist.selectTrack(index);
        currentTrackIndex = index;
        currentItem = item;
        // A title passed with PLAY is used for this load only and then cleared, so the next track
        // shows its own title.
        title = ((requestedTitle != null) && (requestedTitle.length() > 0)) ? requestedTitle : item.title;
        requestedTitle = null;
        // Kept for onPrepared, because the player cannot seek before it is prepared.
        pendingSeek = seek;
        send(broadcast("TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        send(broadcast("NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", title));
        setState(PlaybackState.Preparing);
        try {
            if (item.isAsset()) {
                streaming = false;
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.url);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // setDataSource leaves closing the descriptor to the caller, which may close it
                // once the call returns.
                fd.close();
            } else {
                AudioCacheMap cache = AudioCacheService.findMap("audio_cache.dat");
                // A downloaded copy in the current cache file is preferred over the network;
                // streaming is set only for remote items played from their URL.
                boolean downloaded = (cache != null) && cache.isFileReady(item.url);
                streaming = item.isRemote() && !downloaded;
                player.setDataSource(downloaded ? cache.getFilePath(item.url) : item.url);
            }
            player.prepareAsync();
        } catch (Exception e) {
            // Any failure to open or set the source, such as a missing asset, ends in fail.
            fail();
        }
    }

    private void stop() {
        if (player != null) {
            player.reset();
        }
        prepared = false;
        handler.removeCallbacks(positionTicker);
        setState(PlaybackState.Stopped);
    }

    /**
     * Stops, then reports the error, so a screen's title line keeps the error text.
     */
    private void fail() {
        // fail runs only after load has set currentItem, so the message can use its title.
        stop();
        send(broadcast("ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_message, currentItem.title)));
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A seek of 0 or -1 starts from the beginning without calling seekTo.
        if (pendingSeek > 0) {
            mp.seekTo(pendingSeek);
        }
        mp.start();
        setState(PlaybackState.Playing);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // With autoPlay off, the service stops after every track whatever the repeat mode.
        if (autoPlay && (playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
            load(playlist.getCurrentIndex(), -1);
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            playlist.state = newState;
        }
        send(broadcast("STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType).putExtra(EXTRA + "CURRENT_ITEM", currentItem));
        if (newState == PlaybackState.Playing) {
            // Removing first keeps a single ticker pending even when Playing is set twice in a
            // row.
            handler.removeCallbacks(positionTicker);
            handler.postDelayed(positionTicker, 1000);
        }
    }

    private void sendPosition(int position) {
        send(broadcast("POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position)
                .putExtra(EXTRA + "FILE", (currentItem != null) ? currentItem.url : null));
    }

    private static Intent broadcast(String name) {
        return new Intent(PREFIX + "broadcast." + name).addCategory(Intent.CATEGORY_DEFAULT);
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * False makes the next PLAY start its track from the top.
     */
    public void setResume(boolean resume) {
        this.resume = resume;
    }

    public int getPlayerType() {
        return playerType;
    }

    /**
     * Whether a track that ends is followed by the next one.
     */
    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public PlaybackState getState() {
        return state;
    }

    public String getPlayAction() {
        return ACTION + "PLAY";
    }

    public String getPauseAction() {
        return ACTION + "PAUSE";
    }

    public String getStopAction() {
        return ACTION + "STOP";
    }

    public String getPrevAction() {
        return ACTION + "PREV";
    }

    public String getNextAction() {
        return ACTION + "NEXT";
    }

    /**
     * AudioItem.empty() before any track, so callers may read its url.
     */
    public AudioItem getCurrentItem() {
        return (currentItem != null) ? currentItem : AudioItem.empty();
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /**
     * Playing from the network rather than from a file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasTrack() {
        return currentItem != null;
    }

    public int getDuration() {
        // -1 before preparation, so callers can tell an unknown length from a zero one.
        return prepared ? player.getDuration() : -1;
    }

    public int getPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /**
     * Reports the new position at once; the player may take a moment to reach it.
     */
    public void seekTo(int millis) {
        if (prepared) {
            player.seekTo(millis);
            sendPosition(millis);
        }
    }

    public String getTitle() {
        // The no_track string is returned before the first load; after that the last loaded title
        // is returned, even when stopped.
        return (currentItem != null) ? title : getString(R.string.no_track);
    }

    public Playlist.RepeatMode getRepeatMode() {
        // Without a playlist, OFF and SEQUENTIAL are reported and setRepeatMode does nothing.
        return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.PlayMode getPlayMode() {
        return (playlist != null) ? playlist.playMode : Playlist.PlayMode.SEQUENTIAL;
    }
}
