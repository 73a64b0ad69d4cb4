package quran.tilawatequran.ShabanSayyad;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a track given by its URL or path; null when it can't be read.
 */
public class UrlInfoTask extends InfoTask<String> {
    public UrlInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
        }
    }
}
