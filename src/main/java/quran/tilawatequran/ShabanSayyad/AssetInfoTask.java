package quran.tilawatequran.ShabanSayyad;

/**
 * SKELETON: to be implemented.
 */
public class AssetInfoTask extends InfoTask<android.content.res.AssetFileDescriptor> {
    public AssetInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(android.content.res.AssetFileDescriptor... params) {
        return null;
    }
}
