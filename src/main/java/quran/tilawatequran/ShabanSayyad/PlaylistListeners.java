package quran.tilawatequran.ShabanSayyad;

/**
 * Listener roles of the list screens.
 */
public class PlaylistListeners {
    public interface OnPlaylistEventListener {
    }

    public interface OnPlaylistStateListener {
    }
}
