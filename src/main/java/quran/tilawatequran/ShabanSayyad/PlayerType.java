package quran.tilawatequran.ShabanSayyad;

/**
 * How a remote episode is played: streamed from its URL, or downloaded into the cache first and
 * then played from the file. Stored by name as the DEFAULT_PLAY_MODE preference.
 */
public enum PlayerType {
    STREAM,
    DOWNLOAD
}
