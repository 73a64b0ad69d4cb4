package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track (bundled, a file on the device or a remote file) into the shared Ringtones,
 * Notifications or Alarms folder and makes the copy the default sound of its type. Answers with
 * the local broadcast RINGTONE_SET, or ERROR when it can't.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "quran.tilawatequran.ShabanSayyad.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "ERROR";
        try {
            File directory = Environment.getExternalStoragePublicDirectory(
                    (type == RingtoneManager.TYPE_ALARM) ? Environment.DIRECTORY_ALARMS
                            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
                            : Environment.DIRECTORY_RINGTONES);
            directory.mkdirs();
            File file = new File(directory, Uri.parse(item.url).getLastPathSegment());
            InputStream in = open(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"));
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buffer = new byte[8192];
                    for (int count; (count = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
            result = "RINGTONE_SET";
        } catch (IOException | RuntimeException e) {
            // the broadcast tells of the failure
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(PREFIX + result));
    }

    /**
     * Bundled tracks are assets under the playlist's folder ("folder/file"), local ones are paths
     * or file: URLs, and the rest is fetched.
     */
    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            return getAssets().open(((folder == null) || folder.isEmpty()) ? item.url : folder + "/" + item.url);
        }
        if (item.isLocal()) {
            return new FileInputStream(Uri.parse(item.url).getPath());
        }
        return new URL(item.url).openStream();
    }
}
