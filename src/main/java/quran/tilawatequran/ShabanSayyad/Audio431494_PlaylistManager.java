/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome to other components through local broadcasts. Callers start it with an
 * action and extras, and onHandleIntent dispatches on the action. Each step of the work sets a
 * status that is kept in a volatile field and also written to SharedPreferences, so the static
 * query helpers can read it from any context. The working playlist lives in a static field: a
 * successful load sets it, expand reads and replaces it, and save reads it, so a load or
 * setCurrentPlaylist must come before expand or save. Cancel requests take effect in
 * onStartCommand on the main thread by flagging the active loader or expander.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

import static quran.tilawatequran.ShabanSayyad.PlaylistStatus.*;

/**
 * An {@link android.app.IntentService} subclass for loading/expanding playlist in a
 * parallel background thread.
 */

public class Audio431494_PlaylistManager
    extends IntentService
{

    /**
     * Obtained in onCreate and used by every broadcast helper, so it is set before any intent is
     * handled.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it and onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = UNKNOWN;
    /**
     * Replaced by each load and save, and marked CANCELLED from the main thread by onStartCommand
     * or onDestroy while the worker may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by a cancel request and never cleared, so once it is set every later load or expand
     * handled by this instance reports as cancelled.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist outlives the service instance and is shared with the package-level
     * accessors below.
     */
    private static Playlist currentPlaylist;

    /**
     * The intent actions this service handles, the broadcast actions it sends, the extra keys both
     * use, and the preference file and key that hold the persisted status.
     */
    private static final String
        ACTION_PREFIX = "quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager.",
        ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
        ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
        ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
        ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
        BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.",
        BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED",
        BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED",
        BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED",
        BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED",
        BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR",
        EXTRA_PREFIX = "quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.",
        EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME",
        EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS",
        EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID",
        EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID",
        EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID",
        EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID",
        EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING",
        EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID",
        EXTRA_STATUS = EXTRA_PREFIX + "STATUS",
        PREFS_NAME = "quran.tilawatequran.ShabanSayyad.Audio431494.PlaylistManager",
        STATUS = "STATUS";

    /**
     * IntentService uses the name passed to super to name its worker thread.
     */
    public Audio431494_PlaylistManager()
    {
        super("Audio431494_PlaylistManager");
    }

    /**
     * Creates the {@link Intent} for a file loading process.
     *
     * @param context The Context in which to create the {@link Intent}.
     * @param filename The file to be loaded.
     * @return The {@link Intent} to load the file.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
            Audio431494_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the age check in loadPlaylist, so the file is accepted however
        // old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel reaches a load or expand
     * that the worker is still running. The cancel intent is still passed to super and later
     * reaches onHandleIntent, where it does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                this.cancelled = true;
                if (this.loader != null) this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while the status is SAVING, so a save in progress is not marked
        // cancelled when the service is destroyed.
        if (this.status != SAVING &&
            this.loader != null && (this.loader.isLoading() || this.loader.isSaving()))
            this.loader.state = Playlist.PlaylistLoader.State.CANCELLED;
        if (this.expander != null && (this.expander.isRunning() || this.expander.isPending()))
            this.expander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            // Intents are handled one by one on the single worker thread, so load, expand and save
            // never run at the same time inside this instance.
            if (ACTION_LOAD.equals(action)) {
                // load playlist
                setStatus(LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the extra is missing, although createLoadIntent always
                // supplies 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING with an error
                // broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist p = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked only after loadPlaylist returns. An expander left
                    // cancelled by an earlier expand also counts, so the load reports
                    // CANCELLED_LOADING even though the loader itself finished.
                    if (this.cancelled ||
                        (this.loader != null && this.loader.isCancelled()) ||
                        (this.expander != null && this.expander.isCancelled()))
                    {
                        // load cancelled
                        setStatus(CANCELLED_LOADING);
                        sendError(filename, null);
                    } else if (p != null) {
                        if (p != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on a successful, uncancelled
                            // load.
                            currentPlaylist = p;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);

                            // broadcast playlist has been loaded
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // playlist could not be loaded
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                        // broadcast playlist has not been loaded
                        this.broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(ERROR_LOADING);
                    sendError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // expand playlist
                setStatus(EXPANDING);
                // Expansion works on the playlist from the last successful load. If there is none,
                // ERROR_EXPANDING is broadcast with no filename or id.
                Playlist p = currentPlaylist;
                if (p != null) {
                    final String playlistId = p.id;

                    // get resources for expansion
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save happens only when the flag is true and the filename is not empty. A
                    // missing (null) filename passes this check, and savePlaylist then reports
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding =
                        !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    Playlist expandedPlaylist = null;
                    // An earlier cancel makes this return before any expansion work starts.
                    if (this.cancelled) {
                        // cancelled expansion
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, p.id);
                        return;
                    } else if (p == null)
                        expandedPlaylist = null;
                    else {
                        Resources res = getResources();
                        if (res == null)
                            expandedPlaylist = null;
                        else {
                            // The expander is stored in the field so that onStartCommand and
                            // onDestroy can cancel it while expand runs.
                            this.expander = new Playlist.PlaylistExpander(p.id, p.title);
                            if (this.expander == null)
                                expandedPlaylist = null;
                            else {
                                String[] tracks = res.getStringArray(filesResId),
                                    titles = res.getStringArray(titlesResId),
                                    descriptions = res.getStringArray(descriptionsResId),
                                    trackTypes = res.getStringArray(trackTypesResId);
                                // Copies the loaded playlist's metadata onto the expander so that
                                // the expanded playlist keeps it. The four arrays come from the
                                // resource ids in the intent's extras.
                                final Playlist.PlaylistExpander e = this.expander;
                                e.description = p.description;
                                e.language = p.language;
                                e.author = p.author;
                                e.version = p.version;
                                expandedPlaylist = e.expand(tracks, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked after expand returns, so a cancel during expansion
                    // discards the result and broadcasts CANCELLED_EXPANDING with the playlist id.
                    if (this.expander != null && this.expander.isCancelled()) {
                        // expansion has been cancelled
                        setStatus(CANCELLED_EXPANDING);
                        sendError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(EXPANDED);
                        // AudioService is told about the new playlist before the broadcast is sent
                        // and before the shared playlist is replaced.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);

                            // broadcast playlist has been expanded
                            this.broadcastManager.sendBroadcast(broadcastIntent);
                        }

                        // The save runs on the same worker thread right after the expanded
                        // broadcast. The status moves to SAVING, then to SAVED or ERROR_SAVING,
                        // each with its own broadcast.
                        if (saveAfterExpanding)
                            savePlaylist(expandedPlaylist, filename);
                    } else {
                        // playlist could not be expanded
                        setStatus(ERROR_EXPANDING);
                        sendError(null, playlistId);
                    }
                } else {
                    setStatus(ERROR_EXPANDING);
                    sendError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves the shared playlist. When none has been loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(SAVING);
                Playlist p = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(p, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads a playlist from file, unless the file is older than the given max age.
     *
     * @param filename The file to load from.
     * @param maxAgeMillisecs The maximum age of the file, or 0 for no limit.
     * @return The loaded playlist or null if any problem occurred.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        // Each call replaces the loader field so that a cancel targets the current load.
        this.loader = new Playlist.PlaylistLoader();
        Playlist p = null;
        if (this.loader != null) {
            try {
                // The time is taken before loading, so age is measured from when the load started.
                // Example: with a max age of 86,400,000 ms (one day) and a file timestamp
                // 7,200,000 ms before that time, the age is within range and the status becomes
                // FRESH. A timestamp later than now gives a negative age, which counts as STALE
                // unless the max age is 0 or less.
                final long currentTimeMillisecs = System.currentTimeMillis();

                this.loader.load(this, filename);

                // A cancelled loader leaves the status at LOADING, and onHandleIntent then sets
                // CANCELLED_LOADING. Only a failure sets ERROR_LOADING here.
                if (this.loader.isCancelled() || this.loader.isFailed()) {
                    // loading has been cancelled, or has failed
                    if (this.loader.isFailed())
                        setStatus(ERROR_LOADING);
                    p = null;
                } else {
                    // if a max age was defined we check if the file is not too old
                    final long ageMillisecs = currentTimeMillisecs - this.loader.timestamp;
                    if (maxAgeMillisecs <= 0 ||
                        (ageMillisecs >= 0 && ageMillisecs <= maxAgeMillisecs)) {
                        p = this.loader.getPlaylist(this);
                        setStatus(FRESH);
                        // AudioService receives the playlist before the loaded broadcast goes out.
                        AudioService.onPlaylistLoaded(p);
                    } else
                        // file is too old
                        setStatus(STALE);
                }
            } catch (FileNotFoundException fnfe) {
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it. The result stays null, so the caller broadcasts NOT_LOADED
                // with status NOT_FOUND.
                setStatus(NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_LOADING);
            }
        }
        return p;
    }

    /**
     * Wraps the playlist in a new loader and writes it to the filename, then broadcasts SAVED or
     * an error carrying the filename. The status is SAVING while it runs, so onDestroy does not
     * cancel this loader.
     */
    private void savePlaylist(Playlist p, String filename) {
        if (p == null || filename == null || "".equals(filename)) {
            setStatus(ERROR_SAVING);
            sendError(filename, null);
        } else {
            setStatus(SAVING);
            this.loader = new Playlist.PlaylistLoader(p);
            if (this.loader == null)
                return;
            try {
                this.loader.save(this, filename);
                setStatus(SAVED);
                sendPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(ERROR_SAVING);
                sendError(filename, null);
            }
        }
    }

    private void sendPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The broadcast carries the current status name, so callers set the status first. The filename
     * and id extras are added only when they are not null.
     */
    private void sendError(final String filename, final String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Every status change is written both to the field and to the preferences, keeping the two in
     * step.
     */
    private void setStatus(PlaylistStatus s) {
        this.status = s;
        saveStatus(STATUS, s);
    }

    private void saveStatus(final String prefID, final PlaylistStatus status) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(prefID, status.name());
                // commit writes synchronously on the calling thread, so readStatus in another
                // component sees the new value as soon as setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when no status has been written. valueOf throws IllegalArgumentException if
     * the stored string is not an enum constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(
                prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name())
            );
        }
        return playlistStatus;
    }

    /**
     * Lets other classes in the package read or replace the shared playlist that expand and save
     * operate on.
     */
    static Playlist getCurrentPlaylist() {
        return Audio431494_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist p) {
        Audio431494_PlaylistManager.currentPlaylist = p;
    }

    /**
     * These helpers read the persisted status rather than the field, so they work without a
     * service instance and return the last written status even after the service has stopped.
     */
    static boolean isExpanding(ContextWrapper cw) {
        return readStatus(cw) == EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == LOADING || status == EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = readStatus(cw);
        return status == SAVING || status == EXPANDING;
    }

}
