package quran.tilawatequran.ShabanSayyad;

/**
 * SKELETON: to be implemented.
 */
public class UrlInfoTask extends InfoTask<String> {
    public UrlInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        return null;
    }
}
