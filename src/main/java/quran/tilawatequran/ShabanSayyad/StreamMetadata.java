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

    /**
     * Reads a SHOUTcast v1 status page (7.html), whose body is
     * "currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle";
     * the song title may itself hold commas. Any other page gives empty().
     */
    public static StreamMetadata parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return EMPTY;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.streamStatus = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return EMPTY;
        }
        metadata.songTitle = fields[6].trim();
        return metadata;
    }

    public String songTitle() {
        return songTitle;
    }
}
