package quran.tilawatequran.ShabanSayyad;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

/**
 * Reads the status page (7.html) of the SHOUTcast server a stream URL points at into a
 * StreamMetadata; StreamMetadata.empty() when the page can't be had.
 */
public class StreamInfoTask extends InfoTask<String> {
    public StreamInfoTask(InfoCallback callback) {
        super(callback);
    }

    @Override
    protected Object doInBackground(String... params) {
        try {
            URL stream = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            // SHOUTcast servers send this page only to browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                Scanner page = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
                return StreamMetadata.parse(page.hasNext() ? page.next() : "");
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return StreamMetadata.empty();
        }
    }
}
