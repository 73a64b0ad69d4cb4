package quran.tilawatequran.ShabanSayyad;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Looks up what is known of a track off the UI thread and hands it to its callback.
 */
public abstract class InfoTask<P> extends AsyncTask<P, Void, Object> {
    public interface InfoCallback {
        void onInfoReady(Object info);
    }

    protected final InfoCallback callback;

    protected InfoTask(InfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(Object info) {
        callback.onInfoReady(info);
    }

    /**
     * The title, artist, album and year tags of the track the retriever has been pointed at.
     */
    protected static AudioItem readTags(MediaMetadataRetriever retriever) {
        AudioItem item = new AudioItem();
        item.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        item.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        item.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        item.date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return item;
    }

    protected static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // nothing is left to free
        }
    }
}
