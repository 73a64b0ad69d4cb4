package quran.tilawatequran.ShabanSayyad;

/**
 * SKELETON: to be implemented.
 */
public class StreamInfoTask extends InfoTask<String> {
    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
