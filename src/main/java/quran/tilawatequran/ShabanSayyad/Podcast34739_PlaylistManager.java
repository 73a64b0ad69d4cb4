/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file, an
 * expand intent builds a full playlist from a template plus four string-array resources, and a
 * save intent writes the current playlist to a file. Progress is recorded as a PlaylistStatus in a
 * volatile field and in a private SharedPreferences file, so static helpers such as readStatus and
 * isExpanding can report it to other components without binding to the service. Results go out as
 * local broadcasts, and a loaded or expanded playlist is kept in the static currentPlaylist, which
 * later expand and save requests read. A cancel intent is acted on in onStartCommand, so it can
 * reach a loader or expander that is busy on the worker thread.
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

public class Podcast34739_PlaylistManager extends IntentService {

    // Actions
    private static final String ACTION_BASE = getActionPrefix();
    /**
     * ACTION_BASE comes from getActionPrefix(), which returns a literal, so it is already set when
     * these names are concatenated from it during static initialisation.
     */
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";

    // Broadcasts
    private static final String BROADCAST_BASE = ACTION_BASE + "broadcast.";
    /**
     * Broadcast names reuse the action prefix with "broadcast." added, and every broadcast sent
     * here also carries CATEGORY_DEFAULT. Receivers must filter on these full strings.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_BASE + "PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_BASE + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_BASE + "PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = BROADCAST_BASE + "ERROR";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_BASE + "PLAYLIST_NOT_LOADED";

    // Extras
    private static final String EXTRA_BASE = "quran.tilawatequran.ShabanSayyad.PlaylistManager.extra.";
    /**
     * Extras use their own base, which differs from the action prefix and from the preferences
     * file name.
     */
    private static final String EXTRA_FILENAME = EXTRA_BASE + "FILENAME";
    /**
     * createLoadIntent puts 0 here, which turns the staleness check off. A load intent without
     * this extra gets one day (DateUtils.DAY_IN_MILLIS).
     */
    private static final String EXTRA_MAX_AGE_MILLIS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_BASE + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    // Misc
    private static final String PREFS_FILE_NAME = "quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager";
    /**
     * Key under which setStatus persists the status name in PREFS_FILE_NAME.
     */
    private static final String PREFS_STATUS = "STATUS";
    /**
     * The loader and expander are volatile because onStartCommand and onDestroy run on the main
     * thread and mark them cancelled while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Mirrors the last setStatus call. broadcastError and the not-loaded broadcast send this value
     * as EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and never cleared here. Once set, load and expand requests
     * handled later by the same service instance report cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Static, so it is shared with callers of setCurrentPlaylist and getCurrentPlaylist. It is
     * replaced after a successful load or expand, used as the template for ACTION_EXPAND and
     * written by ACTION_SAVE.
     */
    private static Playlist currentPlaylist;

    public Podcast34739_PlaylistManager() {
        super("Podcast34739_PlaylistManager");
    }

    /**
     * Builds an explicit ACTION_LOAD intent for this service with a max age of 0, so a file with
     * any timestamp is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast34739_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ("quran.tilawatequran.ShabanSayyad.Podcast34739.PlaylistManager.");
    }

    /**
     * Returns null when the loader is cancelled or failed, or when the file is stale, missing or
     * unreadable. Status is updated for all but a cancelled loader.
     */
    private Playlist loadPlaylist(String playlistFileName, long maxAgeInMillisecs) {
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if(playlistLoader == null)
            return (playlist);

        try {
            // The time is taken before load, so the age compares the file timestamp against the
            // moment the request started.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, playlistFileName);
            // A cancelled loader returns without changing the status, which leaves onHandleIntent
            // to record CANCELLED_LOADING.
            if(playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                if(playlistLoader.isFailed())
                    setStatus(PlaylistStatus.ERROR_LOADING);
                return (playlist);
            }

            // Example: now = 10,000 and the file timestamp is 4,000, so age = 6,000 ms.
            long age = now - playlistLoader.timestamp;

            // Applies only with a positive limit. A timestamp later than now gives a negative age
            // and also counts as stale. With a limit of 86,400,000 and an age of 90,000,000, the
            // result is STALE and null.
            if(maxAgeInMillisecs > 0 && (age < 0 || age > maxAgeInMillisecs)) {
                setStatus(PlaylistStatus.STALE);
                return (playlist);
            }

            // FRESH is set and AudioService is told only after the playlist has been built; the
            // loaded broadcast follows later in onHandleIntent.
            playlist = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
        } catch (FileNotFoundException e) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return (playlist);
    }

    /**
     * Reads the persisted status through any ContextWrapper and returns UNKNOWN when no status has
     * been written. The stored string is always a status name() written by writeStatus, which
     * valueOf turns back into the constant.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if(prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return (status);
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * EXTRA_STATUS is taken from the status field, so callers must call setStatus before this. A
     * null file name or id is left out of the intent.
     */
    private void broadcastError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if(playlistFileName != null)
            intent.putExtra(EXTRA_FILENAME, playlistFileName);

        if(playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * commit() writes synchronously, so the new status is persisted before the next step runs and
     * is visible to readStatus in other components.
     */
    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if(ed != null) {
                ed.putString(key, status.name());
                ed.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING plus an
     * error broadcast. On success it sets SAVED, broadcasts and returns; an IOException falls
     * through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String playlistFileName) {
        if (playlist != null && playlistFileName != null && ! "".equals(playlistFileName)) {
            setStatus(PlaylistStatus.SAVING);
            // A fresh loader wrapping the playlist replaces the field, so onDestroy and a cancel
            // intent act on this save.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null)
                return;

            try {
                playlistLoader.save(this, playlistFileName);
                setStatus(PlaylistStatus.SAVED);

                broadcastPlaylistSaved(playlistFileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFileName, null);
        return;
    }

    /**
     * Updates the in-memory field first, then persists it, so broadcasts and cross-component
     * readers agree.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus(PREFS_STATUS, status);
    }

    static Playlist getCurrentPlaylist() {
        return(currentPlaylist);
    }

    /**
     * The three helpers below read the persisted status, not the field. They report whatever was
     * last written until another setStatus replaces it.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return(readStatus(wrapper) == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled, since every broadcast below goes through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader is left running. Otherwise a loader that is still
        // loading or saving is marked CANCELLED.
        if(status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isLoading() || playlistLoader.isSaving()))
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;
        }

        if(playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(final Intent inputIntent) {
        // IntentService can hand a null intent here, and there is nothing to do in that case.
        if(inputIntent == null) {
            return;
        }

        String action = inputIntent.getAction();
        if(ACTION_LOAD.equals(action)) {
            // LOADING is persisted before the file name is checked, so a missing name goes from
            // LOADING straight to ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            String playlistFileName = inputIntent.getStringExtra(EXTRA_FILENAME);
            long maxAgeInMillisecs = inputIntent.getLongExtra(EXTRA_MAX_AGE_MILLIS, DateUtils.DAY_IN_MILLIS);
            if(playlistFileName == null || "".equals(playlistFileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            final Playlist playlist = loadPlaylist(playlistFileName, maxAgeInMillisecs);
            // Cancellation can come from the cancel flag, a loader marked cancelled, or an
            // expander from an earlier expand that was cancelled. Any of these overrides a loaded
            // playlist.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistFileName, null);
                return;
            }

            if(playlist != null) {
                if(playlist != null) {
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_LOADED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist is set before the broadcast, so a receiver that calls
                    // getCurrentPlaylist sees the new playlist.
                    currentPlaylist = playlist;
                    intent.putExtra(EXTRA_FILENAME, playlistFileName);
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(intent);
                }
                return;
            }

            // Reached when nothing was loaded and nothing was cancelled. EXTRA_STATUS gives STALE,
            // NOT_FOUND or ERROR_LOADING.
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            intent.putExtra(EXTRA_FILENAME, playlistFileName);
            broadcastManager.sendBroadcast(intent);
            return;
        }

        // Needs a template in currentPlaylist from an earlier load, expand or setCurrentPlaylist.
        // Without one the status becomes ERROR_EXPANDING and the error broadcast carries no id.
        if(ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            Playlist templatePlaylist = currentPlaylist;
            if (templatePlaylist != null) {
                String playlistId = templatePlaylist.id;
                final Playlist playlist;
                // The four ids must name string-array resources. With the default 0,
                // getStringArray throws Resources.NotFoundException.
                int filesResourceId = inputIntent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResourceId = inputIntent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResourceId = inputIntent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResourceId = inputIntent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String playlistFileName = inputIntent.getStringExtra(EXTRA_FILENAME);
                // Saves only when the flag is true and the name is not empty. A null name passes
                // this test ("".equals(null) is false), and savePlaylist then reports
                // ERROR_SAVING.
                boolean savePlaylist = !("".equals(playlistFileName)) && inputIntent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // The cancel flag is checked before any resources are read.
                if(cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, templatePlaylist.id);
                    return;
                } else if (templatePlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Stored in the field before expanding, so onStartCommand and onDestroy
                        // can cancel it while expand runs.
                        playlistExpander = new Playlist.PlaylistExpander(templatePlaylist.id, templatePlaylist.title);
                        if (playlistExpander != null) {
                            String[] files = resources.getStringArray(filesResourceId);
                            String[] titles = resources.getStringArray(titlesResourceId);
                            String[] descriptions = resources.getStringArray(descriptionsResourceId);
                            String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                            Playlist.PlaylistExpander expander = playlistExpander;
                            // Copied from the template so the expanded playlist keeps its
                            // description, language, author and version.
                            expander.description = templatePlaylist.description;
                            expander.language = templatePlaylist.language;
                            expander.author = templatePlaylist.author;
                            expander.version = templatePlaylist.version;
                            playlist = expander.expand(files, titles, descriptions, trackTypes).build();
                        } else
                            playlist = null;
                    } else
                        playlist = null;
                } else
                    playlist = null;

                // Checked after expand returns: a cancel that arrived during expansion discards
                // the result.
                if(playlistExpander != null && playlistExpander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService gets the expanded playlist first. currentPlaylist is then
                    // replaced, so a later ACTION_SAVE writes the expanded version.
                    AudioService.onPlaylistExpanded(playlist);
                    if(playlist != null) {
                        Intent intent = new Intent();
                        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = playlist;
                        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(intent);
                    }

                    // Runs after the expanded broadcast, so the status moves EXPANDED, then
                    // SAVING, then SAVED or ERROR_SAVING.
                    if(savePlaylist) {
                        savePlaylist(playlist, playlistFileName);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                return;
            }
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
            return;
        }

        if(ACTION_SAVE.equals(action)) {
            // Saves whatever currentPlaylist holds. If it is null, savePlaylist reports
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String playlistFileName = inputIntent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, playlistFileName);
            return;
        }

        // The cancel work is already done in onStartCommand when the intent arrives; the queued
        // copy has nothing left to do.
        if(ACTION_CANCEL.equals(action)) {
            return;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while an earlier intent is still running on the worker. stopSelf() then leads to
        // onDestroy, which cancels again.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.State.CANCELLED;

            if(playlistExpander != null)
                playlistExpander.cancel();

            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
