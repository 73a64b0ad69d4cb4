package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED records the download of KEY in the cache file AUDIO_CACHE_FILENAME, which is not
 * AudioCacheService's current one: in the map registered under that name, else in the one saved
 * in that file, and saves the map there. Reports SAVED or ERROR, echoing the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.KEY");
        String outcome = "ERROR";
        try {
            AudioCacheMap map = AudioCacheService.findMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                }
            }
            map.setDownloaded(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            if (AudioCacheSaver.save(this, filename, map)) {
                outcome = "SAVED";
            }
        } catch (IOException | JSONException | IllegalArgumentException e) {
            // reported as ERROR
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(intent));
        stopForeground(true);
    }
}
