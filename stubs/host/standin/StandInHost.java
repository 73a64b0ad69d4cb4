/*
 * STAND-IN, not a real server: it takes the place of the podcast's host and of the internet radio
 * station, which can't be had here (README). A plain HTTP server on this machine, on the address
 * that res/values/strings.xml names. It serves the files under stubs/host/files (the feed, its
 * episodes' placeholder audio, the radio's .pls), sends the radio stream by looping a placeholder
 * tone while a client listens, and writes the station's SHOUTCAST v1 status page (/7.html) from
 * its own listeners. Anything else is 404. On the test class path only.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInHost {
    public static final int PORT = 8089;
    /**
     * Relative to the project root, the tests' working directory.
     */
    private static final File FILES = new File("stubs/host/files");
    /**
     * What the radio sends, over and over: a WAV file, whose 44-byte header goes out once.
     */
    private static final File ON_AIR = new File(FILES, "radio/station-tone.wav");
    private static final int WAV_HEADER = 44;
    private static final int MAX_LISTENERS = 32;

    private final HttpServer server;
    private final ExecutorService threads = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "stand-in host");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * The address of each client listening to the stream now.
     */
    private final Map<HttpExchange, String> listeners = new ConcurrentHashMap<>();
    private final AtomicInteger peakListeners = new AtomicInteger();

    private StandInHost() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(threads);
    }

    public static StandInHost start() throws IOException {
        StandInHost host = new StandInHost();
        host.server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
        threads.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        File file = new File(FILES, path);
        try {
            if (path.equals("/radio/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, 200, "text/html", status());
            } else if (!path.contains("..") && file.isFile()) {
                send(exchange, 200, contentType(path), Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static String contentType(String path) {
        if (path.endsWith(".xml")) {
            return "application/rss+xml";
        }
        return path.endsWith(".pls") ? "audio/x-scpls" : "audio/x-wav";
    }

    private static int byteRate(byte[] wav) {
        return ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN).getInt(28);
    }

    /**
     * Sends the on-air file's sound in a loop, at its own byte rate, until the client leaves or the
     * host stops. The header's sizes say "unknown length", as a live stream's do.
     */
    private void stream(HttpExchange exchange) throws IOException {
        if (listeners.size() >= MAX_LISTENERS) {
            send(exchange, 503, "text/plain", "Server full".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] wav = Files.readAllBytes(ON_AIR.toPath());
        byte[] header = Arrays.copyOf(wav, WAV_HEADER);
        ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
        int chunk = byteRate(wav) / 10;
        exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
        exchange.sendResponseHeaders(200, 0);
        listeners.put(exchange, exchange.getRemoteAddress().getAddress().getHostAddress());
        peakListeners.accumulateAndGet(listeners.size(), Math::max);
        try {
            OutputStream out = exchange.getResponseBody();
            out.write(header);
            while (true) {
                for (int i = WAV_HEADER; i < wav.length; i += chunk) {
                    out.write(wav, i, Math.min(chunk, wav.length - i));
                    out.flush();
                    Thread.sleep(100);
                }
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the host stops
        } finally {
            listeners.remove(exchange);
        }
    }

    /**
     * currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle
     */
    private byte[] status() throws IOException {
        String name = ON_AIR.getName();
        int kbps = byteRate(Files.readAllBytes(ON_AIR.toPath())) * 8 / 1000;
        String page = "<html><body>" + listeners.size() + ",1," + peakListeners.get() + "," + MAX_LISTENERS + ","
                + new HashSet<>(listeners.values()).size() + "," + kbps + "," + name.substring(0, name.lastIndexOf('.'))
                + "</body></html>";
        return page.getBytes(StandardCharsets.UTF_8);
    }
}
