/*
 * Calls the tick on the main thread every 500 ms between start() and stop(). The loop reposts
 * itself only while running is set, so stop() must clear the flag and also remove the post already
 * queued.
 */
package quran.tilawatequran.ShabanSayyad;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its tick on the UI thread every half second while started.
 */
public class Blinker {
    private static final long TICK_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            if (running) {
                tick.run();
                handler.postDelayed(this, TICK_MILLIS);
            }
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    public void start() {
        if (!running) {
            running = true;
            // The first tick comes half a second after start(), not at once.
            handler.postDelayed(loop, TICK_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
