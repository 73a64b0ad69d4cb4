/*
 * Abstract ContentProvider base holding a per-thread Boolean, so each thread sees its own value.
 */
package quran.tilawatequran.ShabanSayyad;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
