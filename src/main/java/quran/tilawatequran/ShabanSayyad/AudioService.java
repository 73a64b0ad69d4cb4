package quran.tilawatequran.ShabanSayyad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * SKELETON: plays the shared playlist. To be implemented.
 */
public class AudioService extends Service {
    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    public int startIndex;
    public int playerType;
    public int currentTrackIndex = -1;
    private Playlist playlist;

    static void onPlaylistLoaded(Playlist playlist) {
    }

    static void onPlaylistExpanded(Playlist playlist) {
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setResume(boolean resume) {
    }

    public int getPlayerType() {
        return playerType;
    }

    public void setAutoPlay(boolean autoPlay) {
    }

    public PlaybackState getState() {
        return PlaybackState.Stopped;
    }

    public String getPlayAction() {
        return "quran.tilawatequran.ShabanSayyad.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "quran.tilawatequran.ShabanSayyad.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "quran.tilawatequran.ShabanSayyad.audio.action.STOP";
    }

    public String getPrevAction() {
        return "quran.tilawatequran.ShabanSayyad.audio.action.PREV";
    }

    public String getNextAction() {
        return "quran.tilawatequran.ShabanSayyad.audio.action.NEXT";
    }

    public AudioItem getCurrentItem() {
        return null;
    }

    public boolean isPlaying() {
        return false;
    }

    public boolean isPaused() {
        return false;
    }

    public boolean isStopped() {
        return true;
    }

    public boolean isPrepared() {
        return false;
    }

    public boolean isStreaming() {
        return false;
    }

    public boolean hasTrack() {
        return false;
    }

    public int getDuration() {
        return -1;
    }

    public int getPosition() {
        return -1;
    }

    public void seekTo(int millis) {
    }

    public String getTitle() {
        return "";
    }

    public Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    }

    public Playlist.PlayMode getPlayMode() {
        return Playlist.PlayMode.SEQUENTIAL;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }
}
