package quran.tilawatequran.ShabanSayyad;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a track bundled in the app's assets, and closes its descriptor; null when it
 * can't be read.
 */
public class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(AssetFileDescriptor... params) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(params[0].getFileDescriptor(), params[0].getStartOffset(), params[0].getLength());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            release(retriever);
            try {
                params[0].close();
            } catch (IOException e) {
                // already closed
            }
        }
    }
}
