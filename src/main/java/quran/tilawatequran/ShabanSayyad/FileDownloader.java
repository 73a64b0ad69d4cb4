package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into a temporary file beside TO_PATH, then moves it to TO_PATH,
 * one request at a time. Each step goes out as a local broadcast that carries the request's
 * extras, so FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY and AUTOPLAY_INTENT come back to
 * the sender.
 */
public class FileDownloader extends IntentService {
    private static final String EXTRA = "quran.tilawatequran.ShabanSayyad.extra.";
    private static final String BROADCAST = "quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.";
    private static final String ACTION_CANCEL = "quran.tilawatequran.ShabanSayyad.FileDownloader.action.CANCEL";
    private static final long PROGRESS_INTERVAL_MILLIS = 250;
    /**
     * Source URI to the TIMESTAMP of its latest CANCEL. A download of that URI requested no later
     * than that stops, whether it is running or still queued.
     */
    private final Map<String, Long> cancels = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread, while downloads run one at a time on the worker thread, so a
     * CANCEL is taken here: queued behind the download it would come only once that had ended.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()) && (intent.getStringExtra(EXTRA + "FROM_URI") != null)) {
            cancels.put(intent.getStringExtra(EXTRA + "FROM_URI"), intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if ((intent == null) || (intent.getAction() != null)) {
            return;
        }
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");
        String toPath = intent.getStringExtra(EXTRA + "TO_PATH");
        long requested = intent.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File target = new File(toPath);
        File temp = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // Without OVERWRITE an earlier download of the file stands.
            if (target.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
                send("DOWNLOADED", intent);
                return;
            }
            send("DOWNLOADING", intent);
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            if (intent.getStringExtra(EXTRA + "ACCEPT_HEADER") != null) {
                connection.setRequestProperty("Accept", intent.getStringExtra(EXTRA + "ACCEPT_HEADER"));
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType();
            ArrayList<String> refused = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if ((type != null) && (refused != null) && refused.contains(type.split(";")[0].trim().toLowerCase(Locale.US))) {
                throw new IOException("Unacceptable content type " + type);
            }
            long total = Math.max(0, connection.getContentLength());
            long done = 0;
            long reported = 0;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                // The first pass writes nothing and reports 0 bytes, so the total shows at once.
                for (int count = 0; (count >= 0) && !isCancelled(fromUri, requested); count = in.read(buffer)) {
                    out.write(buffer, 0, count);
                    done += count;
                    if (System.currentTimeMillis() - reported >= PROGRESS_INTERVAL_MILLIS) {
                        reported = System.currentTimeMillis();
                        sendProgress(intent, done, total);
                    }
                }
            } finally {
                out.close();
            }
            if (isCancelled(fromUri, requested)) {
                temp.delete();
                send("CANCELLED", intent);
                return;
            }
            sendProgress(intent, done, total);
            if (!temp.renameTo(target)) {
                throw new IOException("Unable to move the download to " + toPath);
            }
            send("DOWNLOADED", intent);
        } catch (IOException e) {
            temp.delete();
            Intent error = new Intent().putExtra(EXTRA + "ERROR_MESSAGE", (e.getMessage() != null) ? e.getMessage() : e.toString());
            send("ERROR", error.putExtras(intent));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(String fromUri, long requested) {
        Long cancelled = cancels.get(fromUri);
        return (cancelled != null) && (requested <= cancelled);
    }

    private void sendProgress(Intent request, long done, long total) {
        send("PROGRESS", new Intent(request).putExtra(EXTRA + "PROGRESS_BYTES", done).putExtra(EXTRA + "TOTAL_BYTES", total));
    }

    private void send(String what, Intent extras) {
        Intent broadcast = new Intent(BROADCAST + what).addCategory(Intent.CATEGORY_DEFAULT).putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
