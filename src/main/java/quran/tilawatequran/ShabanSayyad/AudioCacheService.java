/*
 * Keeps an in-memory map of cached audio downloads for one selected cache file, hands the slow
 * work to other services (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by
 * intent, and turns their local broadcasts into map updates and its own AudioCache broadcasts.
 * Four inner receivers, registered in onCreate and removed in onDestroy, catch those broadcasts.
 * Maps are shared through a static registry keyed by cache filename, and currentMap with
 * currentFile names the one that the public getters and setters reach. Each download request
 * raises activeDownloads and puts the service in the foreground. Each finish, cancel or error for
 * a counted download lowers it, and at zero the map is saved if lastChangeTime is newer than
 * lastSaveTime and the notification is removed. savingFile and loadingFile hold the file whose
 * save or load is in flight, so results for other files are ignored, and queuedFile is loaded once
 * a save ends.
 */
package quran.tilawatequran.ShabanSayyad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusSource {
    /**
     * Name of the SharedPreferences file that holds the "notfound_" flags written by markNotFound
     * and read by isMarkedNotFound.
     */
    private static final String PREFS_NAME = "AudioCacheService";
    /**
     * The map that the public getters and setters reach. It is built in the constructor and set to
     * null in onDestroy, and every delegate checks for null and returns a fallback such as -1, "",
     * false, NONE or an empty item.
     */
    private AudioCacheMap currentMap;
    /**
     * Registry key of currentMap and the name handed to the saver. An empty value means no file
     * has been chosen yet, which setCurrentFile treats as the first selection and merges into.
     */
    private String currentFile = "";
    /**
     * Milliseconds of the last recorded change. It is set by statusChangeListener and by the
     * LOADED handling, and compared with lastSaveTime in hasUnsavedChanges.
     */
    private long lastChangeTime;
    /**
     * Stamped only when the saver reports SAVED for savingFile, so a cancelled or failed save
     * leaves the map counted as unsaved.
     */
    private long lastSaveTime;
    /**
     * Number of download requests holding the service in the foreground. startForegroundWith adds
     * one per call, each terminal outcome subtracts one, and the value is clamped at 0, where a
     * save-if-changed and stopForeground(true) follow.
     */
    private int activeDownloads;
    /**
     * URIs with a request in flight, built lazily and set back to null whenever it empties, which
     * is why every reader checks for null first; isPending decides from it whether a terminal
     * event may lower activeDownloads.
     */
    private Set<String> pendingDownloads;
    /**
     * Built once and reused for the foreground notification and every progress update, so text set
     * on it carries over into later builds until startDownloadWithOptions clears it.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Static, so maps outlive a destroyed service instance within the process and are shared by
     * all instances. It is created lazily by registerMap as a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    LocalBroadcastManager broadcastManager;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Cache filename with a save in flight, or "" when none. The saver receiver ignores results
     * for other names, and startSaving refuses a second save of the same name.
     */
    private String savingFile;
    /**
     * Cache filename with a normal load in flight, or "" when none. loadFile refuses to start the
     * same name twice, and the loader's CANCELLED, FILE_NOT_FOUND and ERROR results count only for
     * this name.
     */
    private String loadingFile;
    /**
     * A file name that the saver receiver loads after any save outcome and then clears. loadFile
     * and the LOADED handling also clear it when they handle the same name.
     */
    private String queuedFile = "";
    /**
     * Called after each STATUS_CHANGE broadcast when it is non-null.
     */
    private CacheStatusSource.StatusListener externalStatusListener;

    @Override
    public int getProgress(String fromUriOrEncoded) {
        // -1 stands for "no map" to callers of the CacheStatusSource interface.
        return currentMap != null ? currentMap.getProgress(fromUriOrEncoded) : -1;
    }

    public void setProgress(String fromUriOrEncoded, int progress) {
        if (currentMap != null) {
            currentMap.setProgress(fromUriOrEncoded, progress);
        }
    }

    /**
     * Sets both values in one map call rather than through two separate setter calls.
     */
    public void setProgressAndStatus(String fromUriOrEncoded, int progress, CacheItem.CacheStatus status) {
        if (currentMap != null) {
            currentMap.setProgressAndStatus(fromUriOrEncoded, progress, status);
        }
    }

    /**
     * Applies FileDownloader broadcasts to currentMap. An event counts for this map when its
     * AUDIO_CACHE_FILENAME equals currentFile, or, failing that, when currentMap already holds the
     * URI. Each action is matched on its own, and since an intent carries one action only one
     * branch runs.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Example: a download started while currentFile was "a" and the user then switched to
            // "b" arrives with "a", so this stays false and the event only touches currentMap if
            // "b"'s map also holds the URI.
            boolean targetsCurrentMap = false;
            String mapKey = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.AUDIO_CACHE_FILENAME");
            if (mapKey != null && mapKey.equals(AudioCacheService.this.currentFile)) {
                targetsCurrentMap = true;
            }

            // Set per branch and true only when the event belongs to a download this service
            // counted, so foreign events never lower activeDownloads.
            boolean decrementActiveDownloads;
            if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                decrementActiveDownloads = false;
                // Needs a non-empty URI and either the matching cache file or a URI already in
                // currentMap.
                if (fromUri != null && fromUri.length() > 0 && (targetsCurrentMap || AudioCacheService.this.currentMap.isCached(fromUri))) {
                    String toPath = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH");
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                    // Marking the URI pending lets the later DOWNLOADED, CANCELLED or ERROR event
                    // pass the isPending test and lower activeDownloads.
                    AudioCacheService.this.addPending(fromUri);
                    AudioCacheService.this.broadcastDownloading(fromUri, toPath);
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    decrementActiveDownloads = false;
                    if (targetsCurrentMap || AudioCacheService.this.currentMap.isCached(fromUri)) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH");
                        // The downloaded flag is set before the status, so a listener reacting to
                        // the DOWNLOADED status already sees the item as downloaded. The status
                        // change also stamps lastChangeTime through statusChangeListener.
                        AudioCacheService.this.currentMap.setDownloaded(fromUri, true);
                        AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);

                        boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    // A cancelled PendingIntent is swallowed so that the pending
                                    // and counter bookkeeping below still runs.
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }

                        // This is decided before the URI leaves pendingDownloads below, because
                        // isPending reads that set and would be false afterwards.
                        if (targetsCurrentMap || AudioCacheService.this.isPending(fromUri)) {
                            decrementActiveDownloads = true;
                        }

                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        // Listeners hear DOWNLOADED before the counter may drop, and with it
                        // before the save and the removal of the foreground notification.
                        AudioCacheService.this.broadcastDownloaded(fromUri, toPath);
                        if (decrementActiveDownloads) {
                            AudioCacheService.this.activeDownloads--;
                            // The <= 0 test with the reset to 0 keeps an extra event from driving
                            // the count negative; reaching zero is the only point where the save
                            // and stopForeground(true) run.
                            if (AudioCacheService.this.activeDownloads <= 0) {
                                AudioCacheService.this.activeDownloads = 0;
                                AudioCacheService.this.saveIfChanged();
                                AudioCacheService.this.stopForeground(true);
                            }
                        }
                    }

                    // A finished download whose broadcast names a different cache file is handed
                    // to AudioCacheUpdater, so that file's map records it without becoming
                    // current. toPath holds the TO_PATH extra and is passed on as PATH.
                    if (!targetsCurrentMap) {
                        String toPath = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH");
                        // All four values must be non-empty; otherwise the finished download is
                        // not recorded in its own cache file at all.
                        if (mapKey != null && !mapKey.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                            Intent setDownloadedIntent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copying the downloader's extras first carries AUTOPLAY and
                                // AUTOPLAY_INTENT along, and the puts that follow overwrite any
                                // extras of the same name.
                                setDownloadedIntent.putExtras(intent.getExtras());
                            }

                            setDownloadedIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUDIO_CACHE_FILENAME", mapKey);
                            setDownloadedIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.KEY", fromUri);
                            setDownloadedIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.PATH", toPath);
                            // ContextCompat calls startForegroundService from API 26 on and plain
                            // startService before that.
                            ContextCompat.startForegroundService(AudioCacheService.this, setDownloadedIntent);
                        }
                    }
                }
            }

            // Progress only refreshes the notification and never changes the map or the counters.
            if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (targetsCurrentMap || AudioCacheService.this.currentMap.isCached(fromUri))) {
                    // Both sizes default to 0 when missing.
                    long progressBytes = intent.getLongExtra("quran.tilawatequran.ShabanSayyad.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("quran.tilawatequran.ShabanSayyad.extra.TOTAL_BYTES", 0);
                    String toPath = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH");
                    String filename = "";
                    if (toPath != null) {
                        String path = toPath;
                        // Only the last separator counts, so "a/b/c.mp3" shows as "c.mp3", and a
                        // path with neither shows whole.
                        int index = path.lastIndexOf('/');
                        // A backslash is tried only when no forward slash is found.
                        if (index < 0) {
                            index = path.lastIndexOf('\\');
                        }

                        if (index >= 0) {
                            ++index;
                            path = path.substring(index);
                        }

                        filename = path;
                    }

                    // The casts truncate to int, so sizes above 2147483647 bytes do not carry over
                    // as-is. A missing TOTAL_BYTES gives max 0, and max 0 with progress 0 shows no
                    // bar.
                    Notification notification = AudioCacheService.this.getNotificationBuilder().setContentText(filename).setProgress((int)totalBytes, (int)progressBytes, false).build();
                    // Reusing the id given to startForeground replaces the foreground notification
                    // instead of adding a second one.
                    AudioCacheService.this.notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                decrementActiveDownloads = false;
                // A cancelled item keeps its entry with status CANCELLED, and only a counted
                // download is dropped from pendingDownloads and lowers the counter.
                if (fromUri != null && fromUri.length() > 0 && (targetsCurrentMap || AudioCacheService.this.currentMap.isCached(fromUri))) {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                    if (targetsCurrentMap || AudioCacheService.this.isPending(fromUri)) {
                        decrementActiveDownloads = true;
                    }

                    if (decrementActiveDownloads) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            // An error marks the item ERROR. It sends either the downloader's message with the URI
            // or a generic error with an empty FILE, and then releases the counter the same way
            // CANCELLED does.
            if ("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
                decrementActiveDownloads = false;
                if (fromUri != null && fromUri.length() > 0 && (targetsCurrentMap || AudioCacheService.this.currentMap.isCached(fromUri))) {
                    AudioCacheService.this.currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                    String errorMessage = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        // Builds the same broadcast that broadcastErrorMessage(fromUri,
                        // errorMessage) would send.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", fromUri);
                        AudioCacheService.this.broadcastManager.sendBroadcast(errorIntent);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (targetsCurrentMap || AudioCacheService.this.isPending(fromUri)) {
                        decrementActiveDownloads = true;
                    }

                    if (decrementActiveDownloads) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(fromUri);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheSaver results, acting only on the name in savingFile. Every outcome clears
     * savingFile so the same file can be saved again, and then starts the load that was waiting in
     * queuedFile. Only SAVED stamps lastSaveTime, so after a cancel or error hasUnsavedChanges
     * stays true and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // Stamped on completion, so hasUnsavedChanges turns false until the next
                    // status change.
                    AudioCacheService.this.lastSaveTime = System.currentTimeMillis();
                    AudioCacheService.this.broadcastSaved(file);
                    // Cleared before loading the queued file, so a save started during or after
                    // that load is not refused as a duplicate.
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        // loadFile does nothing when that name is already loading, and queuedFile
                        // is cleared on the next line either way, so such a name is dropped rather
                        // than retried.
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // A cancelled save sends AudioCache CANCELLED with the filename and leaves
                    // lastSaveTime unchanged.
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.savingFile)) {
                    // The generic error broadcast carries no filename, only an empty FILE extra.
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.savingFile = "";
                    if (AudioCacheService.this.queuedFile != null && AudioCacheService.this.queuedFile.length() > 0) {
                        AudioCacheService.this.loadFile(AudioCacheService.this.queuedFile);
                        AudioCacheService.this.queuedFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles AudioCacheLoader results of two kinds: a normal load of currentFile, and a
     * MERGE_AND_DELETE load of another file started by mergeAndDelete. Both kinds look up the
     * loaded map with findMap, so the result only takes effect when a map is registered under the
     * loaded name.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                if (file != null && file.length() > 0) {
                    // Merge path: the other file's map becomes current, takes in the current map's
                    // entries, is registered under currentFile, and the other file is deleted from
                    // storage and forgotten.
                    if (intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.MERGE_AND_DELETE", false)) {
                        boolean deleteOldAttempted = false;
                        // A merge of the file that is already current is skipped here, matching
                        // the check in mergeAndDelete.
                        if (file.length() > 0 && !file.equals(AudioCacheService.this.currentFile)) {
                            AudioCacheMap oldMap = findMap(file);
                            if (oldMap != null) {
                                if (oldMap != null) {
                                    // The adopted map gets this service's callbacks, so its
                                    // deletions and status changes are broadcast like those of any
                                    // current map.
                                    oldMap.deleteCallback = AudioCacheService.this.deletionListener;
                                    oldMap.statusListener = AudioCacheService.this.statusChangeListener;
                                    // mergeFrom is skipped when both are the same object, since a
                                    // map would otherwise merge into itself.
                                    if (oldMap != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                        oldMap.mergeFrom(AudioCacheService.this.currentMap);
                                    }

                                    AudioCacheService.this.currentMap = oldMap;
                                    // Registered under currentFile, not under the merged file's
                                    // name, so later findMap calls for the current name return the
                                    // merged map.
                                    AudioCacheService.registerMap(AudioCacheService.this.currentFile, AudioCacheService.this.currentMap);
                                }

                                // getFileStreamPath resolves the bare name inside the app's
                                // private files directory.
                                File oldFile = AudioCacheService.this.getFileStreamPath(file);
                                String oldFilePath = oldFile.getAbsolutePath();
                                if (oldFile.exists()) {
                                    (new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                        }
                                    })).execute(new String[]{oldFilePath});
                                }

                                // With the flag set, mergeAndDelete refuses this name from now on,
                                // even if the file reappears.
                                AudioCacheService.markNotFound(AudioCacheService.this, file);
                                if (file.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    // The old name leaves the registry, so findMap on it returns
                                    // null afterwards.
                                    AudioCacheService.cacheMaps.remove(file);
                                }

                                deleteOldAttempted = true;
                            }
                        }

                        if (deleteOldAttempted) {
                            // Stamping lastChangeTime makes the merged map count as unsaved, so
                            // the next saveIfChanged writes it under currentFile.
                            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                            AudioCacheService.this.broadcastLoaded(file);
                        }
                    } else if (file.equals(AudioCacheService.this.currentFile)) {
                        // selectFile finds the registered map for this name, rewires its callbacks
                        // and merges in the entries currentMap holds when they are different
                        // objects. If none is registered, selectFile builds a fresh map, and its
                        // loadFile call does nothing because loadingFile still equals this name.
                        AudioCacheService.this.selectFile(file, true);
                        if (file.equals(AudioCacheService.this.queuedFile)) {
                            AudioCacheService.this.queuedFile = "";
                        }

                        AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(file);
                        // Cleared last, after selectFile, which is what keeps the nested loadFile
                        // call from starting a second load of the same file.
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }

            // A cancelled load is reported only when it matches loadingFile; mergeAndDelete loads
            // never set loadingFile, so their cancellations are ignored.
            if ("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(file);
                    AudioCacheService.this.loadingFile = "";
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                // For a merge load a missing file is only flagged, so mergeAndDelete does not ask
                // for it again, and nothing is broadcast.
                if (intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.MERGE_AND_DELETE", false)) {
                    AudioCacheService.markNotFound(AudioCacheService.this, file);
                } else if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastError();
                    AudioCacheService.this.loadingFile = "";
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String file = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
                // Errors in merge loads are dropped without a broadcast, and only a normal load of
                // loadingFile reports an error and clears that field.
                if (!intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.MERGE_AND_DELETE", false)) {
                    if (file != null && file.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        AudioCacheService.this.loadingFile = "";
                    }
                }
            }

        }
    }

    /**
     * Handles results of the SET_DOWNLOADED requests that FileDownloaderReceiver sends for
     * downloads belonging to another cache file. currentMap is never touched here, and a URI that
     * is pending releases its counted download on every outcome. Only SAVED broadcasts DOWNLOADED
     * with the KEY and PATH extras.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
                    // Autoplay runs on SAVED here because FileDownloaderReceiver only fires it
                    // when the event counts for currentMap.
                    if (autoplay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // The pending test comes before the removal below, since isPending reads the
                    // same set.
                    boolean deletePending = false;
                    if (AudioCacheService.this.isPending(key)) {
                        deletePending = true;
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }
                    }

                    AudioCacheService.this.broadcastDownloaded(key, path);
                    if (deletePending) {
                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A cancelled update only releases the counter; no AudioCache broadcast is
                    // sent.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

            if ("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.KEY");
                if (key != null && key.length() > 0) {
                    // An error only releases the counter, with no AudioCache error broadcast for
                    // the URI.
                    if (AudioCacheService.this.isPending(key)) {
                        if (AudioCacheService.this.pendingDownloads != null) {
                            AudioCacheService.this.pendingDownloads.remove(key);
                            if (AudioCacheService.this.pendingDownloads.isEmpty()) {
                                AudioCacheService.this.pendingDownloads = null;
                            }
                        }

                        AudioCacheService.this.activeDownloads--;
                        if (AudioCacheService.this.activeDownloads <= 0) {
                            AudioCacheService.this.activeDownloads = 0;
                            AudioCacheService.this.saveIfChanged();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }
            }

        }
    }

    /**
     * Given to every map this class creates and set on every map it adopts. A successful delete
     * sends DELETED with URI and path; a failed one sends ERROR with a localized message that
     * names the path.
     */
    private AudioCacheMap.FileDeleteCallback deletionListener = new AudioCacheMap.FileDeleteCallback() {
        @Override
        public void onFileDeleteResult(String fromUri, String toPath, boolean success) {
            if (success) {
                AudioCacheService.this.broadcastDeleted(fromUri, toPath);
            } else {
                AudioCacheService.this.broadcastErrorMessage(fromUri, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{toPath}));
            }

        }
    };
    /**
     * Set as statusListener on each map that becomes current. Every status change stamps
     * lastChangeTime, which makes hasUnsavedChanges true, then sends STATUS_CHANGE and finally
     * informs externalStatusListener.
     */
    private CacheStatusSource.StatusListener statusChangeListener = new CacheStatusSource.StatusListener() {
        @Override
        public void onStatusChanged(String uriString, CacheItem.CacheStatus status) {
            AudioCacheService.this.lastChangeTime = System.currentTimeMillis();
            AudioCacheService.this.broadcastStatusChange(uriString, status);
            if (AudioCacheService.this.externalStatusListener != null) {
                AudioCacheService.this.externalStatusListener.onStatusChanged(uriString, status);
            }

        }
    };

    /**
     * The capacity of every map this class builds.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    /**
     * The map gets only the delete callback here; onCreate attaches statusChangeListener, so
     * status changes made before onCreate leave lastChangeTime untouched.
     */
    public AudioCacheService() {
        this.currentMap = new AudioCacheMap(getDefaultCacheSize(), this.deletionListener);
        this.currentFile = "";
        this.queuedFile = "";
    }

    public CacheItem getItem(String uriString) {
        // Without a map, callers get CacheItem.emptyItem() instead of null.
        return this.currentMap != null ? this.currentMap.getItem(uriString) : CacheItem.emptyItem();
    }

    /**
     * An empty name is ignored and the current name is a no-op. With no file chosen yet, the new
     * file's map absorbs the entries gathered so far; with one chosen, that map is saved under its
     * old name and the switch is made without merging. Example: currentFile "" with two entries,
     * then setCurrentFile("x") with "x" registered, gives x's map both entries.
     */
    public void setCurrentFile(String filename) {
        if (filename.length() > 0) {
            if (this.currentMap != null) {
                if (filename.equals(this.currentFile)) {
                    return;
                }

                if (this.currentFile != null && this.currentFile.length() > 0) {
                    // The save starts before currentMap is replaced, because saveFile hands
                    // whatever currentMap is at call time to startSaving.
                    this.saveCurrentMap();
                } else {
                    this.selectFile(filename, true);
                    return;
                }
            }

            this.selectFile(filename, false);
        }

    }

    /**
     * A registered map is reused with this service's callbacks, and optionally absorbs currentMap
     * through mergeFrom. Otherwise a new empty map is registered first, so findMap returns the
     * same object later, and the file is requested from storage. currentFile is set last in both
     * cases.
     */
    private void selectFile(String filename, boolean mergeExisting) {
        AudioCacheMap newMap = findMap(filename);
        if (newMap == null) {
            this.currentMap = new AudioCacheMap(getDefaultCacheSize(), this.deletionListener);
            this.currentMap.statusListener = this.statusChangeListener;
            registerMap(filename, this.currentMap);
            this.loadFile(filename);
        } else {
            newMap.deleteCallback = this.deletionListener;
            newMap.statusListener = this.statusChangeListener;
            if (mergeExisting && this.currentMap != null && newMap != this.currentMap) {
                newMap.mergeFrom(this.currentMap);
            }

            this.currentMap = newMap;
        }

        this.currentFile = filename;
    }

    /**
     * Returns false for a null or empty name or a missing flag; the key is "notfound_" followed by
     * the filename.
     */
    private static boolean isMarkedNotFound(Context ctx, String filename) {
        boolean result = false;
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                result = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return result;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * isMarkedNotFound sees the flag straight away.
     */
    private static void markNotFound(Context ctx, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }

    }

    public void setDownloadedFlag(String uriOrEncoded, boolean downloaded) {
        if (this.currentMap != null) {
            this.currentMap.setDownloaded(uriOrEncoded, downloaded);
        }
    }

    public boolean isInCache(String uriOrEncoded) {
        // Answers from isFileReady, a different map query from isCached below; the receivers use
        // isCached to decide whether an event belongs to currentMap.
        return this.currentMap != null ? this.currentMap.isFileReady(uriOrEncoded) : false;
    }

    public boolean isCached(String uriOrEncoded) {
        return this.currentMap != null ? this.currentMap.isCached(uriOrEncoded) : false;
    }

    public String getCacheDirectory() {
        return this.currentMap != null ? this.currentMap.getDirectory() : "";
    }

    public String getFilePath(String uriOrEncoded) {
        return this.currentMap != null ? this.currentMap.getFilePath(uriOrEncoded) : "";
    }

    public String getDisplayName(String uriOrEncoded) {
        return this.currentMap != null ? this.currentMap.getDisplayName(uriOrEncoded) : "";
    }

    public void setStatus(String uriOrEncoded, CacheItem.CacheStatus status) {
        if (this.currentMap != null) {
            this.currentMap.setStatus(uriOrEncoded, status);
        }
    }

    @Override
    public CacheItem.CacheStatus getStatus(String uriOrEncoded) {
        return this.currentMap != null ? this.currentMap.getStatus(uriOrEncoded) : CacheItem.CacheStatus.NONE;
    }

    /**
     * A request is sent only while the item is QUEUED or DOWNLOADING, and the current cache
     * filename goes with it. The counters are not touched here; they change only when a CANCELLED
     * or ERROR broadcast reaches FileDownloaderReceiver.
     */
    public void cancelDownload(String fromUri) {
        if (currentMap != null && fromUri != null && fromUri.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getStatus(fromUri);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", fromUri);
                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                startService(intent);
            }
        }
    }

    /**
     * Returns true once map, URI, connectivity and isFileReady all pass, before the result is
     * known, because the deletion runs in the background. An empty path still returns true with
     * nothing done. A file already missing on disk only has its flags reset, and no DELETED
     * broadcast is sent.
     */
    public boolean deleteFile(final String uriOrEncoded) {
        if (this.currentMap != null && uriOrEncoded != null && uriOrEncoded.length() > 0 && ConnectivityChecker.isConnected() && this.currentMap.isFileReady(uriOrEncoded)) {
            final String filepath = this.currentMap.getFilePath(uriOrEncoded);
            if (filepath != null && filepath.length() > 0) {
                if ((new File(filepath)).exists()) {
                    (new AsyncFileDeleter(new AsyncFileDeleter.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                // A successful delete turns the item back into a not-downloaded
                                // READY entry before DELETED is broadcast.
                                AudioCacheService.this.currentMap.setDownloaded(uriOrEncoded, false);
                                AudioCacheService.this.currentMap.setStatus(uriOrEncoded, CacheItem.CacheStatus.READY);
                                AudioCacheService.this.broadcastDeleted(uriOrEncoded, filepath);
                            } else {
                                AudioCacheService.this.broadcastErrorMessage(uriOrEncoded, AudioCacheService.this.getString(R.string.unable_to_delete_file, new Object[]{filepath}));
                            }

                        }
                    })).execute(new String[]{filepath});
                } else {
                    this.currentMap.setDownloaded(uriOrEncoded, false);
                    this.currentMap.setStatus(uriOrEncoded, CacheItem.CacheStatus.READY);
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public boolean startDownload(String uriOrEncoded, boolean autoplay) {
        // Plain request: the on-disk check applies and no autoplay intent is attached.
        return this.startDownloadWithOptions(uriOrEncoded, false, autoplay, null);
    }

    /**
     * A URI already pending returns true with no new request. Otherwise the service enters the
     * foreground and activeDownloads rises before any other check, and falls again when no request
     * is sent. The method returns true when
     * the file is already on disk or a request is sent, and false for an empty URI, a null map or
     * no connectivity.
     */
    public boolean startDownloadWithOptions(String uriOrEncoded, boolean skipCacheCheck, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending URI returns before the foreground call, so repeated requests for it do not
        // raise activeDownloads.
        if (this.isPending(uriOrEncoded)) {
            return true;
        } else {
            NotificationCompat.Builder notificationBuilder = this.getNotificationBuilder();
            notificationBuilder.setContentText("");
            // From here activeDownloads is one higher, and every exit below has to undo that
            // except a sent request, whose terminal broadcast lowers it later.
            this.startForegroundWith(notificationBuilder.build());
            if (this.currentMap != null && uriOrEncoded != null && uriOrEncoded.length() > 0) {
                File file;
                // skipCacheCheck, fed from the OVERWRITE extra in onStartCommand, bypasses this
                // shortcut and always downloads.
                if (!skipCacheCheck && this.currentMap.isFileReady(uriOrEncoded)) {
                    String filePath = this.currentMap.getFilePath(uriOrEncoded);
                    file = new File(filePath);
                    if (file.exists()) {
                        // The file is already present, so the item is marked READY,
                        // ALREADY_IN_CACHE is broadcast and the count taken above is given back at
                        // once.
                        this.currentMap.setStatus(uriOrEncoded, CacheItem.CacheStatus.READY);
                        this.broadcastAlreadyInCache(uriOrEncoded, filePath);
                        this.activeDownloads--;
                        if (this.activeDownloads <= 0) {
                            this.activeDownloads = 0;
                            this.saveIfChanged();
                            this.stopForeground(true);
                        }
                        return true;
                    }
                }

                if (ConnectivityChecker.isConnected()) {
                    // QUEUED is what cancelDownload checks before sending a cancel request.
                    this.currentMap.setStatus(uriOrEncoded, CacheItem.CacheStatus.QUEUED);
                    file = new File(this.currentMap.getDirectory());
                    // The cache directory is created before the download starts; the boolean
                    // result of mkdirs is not checked.
                    file.mkdirs();
                    String tempPath = this.currentMap.getTempPath(uriOrEncoded);
                    // The map stores the temp path it derived itself, and the intent carries the
                    // final path as TO_PATH.
                    this.currentMap.setTempPath(uriOrEncoded, tempPath);
                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", uriOrEncoded);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH", this.currentMap.getFilePath(uriOrEncoded));
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", autoplay);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUDIO_CACHE_FILENAME", this.currentFile);
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    // The downloader is always told OVERWRITE false, whatever skipCacheCheck was.
                    intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.OVERWRITE", false);
                    ArrayList<String> mimeTypes = new ArrayList<>();
                    // text/html is the only entry in the unacceptable MIME type list passed to the
                    // downloader.
                    mimeTypes.add("text/html");
                    intent.putStringArrayListExtra("quran.tilawatequran.ShabanSayyad.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                    this.startService(intent);
                    // Marking the URI pending lets the matching DOWNLOADED, CANCELLED or ERROR
                    // event lower the count taken above.
                    this.addPending(uriOrEncoded);
                    return true;
                }
            }

            // Reached for a null map, an empty URI or no connectivity; the foreground count is
            // given back and the call reports false.
            this.activeDownloads--;
            if (this.activeDownloads <= 0) {
                this.activeDownloads = 0;
                this.saveIfChanged();
                this.stopForeground(true);
            }
            return false;
        }
    }

    /**
     * Skips empty names, a null map and a save already running for the same name. The map is
     * registered under the filename first, so findMap(filename) returns it from then on.
     * savingFile is set before the service starts, so the saver receiver can match the result.
     */
    private void startSaving(String filename, AudioCacheMap map) {
        if (filename != null && filename.length() > 0 && map != null && !filename.equals(this.savingFile)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerMap(filename, map);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME", filename);
            this.savingFile = filename;
            ContextCompat.startForegroundService(this, intent);
        }

    }

    private void saveCurrentMap() {
        // Registers the map under currentFile and saves it; with currentFile empty, startSaving
        // does nothing.
        registerMap(this.currentFile, this.currentMap);
        this.saveFile(this.currentFile);
    }

    private void saveFile(String filename) {
        // Always saves currentMap, whatever name is given, so a SAVE_CACHE with some other
        // FILENAME writes the current map's contents under that name.
        this.startSaving(filename, this.currentMap);
    }

    private void saveIfChanged() {
        // Saves only when a change is newer than the last completed save.
        if (this.hasUnsavedChanges()) {
            this.startSaving(this.currentFile, this.currentMap);
        }

    }

    void loadFile(String filename) {
        // Empty names and a name already loading are skipped. loadingFile is set before the loader
        // starts, so its result can be matched.
        if (filename != null && filename.length() > 0 && !filename.equals(this.loadingFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME", filename);
            this.loadingFile = filename;
            this.startService(intent);
            if (filename.equals(this.queuedFile)) {
                this.queuedFile = "";
            }
        }

    }

    public void mergeAndDelete(String filename) {
        // Skipped for an empty name, for a name flagged as not found, and for the current file. No
        // loadingFile is set, so several merges may run at once and repeated requests are not
        // filtered here.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(this.currentFile)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME", filename);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.MERGE_AND_DELETE", true);
            this.startService(intent);
        }

    }

    private boolean hasUnsavedChanges() {
        // Example: a change at 5000 ms and a save at 4000 ms give true; after SAVED stamps 6000 ms
        // it is false until the next status change. A new instance has both at 0 and reports
        // false.
        return this.lastChangeTime > this.lastSaveTime;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        // ConnectivityChecker is set up here before startDownloadWithOptions and deleteFile query
        // it.
        ConnectivityChecker.init(this);
        this.notificationManager = (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel id must match the "audio_cache" id used in getNotificationBuilder.
        // VISIBILITY_SECRET hides the notification on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    this.getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            this.notificationManager.createNotificationChannel(channel);
        }

        // AudioCacheMap.EMPTY is replaced here as well as null, so the map this service attaches
        // its listener to is one of its own.
        if (this.currentMap == null || this.currentMap == AudioCacheMap.EMPTY) {
            this.currentMap = new AudioCacheMap(getDefaultCacheSize(), this.deletionListener);
        }

        // Attaching the listener here is what makes later status changes stamp lastChangeTime and
        // send STATUS_CHANGE.
        this.currentMap.statusListener = this.statusChangeListener;
        IntentFilter filter;
        // Each receiver is created and registered only while its field is null, so it is
        // registered once per instance until onDestroy clears the field.
        if (this.downloaderReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.PROGRESS");
            filter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.FileDownloader.broadcast.ERROR");
            // A broadcast is matched only if each of its categories is in the filter; this filter
            // lists DEFAULT, the category this class also adds to its own broadcasts.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.downloaderReceiver = new FileDownloaderReceiver();
            if (this.downloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.downloaderReceiver, filter);
            }
        }

        if (this.saverReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.saverReceiver = new AudioCacheSaverReceiver();
            if (this.saverReceiver != null) {
                this.broadcastManager.registerReceiver(this.saverReceiver, filter);
                // A newly registered saver receiver starts with no save in flight.
                this.savingFile = "";
            }
        }

        if (this.loaderReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.loaderReceiver = new AudioCacheLoaderReceiver();
            if (this.loaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.loaderReceiver, filter);
                // A newly registered loader receiver starts with no load in flight.
                this.loadingFile = "";
            }
        }

        if (this.updaterReceiver == null) {
            filter = new IntentFilter("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("quran.tilawatequran.ShabanSayyad.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.updaterReceiver = new AudioCacheUpdaterReceiver();
            if (this.updaterReceiver != null) {
                this.broadcastManager.registerReceiver(this.updaterReceiver, filter);
            }
        }

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every action is compared separately, and START and SET_ITEM have empty bodies, so such
        // intents only start the service.
        String action = intent.getAction();
        if (action.equals("quran.tilawatequran.ShabanSayyad.AudioCache.action.START")) {
            ;
        }

        if (action.equals("quran.tilawatequran.ShabanSayyad.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
            // A missing or empty FILENAME falls back to currentFile; if both are empty,
            // startSaving ignores the request.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            // Without ONLY_IF_CHANGED the save always runs; with it, only when hasUnsavedChanges
            // is true.
            if (!intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.ONLY_IF_CHANGED", false) || this.hasUnsavedChanges()) {
                this.saveFile(filename);
            }
        }

        if (action.equals("quran.tilawatequran.ShabanSayyad.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME");
            // Same fallback as SAVE_CACHE; loadFile ignores the request when the name is still
            // empty.
            if ((filename == null || filename.length() == 0) && this.currentFile != null && this.currentFile.length() > 0) {
                filename = this.currentFile;
            }

            this.loadFile(filename);
        }

        if (action.equals("quran.tilawatequran.ShabanSayyad.AudioCache.action.SET_ITEM")) {
            ;
        }

        if (action.equals("quran.tilawatequran.ShabanSayyad.AudioCache.action.DOWNLOAD")) {
            String inputUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
            // OVERWRITE on this intent becomes skipCacheCheck, which bypasses the already-on-disk
            // shortcut.
            boolean skipCacheCheck = intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("quran.tilawatequran.ShabanSayyad.extra.AUTOPLAY_INTENT");
            this.startDownloadWithOptions(inputUri, skipCacheCheck, autoplay, autoplayIntent);
        }

        if (action.equals("quran.tilawatequran.ShabanSayyad.AudioCache.action.DELETE")) {
            String inputUri = intent.getStringExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI");
            this.deleteFile(inputUri);
        }

        // START_NOT_STICKY: the system does not restart the service on its own after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * The receivers go first, then a save is started if needed. With savingFile cleared and the
     * saver receiver gone, that save's result is not seen by this instance. The listeners are
     * detached and currentMap dropped, while the map itself stays in the static registry.
     */
    @Override
    public void onDestroy() {
        if (this.downloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.downloaderReceiver);
            this.downloaderReceiver = null;
        }

        if (this.saverReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.saverReceiver);
            this.saverReceiver = null;
            this.savingFile = "";
        }

        if (this.loaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.loaderReceiver);
            this.loaderReceiver = null;
            this.loadingFile = "";
        }

        if (this.updaterReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.updaterReceiver);
            this.updaterReceiver = null;
        }

        this.saveIfChanged();
        if (this.currentMap != null) {
            this.currentMap.statusListener = null;
            this.currentMap.deleteCallback = null;
        }

        this.currentMap = null;
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind for later binds instead of onBind.
        return true;
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder holding this service.
        return new ServiceBinder<>(this);
    }

    /**
     * Empty or null keys are ignored, a null map removes the key, and an existing entry is
     * replaced.
     */
    public static void registerMap(String groupKey, AudioCacheMap map) {
        if (groupKey != null && groupKey.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }

            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(groupKey, map);
                } else {
                    cacheMaps.remove(groupKey);
                }
            }
        }

    }

    public static AudioCacheMap findMap(String groupKey) {
        AudioCacheMap map = null;
        // Returns null for an empty key, a registry that has not been created yet, or a name with
        // no map.
        if (groupKey != null && groupKey.length() > 0 && cacheMaps != null) {
            map = cacheMaps.get(groupKey);
        }

        return map;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if (this.notificationBuilder == null) {
            Context context = this.getApplicationContext();
            // Uses the "audio_cache" channel made in onCreate. The notification is ongoing and
            // setOnlyAlertOnce keeps repeated progress updates from alerting again.
            this.notificationBuilder = (new NotificationCompat.Builder(context, "audio_cache")).setContentTitle(this.getString(R.string.status_downloading)).setCategory(NotificationCompat.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
        }

        return this.notificationBuilder;
    }

    private void startForegroundWith(Notification notification) {
        // Each call must be matched by exactly one decrement elsewhere, or the service stays in
        // the foreground.
        ++this.activeDownloads;
        this.startForeground(R.id.audio_download_notification, notification);
    }

    private void addPending(String uriOrEncoded) {
        // The set is created lazily, because the receivers set it back to null whenever it
        // empties.
        if (this.pendingDownloads == null) {
            this.pendingDownloads = new ArraySet<>();
        }

        this.pendingDownloads.add(uriOrEncoded);
    }

    boolean isPending(String uriOrEncoded) {
        // False for a null set or a null URI, so callers need not check either.
        return this.pendingDownloads != null && uriOrEncoded != null && this.pendingDownloads.contains(uriOrEncoded);
    }

    /**
     * With a running instance it saves directly. Otherwise it sends SAVE_CACHE with
     * ONLY_IF_CHANGED, and a freshly created service has lastChangeTime and lastSaveTime both 0,
     * so no save happens.
     */
    static void requestSave(Context context, AudioCacheService service) {
        if (service != null) {
            service.saveIfChanged();
        } else {
            Intent intent = new Intent("quran.tilawatequran.ShabanSayyad.AudioCache.action.SAVE_CACHE", null, context.getApplicationContext(), AudioCacheService.class);
            intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.ONLY_IF_CHANGED", true);
            context.startService(intent);
        }

    }

    /**
     * Every broadcast in this class is local to the app through LocalBroadcastManager and carries
     * CATEGORY_DEFAULT.
     */
    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries the URI in FROM_URI and the removed file's path in TO_PATH.
     */
    void broadcastDeleted(String uriString, String filepath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", uriString);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String uriString, String filepath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", uriString);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String uriString, String filepath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", uriString);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Unlike the other item broadcasts, the URI goes in the FILE extra, and the status is sent as
     * its enum name.
     */
    void broadcastStatusChange(String uriString, CacheItem.CacheStatus status) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.STATUS", status.name());
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILE", uriString);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * FROM_URI carries the URI and TO_PATH the file path.
     */
    void broadcastAlreadyInCache(String uriString, String filepath) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", uriString);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.TO_PATH", filepath);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * The second argument is message text and goes into ERROR_MESSAGE, while FROM_URI carries the URI.
     */
    void broadcastErrorMessage(String uriString, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FROM_URI", uriString);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * A generic error with an empty FILE extra, used when no message or URI is at hand.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILE", "");
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * For a merge the filename is that of the merged file, not currentFile.
     */
    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only after AudioCacheSaver reports SAVED for the file in savingFile.
     */
    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("quran.tilawatequran.ShabanSayyad.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("quran.tilawatequran.ShabanSayyad.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }
}
