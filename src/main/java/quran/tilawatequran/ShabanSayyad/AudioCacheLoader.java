/*
 * Handles each request on the service's worker thread. It reads the named file from app-private
 * storage, parses it into an AudioCacheMap and registers that map with AudioCacheService. It then
 * broadcasts the outcome locally, copying back the filename and the merge flag.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

/**
 * Reads the cache file FILENAME that AudioCacheSaver wrote, registers its map with
 * AudioCacheService under that name and reports LOADED, or FILE_NOT_FOUND or ERROR, echoing
 * MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String EXTRA_MERGE_AND_DELETE = "quran.tilawatequran.ShabanSayyad.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        String outcome;
        try {
            AudioCacheService.registerMap(filename, load(this, filename));
            outcome = "LOADED";
        } catch (FileNotFoundException e) {
            outcome = "FILE_NOT_FOUND";
        } catch (IOException | JSONException | IllegalArgumentException e) {
            outcome = "ERROR";
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast." + outcome)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtra(AudioCacheSaver.EXTRA_FILENAME, filename)
                .putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)));
    }

    static AudioCacheMap load(Context context, String filename) throws IOException, JSONException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 only at end of stream; everything read before that is appended in
            // order.
            for (int count; (count = in.read(buffer)) >= 0; ) {
                bytes.write(buffer, 0, count);
            }
        } finally {
            in.close();
        }
        JSONObject json = new JSONObject(bytes.toString("UTF-8"));
        // The map is built with the service's default capacity, so a file holding more records
        // than that keeps only the last ones put. The earlier records are evicted, and those with
        // a download have their files deleted.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            JSONObject record = json.getJSONObject(key);
            CacheItem item = new CacheItem();
            item.status = CacheItem.CacheStatus.valueOf(record.getString("status"));
            item.progress = record.getInt("progress");
            item.downloaded = record.getBoolean("downloaded");
            // A missing field reads back as null; the saver's put of a null value leaves the key
            // out of the JSON.
            item.fileName = record.optString("fileName", null);
            item.tempPath = record.optString("tempPath", null);
            map.put(key, item);
        }
        return map;
    }
}
