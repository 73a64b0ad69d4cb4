package quran.tilawatequran.ShabanSayyad;

import android.os.AsyncTask;

/**
 * SKELETON: looks up what is known of a track off the UI thread and hands it to its callback.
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
}
