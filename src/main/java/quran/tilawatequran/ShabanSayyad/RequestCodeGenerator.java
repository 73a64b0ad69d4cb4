package quran.tilawatequran.ShabanSayyad;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out a new request code on every call, so PendingIntents that differ only in their extras
 * stay distinct.
 */
public class RequestCodeGenerator {
    private static final AtomicInteger lastCode = new AtomicInteger();

    public static int next() {
        return lastCode.incrementAndGet();
    }
}
