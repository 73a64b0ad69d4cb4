package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to that file in the app's private files, as a
 * JSON object of records keyed by source URI, and reports SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {
    static final String EXTRA_FILENAME = "quran.tilawatequran.ShabanSayyad.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService enters the foreground at once. Each class
     * takes its own notification id, so leaving the foreground removes no other notification.
     */
    static void enterForeground(Service service) {
        service.startForeground(service.getClass().getName().hashCode(),
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.audio_manager_notification_channel))
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        enterForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(filename);
        String outcome = ((map != null) && save(this, filename, map)) ? "SAVED" : "ERROR";
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(EXTRA_FILENAME, filename));
        stopForeground(true);
    }

    static boolean save(Context context, String filename, AudioCacheMap map) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, CacheItem> entry : map.snapshot().entrySet()) {
                CacheItem item = entry.getValue();
                json.put(entry.getKey(), new JSONObject().put("status", item.status.name()).put("progress", item.progress)
                        .put("downloaded", item.downloaded).put("fileName", item.fileName).put("tempPath", item.tempPath));
            }
            OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
            try {
                out.write(json.toString().getBytes("UTF-8"));
            } finally {
                out.close();
            }
            return true;
        } catch (IOException | JSONException e) {
            return false;
        }
    }
}
