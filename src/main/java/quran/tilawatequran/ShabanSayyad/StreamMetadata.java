package quran.tilawatequran.ShabanSayyad;

/**
 * What a radio station's status page tells of its stream: whether it is on air, its listener
 * counts, bitrate and the song now playing.
 */
public class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    private String songTitle = "";

    /**
     * Always the same instance, so callers may compare with it by reference.
     */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String songTitle() {
        return songTitle;
    }
}
