/*
 * Runs an Android service that keeps the in-memory AudioCacheMap for one current cache file and
 * hands the actual work to other services by intent: FileDownloader downloads, AudioCacheLoader
 * loads, AudioCacheSaver saves and AudioCacheUpdater records a finished download in another cache
 * file. Four inner receivers take those services' local broadcasts, update the map, the
 * pending-key set and the download counter, and re-broadcast the results under AudioCache actions
 * for the rest of the app. The static cacheMaps registry hands maps between these steps by
 * filename. Filename guards keep one load and one save per name at a time, and change and save
 * timestamps decide whether a save is due. onCreate must run before anything that broadcasts,
 * because it sets localBroadcastManager.
 */
package com.obvavik.sayyedmetwali;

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

/**
 * Serves both started requests through onStartCommand and bound callers through the CacheHelper
 * methods. Both paths end in the same cacheMap and the same broadcasts.
 */
public class AudioCacheService extends Service implements CacheHelper {

    /**
     * Name of the cache file whose map is in cacheMap, or empty before setCurrentFile picks one.
     * startDownload tags each download with it, so the downloader receiver can tell whether a
     * result still belongs to the current file.
     */
    private String currentFilename = "";

    /**
     * Set by loadCache and cleared by the loader receiver. While it matches, loadCache starts no
     * second load of the same file. It starts as null and onCreate sets it to "".
     */
    private String loadingFilename;

    /**
     * When non-empty, the saver receiver loads this file once the running save ends. loadCache
     * clears it when it starts that same file.
     */
    private String queuedFilename = "";

    /**
     * Name being saved right now. startSaver refuses a second save of the same name until a saver
     * broadcast for it clears the field.
     */
    private String savingFilename;

    /**
     * Wall-clock time of the last status change, load or merge. It is compared with lastSaveTime
     * to decide whether a save is due.
     */
    private long lastChangeTime;

    /**
     * Starts at 0, so the first recorded change always counts as unsaved. It only moves forward on
     * a SAVED broadcast.
     */
    private long lastSaveTime;

    /**
     * Time the running save began. On success it becomes lastSaveTime rather than the finish time.
     */
    private long saveStartTime;

    /**
     * Keys of downloads this service is waiting on. The field is null instead of an empty set,
     * which removePending restores after the last key goes.
     */
    private Set<String> pendingDownloads;

    /**
     * Number of startDownload calls that put the service in the foreground and have not yet been
     * finished by finishDownload.
     */
    private int activeDownloads;

    /**
     * Built once and reused, so each progress update edits the same foreground notification
     * instead of making a new one.
     */
    private NotificationCompat.Builder notificationBuilder;

    private NotificationManager notificationManager;

    /**
     * When non-null, it gets each map status change after the STATUS_CHANGE broadcast has been
     * sent.
     */
    private CacheStatusListener listener;

    /**
     * Each receiver is registered once in onCreate and unregistered and nulled in onDestroy. The
     * null checks in onCreate keep a receiver from being registered twice.
     */
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;

    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Given to every AudioCacheMap this service adopts. It turns the map's delete result into a
     * DELETED broadcast, or into an ERROR broadcast carrying the localized "unable to delete"
     * message with the path.
     */
    private AudioCacheMap.CacheDeleteCallback mapDeleteCallback = (key, path, ok) -> {
        if (ok) {
            broadcastDeleted(key, path);
            return;
        }

        broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
    };

    /**
     * Assigned in onCreate. Every broadcast helper and mapStatusListener depends on it, so none of
     * them may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    /**
     * Declared before mapStatusListener, so the listener cannot be set here. onCreate attaches it.
     */
    AudioCacheMap cacheMap = new AudioCacheMap(mapDeleteCallback);

    /**
     * Records the change time so that saveIfChanged sees unsaved work. It then broadcasts
     * STATUS_CHANGE with the enum name of the status and the key as FILE.
     */
    private CacheStatusListener mapStatusListener = (key, status) -> {
        lastChangeTime = System.currentTimeMillis();

        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.STATUS", status.name());
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);

        if (listener != null) listener.onStatusChanged(key, status);
    };

    /**
     * Drops the set once it is empty, so isPending is false from its null check alone.
     */
    private void removePending(String key) {
        if (pendingDownloads != null) {
            pendingDownloads.remove(key);

            if (pendingDownloads.isEmpty()) {
                pendingDownloads = null;
            }
        }
    }

    /**
     * Every startDownload call that starts the downloader adds one to activeDownloads, and each
     * finished, cancelled or failed download takes one away. The count never goes below zero. When
     * it reaches zero, changes are saved and the foreground notification is removed.
     */
    private void finishDownload() {
        activeDownloads--;

        // Reaching zero means no download of this service is left. The map is saved once for the
        // whole batch rather than after every file.
        if (activeDownloads <= 0) {
            activeDownloads = 0;

            saveIfChanged();

            stopForeground(true);
        }
    }

    /**
     * Used when a finished download was tagged with a cache file other than the current one. It
     * asks AudioCacheUpdater to record the key and path in that file. If any argument is null or
     * empty, nothing is sent.
     */
    private void startUpdater(String cacheFilename, String key, String fromPath, Intent i) {
        if (cacheFilename == null || cacheFilename.isEmpty()) return;
        if (key == null || key.isEmpty()) return;
        if (fromPath == null || fromPath.isEmpty()) return;

        Intent intent = new Intent("com.obvavik.sayyedmetwali.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                getApplicationContext(), AudioCacheUpdater.class);
        // The downloader's extras, such as AUTOPLAY and AUTOPLAY_INTENT, are copied first. The
        // three puts below then override any extras with the same names.
        if (i != null) intent.putExtras(i.getExtras());

        intent.putExtra("com.obvavik.sayyedmetwali.extra.AUDIO_CACHE_FILENAME", cacheFilename);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.KEY", key);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.PATH", fromPath);

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * Process-wide registry of maps by cache filename, shared by every instance of this service.
     * startSaver registers a map here and sends only its filename in the intent.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * An empty or null name is ignored and a null map removes the entry. The map is created on
     * first use; a ConcurrentHashMap cannot hold a null value.
     */
    public static void putCacheMap(String cacheFilename, AudioCacheMap map) {
        if (cacheFilename == null || cacheFilename.length() <= 0) return;

        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (cacheMaps == null) return;

        if (map != null) cacheMaps.put(cacheFilename, map);
        else cacheMaps.remove(cacheFilename);
    }

    /**
     * Returns null for an empty name, before the first put, or when nothing is registered under
     * that name.
     */
    public static AudioCacheMap getCacheMap(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) return null;

        if (cacheMaps == null) return null;

        return cacheMaps.get(cacheFilename);
    }

    /**
     * Saves the current file only when a change is newer than the last completed save.
     */
    private void saveIfChanged() {
        if (!isChangedSinceSave()) return;

        startSaver(currentFilename, cacheMap);
    }

    /**
     * Writes the boolean "notfound_" + name into the private "AudioCacheService" preferences. For
     * "old.cache" the key is "notfound_old.cache". loadForMerge reads it and skips that file from
     * then on. apply() writes it in the background.
     */
    private static void markNotFound(Context context, String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) return;

        String prefName = "AudioCacheService";
        SharedPreferences sp = context.getSharedPreferences(prefName,
                Context.MODE_PRIVATE);
        if (sp == null) return;

        SharedPreferences.Editor editor = sp.edit();
        if (editor == null) return;

        editor.putBoolean("notfound_" + cacheFilename, true);
        editor.apply();
    }

    /**
     * Refuses a null map, an empty name, or a name that is already being saved. Otherwise it
     * registers the map under the name, marks the save as running with its start time, and starts
     * AudioCacheSaver as a foreground service.
     */
    private void startSaver(String cacheFilename, AudioCacheMap cacheMap) {
        if (cacheFilename == null || cacheFilename.length() <= 0) return;
        if (cacheMap == null) return;
        if (cacheFilename.equals(savingFilename)) return;

        Intent intent = new Intent(this, AudioCacheSaver.class);
        putCacheMap(cacheFilename, cacheMap);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILENAME", cacheFilename);
        savingFilename = cacheFilename;
        saveStartTime = System.currentTimeMillis();

        ContextCompat.startForegroundService(this, intent);
    }

    /**
     * If no map is registered under the name, a fresh empty map is adopted, registered and filled
     * later by the loader, and the merge flag has no effect. If a map is registered, it gets this
     * service's callbacks and becomes current. When merge is set and it differs from the present
     * map, the present map's entries are first merged into it.
     */
    private void setCurrentCache(String cacheFilename, boolean merge) {

        AudioCacheMap map = getCacheMap(cacheFilename);
        if (map == null) {
            AudioCacheService.this.cacheMap = new AudioCacheMap(mapDeleteCallback);
            AudioCacheService.this.cacheMap.statusListener = mapStatusListener;

            putCacheMap(cacheFilename, AudioCacheService.this.cacheMap);

            loadCache(cacheFilename);
        } else {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = mapStatusListener;

            if (merge && cacheMap != null && map != cacheMap) map.mergeFrom(cacheMap);

            AudioCacheService.this.cacheMap = map;
        }

        currentFilename = cacheFilename;
    }

    /**
     * Example: a save starts at 900 and its SAVED arrives later, so lastSaveTime becomes 900. A
     * status change at 1000 then still counts as unsaved, because 1000 > 900.
     */
    private boolean isChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Runs when a merge load finishes. The map loaded under another name gets the current map
     * merged in, becomes the current map and is registered under currentFilename. The old name is
     * then retired: its file is handed to a FileCopyTask, it is marked not found, and its registry
     * entry is removed. Returns false for the current name or when nothing was loaded under the
     * name.
     */
    private boolean mergeAndDelete(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) return false;
        if (cacheFilename.equals(currentFilename)) return false;

        AudioCacheMap map = getCacheMap(cacheFilename);

        if (map == null) return false;

        if (map != null) {
            map.deleteCallback = mapDeleteCallback;
            map.statusListener = mapStatusListener;

            if (map != cacheMap && cacheMap != null) map.mergeFrom(cacheMap);

            cacheMap = map;

            putCacheMap(currentFilename, cacheMap);
        }

        // getFileStreamPath resolves the bare name inside the app's private files directory.
        File file = getFileStreamPath(cacheFilename);
        String path = file.getAbsolutePath();

        if (file.exists()) {

            // the result of removing the merged file is ignored
            new FileCopyTask(ok -> {
            }).execute(path);

        }

        // Marks the old name so that later loadForMerge calls do not load it again.
        markNotFound(this, cacheFilename);

        // Only the old name's entry is removed. The adopted map stays registered under
        // currentFilename.
        if (cacheFilename != null && cacheFilename.length() > 0 && cacheMaps != null)
            cacheMaps.remove(cacheFilename);

        return true;
    }

    /**
     * The channel id "audio_cache" must match the channel that onCreate creates on Android O and
     * later.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Cuts at the last '/', and only looks for '\\' when there is no '/'. Examples: "/a/b/c.mp3"
     * gives "c.mp3", "a\\b/c.mp3" gives "c.mp3", "x\\y.mp3" gives "y.mp3", a plain name comes back
     * unchanged, and null gives "".
     */
    static String getFileName(String path) {
        if (path == null) return "";

        int i = path.lastIndexOf('/');
        if (i < 0) i = path.lastIndexOf('\\');
        if (i >= 0) path = path.substring(i + 1);

        return path;
    }

    /**
     * Always saves the current cacheMap, registered under whatever name is given. Passing a name
     * other than currentFilename therefore writes the current entries under that name.
     */
    private void saveCache(String cacheFilename) {
        startSaver(cacheFilename, cacheMap);
    }

    /**
     * Adding a key that is already present leaves the set unchanged.
     */
    private void addPending(String key) {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(key);
    }

    /**
     * Sends an ERROR broadcast with an empty FILE extra and no ERROR_MESSAGE. Receivers cannot
     * tell from it which item failed.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Does nothing for an empty name or a file that is already loading. The result comes back
     * through AudioCacheLoaderReceiver, which adopts the map only if the name is still
     * currentFilename.
     */
    final void loadCache(String cacheFilename) {
        if (cacheFilename == null || cacheFilename.length() <= 0) return;
        if (cacheFilename.equals(loadingFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILENAME", cacheFilename);

        loadingFilename = cacheFilename;

        startService(intent);

        if (cacheFilename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }

    /**
     * These three setters change the current map and are silently ignored after onDestroy has
     * cleared it.
     */
    public final void setProgress(String key, int progress) {
        if (cacheMap != null) cacheMap.setProgress(key, progress);
    }

    public final void setStatus(String key, CacheItem.CacheState status) {
        if (cacheMap != null) cacheMap.setState(key, status);
    }

    final void broadcastDownloaded(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setFlag(String key, boolean flag) {
        if (cacheMap != null) cacheMap.setFlag(key, flag);
    }

    /**
     * Returns true when the key is already pending, already cached with its file on disk, or newly
     * started. It returns false when there is no map, the key is empty, or CacheSettings forbids
     * downloads. A cached entry whose file has vanished falls through and is downloaded again.
     * Each successful start adds one to activeDownloads and one pending key.
     */
    public final boolean startDownload(String key, boolean overwrite, boolean autoplay,
                                       PendingIntent autoplayPendingIntent) {
        if (isPending(key)) return true;

        if (cacheMap == null || key == null || key.length() <= 0) return false;

        if (!overwrite && cacheMap.isCached(key)) {
            String filePath = cacheMap.getFilePath(key);

            // With overwrite off and the file present, no download is made. The item is set READY
            // and ALREADY_IN_CACHE reports the existing path.
            if (new File(filePath).exists()) {
                cacheMap.setState(key, CacheItem.CacheState.READY);

                Intent intent = new Intent();
                intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", key);
                intent.putExtra("com.obvavik.sayyedmetwali.extra.TO_PATH", filePath);

                localBroadcastManager.sendBroadcast(intent);

                return true;
            }
        }

        if (!CacheSettings.canDownload()) return false;

        // The item is QUEUED before FileDownloader starts, so cancelDownload already treats it as
        // cancellable.
        cacheMap.setState(key, CacheItem.CacheState.QUEUED);

        // Creates the cache directory if it is missing. The boolean result is not checked.
        new File(cacheMap.getDirectory()).mkdirs();

        // The generated path is stored and then read back from the map. The intent thus carries
        // the same value that getFilePath will report for this key, whatever form setPath stores
        // it in.
        String toPath = cacheMap.generatePath(key);
        cacheMap.setPath(key, toPath);
        toPath = cacheMap.getFilePath(key);

        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.TO_PATH", toPath);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", autoplay);
        // This tag lets FileDownloaderReceiver see whether the current file changed during the
        // download. If it did, the result goes to AudioCacheUpdater.
        intent.putExtra("com.obvavik.sayyedmetwali.extra.AUDIO_CACHE_FILENAME", currentFilename);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.TIMESTAMP", System.currentTimeMillis());
        if (autoplayPendingIntent != null)
            intent.putExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT", autoplayPendingIntent);

        intent.putExtra("com.obvavik.sayyedmetwali.extra.OVERWRITE", false);

        ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
        unacceptableMimeTypes.add("text/html");

        intent.putStringArrayListExtra("com.obvavik.sayyedmetwali.extra.UNACCEPTABLE_MIME_TYPES",
                unacceptableMimeTypes);

        // The counter rises before the service goes foreground. Every download reposts the same
        // notification id, so concurrent downloads share one notification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;

        startForeground(R.id.audio_download_notification, notification);

        startService(intent);
        // Recorded last. A repeated call for this key then returns true at the top without
        // starting a second download.
        addPending(key);
        return true;
    }

    final void broadcastDeleted(String key, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", key);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.TO_PATH", toPath);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Skips names marked not found and the current file. For any other name, it starts a load
     * flagged MERGE_AND_DELETE. A LOADED reply leads to mergeAndDelete, and FILE_NOT_FOUND leads
     * to markNotFound. loadingFilename is not touched, so this can run beside a normal load.
     */
    public final void loadForMerge(String cacheFilename) {
        if (cacheFilename.length() <= 0) return;
        boolean notFound = false;

        if (cacheFilename.length() > 0) {
            String prefName = "AudioCacheService";
            SharedPreferences sp = getSharedPreferences(prefName,
                    Context.MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + cacheFilename, false);
            }
        }

        if (notFound) return;

        if (cacheFilename.equals(currentFilename)) return;

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILENAME", cacheFilename);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.MERGE_AND_DELETE", true);

        startService(intent);
    }

    final void broadcastErrorMessage(String file, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILE", file);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The same name changes nothing. If there was a current file, its map is registered and saved,
     * and then the new file's map replaces it without merging. If no file was current yet, entries
     * gathered so far are merged into an already registered map for the new name. Without a map,
     * it goes straight to setCurrentCache without merging.
     */
    public final void setCurrentFile(String cacheFilename) {
        if (cacheFilename.length() <= 0) return;

        if (cacheMap != null) {
            if (cacheFilename.equals(currentFilename)) return;

            if (currentFilename != null && currentFilename.length() > 0) {
                putCacheMap(currentFilename, cacheMap);

                saveCache(currentFilename);
            } else {
                setCurrentCache(cacheFilename, true);
                return;
            }
        }

        setCurrentCache(cacheFilename, false);
    }

    /**
     * False for a null key, so callers need no separate check.
     */
    final boolean isPending(String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    /**
     * A plain CacheHelper download: no overwrite and no autoplay.
     */
    @Override
    public final boolean download(String key) {
        return startDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items get a CANCEL request. The state changes later, when
     * FileDownloader's CANCELLED broadcast arrives.
     */
    @Override
    public final void cancelDownload(String key) {
        if (cacheMap == null) return;

        if (key != null && key.length() > 0) {
            CacheItem.CacheState status = cacheMap.getState(key);

            if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.obvavik.sayyedmetwali.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", key);
                intent.putExtra("com.obvavik.sayyedmetwali.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.obvavik.sayyedmetwali.extra.AUDIO_CACHE_FILENAME", currentFilename);

                startService(intent);
            }
        }
    }

    /**
     * Returns false with no map, an empty key, downloads forbidden or an uncached key. Otherwise
     * it returns true before the outcome is known. An empty path does nothing. A missing file
     * clears the flag and sets READY at once. An existing file goes to a FileCopyTask, whose
     * callback does the same plus a DELETED broadcast on success, or broadcasts an error message.
     */
    @Override
    public final boolean deleteCache(final String key) {
        if (this.cacheMap == null) return false;
        if (key == null || key.length() <= 0) return false;
        if (!CacheSettings.canDownload()) return false;

        if (!this.cacheMap.isCached(key)) return false;

        final String path = this.cacheMap.getFilePath(key);

        if (path == null || path.length() <= 0) return true;

        File file = new File(path);

        if (file.exists()) {

            new FileCopyTask(ok -> {

                if (ok) {
                    AudioCacheService.this.cacheMap.setFlag(key, false);
                    AudioCacheService.this.cacheMap.setState(key, CacheItem.CacheState.READY);

                    broadcastDeleted(key, path);
                } else {
                    broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                }
            }).execute(path);

        } else {
            this.cacheMap.setFlag(key, false);
            this.cacheMap.setState(key, CacheItem.CacheState.READY);
        }

        return true;
    }

    /**
     * Without a map, these queries return CacheItem.empty(), false, false and "" rather than null.
     */
    @Override
    public final CacheItem getCacheItem(String key) {
        if (cacheMap != null) return cacheMap.getItem(key);

        return CacheItem.empty();
    }

    @Override
    public final boolean isDownloaded(String key) {
        if (cacheMap != null) return cacheMap.contains(key);

        return false;
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) return cacheMap.isCached(key);

        return false;
    }

    @Override
    public final String getFilePath(String key) {
        if (cacheMap != null) return cacheMap.getFilePath(key);

        return "";
    }

    final void broadcastLoaded(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILENAME", cacheFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String cacheFilename) {
        Intent intent = new Intent();
        intent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.obvavik.sayyedmetwali.extra.FILENAME", cacheFilename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Every bind gets a new LocalBinder holding this service.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<>(this);
    }

    /**
     * On Android O and later, the "audio_cache" channel used by the download notification is
     * created. It is low importance, has no badge, lights or vibration, and is hidden on the lock
     * screen.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache", getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // Attaches the status listener that the field initializer could not set, after replacing a
        // missing or DEFAULT_CACHE_MAP map with a fresh one.
        if (cacheMap == null || cacheMap == AudioCacheMap.DEFAULT_CACHE_MAP)
            cacheMap = new AudioCacheMap(mapDeleteCallback);
        cacheMap.statusListener = mapStatusListener;

        if (downloaderReceiver == null) {
            IntentFilter downloaderIntentFilter = new IntentFilter("com.obvavik.sayyedmetwali.FileDownloader.broadcast.DOWNLOADED");
            downloaderIntentFilter.addAction("com.obvavik.sayyedmetwali.FileDownloader.broadcast.DOWNLOADING");
            downloaderIntentFilter.addAction("com.obvavik.sayyedmetwali.FileDownloader.broadcast.PROGRESS");
            downloaderIntentFilter.addAction("com.obvavik.sayyedmetwali.FileDownloader.broadcast.CANCELLED");
            downloaderIntentFilter.addAction("com.obvavik.sayyedmetwali.FileDownloader.broadcast.ERROR");
            downloaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                localBroadcastManager.registerReceiver(downloaderReceiver, downloaderIntentFilter);
        }

        // Registering the saver and loader receivers also resets their filename guards to "", so
        // no earlier save or load can block new ones.
        if (saverReceiver == null) {
            IntentFilter saverIntentFilter = new IntentFilter("com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);

                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter loaderIntentFilter = new IntentFilter("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);

                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter updaterIntentFilter = new IntentFilter(
                    "com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null)
                localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    /**
     * Guards are reset as their receivers go away, and pending changes are then saved while
     * cacheMap is still set. The map may stay in the static registry, so its callbacks are
     * cleared; otherwise it would keep calling this destroyed service.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;

            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;

            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteCallback = null;
        }

        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the action. SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no
     * FILENAME is given. SAVE_CACHE with ONLY_IF_CHANGED saves only unsaved changes.
     * START_NOT_STICKY means the system does not restart the service on its own after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.obvavik.sayyedmetwali.AudioCache.action.START")) {
            // nothing to do, the service is started
        } else if (action.equals("com.obvavik.sayyedmetwali.AudioCache.action.SAVE_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                cacheFilename = currentFilename;

            boolean onlyIfChanged = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.ONLY_IF_CHANGED", false);

            if (!onlyIfChanged || isChangedSinceSave()) {
                saveCache(cacheFilename);
            }
        } else if (action.equals("com.obvavik.sayyedmetwali.AudioCache.action.LOAD_CACHE")) {
            String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
            if ((cacheFilename == null || cacheFilename.length() == 0) && currentFilename != null && currentFilename.length() > 0)
                cacheFilename = currentFilename;

            loadCache(cacheFilename);
        } else if (action.equals("com.obvavik.sayyedmetwali.AudioCache.action.SET_ITEM")) {
            // not handled
        } else if (action.equals("com.obvavik.sayyedmetwali.AudioCache.action.DOWNLOAD")) {
            String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT");
            startDownload(key, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.obvavik.sayyedmetwali.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");

            deleteCache(key);
        }

        return Service.START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Each branch is a separate if that ends in a return or finishes the broadcast. A broadcast
     * tagged for another cache file is still handled when its key exists in the current map.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = cacheFilename != null && cacheFilename.equals(currentFilename);

            if ("com.obvavik.sayyedmetwali.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.contains(key)) return;

                String toPath = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.TO_PATH");

                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                // Records the key as pending. If startDownload already added it, the set stays
                // unchanged.
                addPending(key);

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.DOWNLOADING");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.obvavik.sayyedmetwali.extra.FROM_URI", key);
                broadcastIntent.putExtra("com.obvavik.sayyedmetwali.extra.TO_PATH", toPath);

                localBroadcastManager.sendBroadcast(broadcastIntent);
            }

            if ("com.obvavik.sayyedmetwali.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                // The download belongs to another cache file and the current map does not know the
                // key. Only AudioCacheUpdater records it, and its SAVED reply finishes the pending
                // key.
                if (!isCurrentFile && !cacheMap.contains(key)) {
                    String toPath = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.TO_PATH");
                    startUpdater(cacheFilename, key, toPath, intent);
                    return;
                }
                String toPath = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.TO_PATH");
                // The flag marks the key as held on disk, and the state is set to DOWNLOADED.
                cacheMap.setFlag(key, true);

                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                // The autoplay intent fires only if its sender set AUTOPLAY. A PendingIntent that
                // was already cancelled is ignored.
                boolean autoplay = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {

                    }
                }

                // Computed before removePending, because isPending is false once the key is gone.
                boolean decrement = isCurrentFile || isPending(key);
                removePending(key);
                broadcastDownloaded(key, toPath);

                if (decrement) finishDownload();

                // The current map knows the key, but the download was tagged for another file.
                // That file is told through the updater as well.
                if (!isCurrentFile) {
                    startUpdater(cacheFilename, key, toPath, intent);
                }
            }

            if ("com.obvavik.sayyedmetwali.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.contains(key)) return;

                // Missing extras read as 0. Both values are cast to int, so sizes above
                // Integer.MAX_VALUE bytes (about 2 GiB) wrap. The notify call uses the foreground
                // id, so it replaces the foreground notification's content.
                long cur = intent.getLongExtra("com.obvavik.sayyedmetwali.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.obvavik.sayyedmetwali.extra.TOTAL_BYTES", 0);
                String filePath = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.TO_PATH");
                String fileName = "";
                if (filePath != null)
                    fileName = getFileName(filePath);

                Notification notification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) total, (int) cur, false).build();

                notificationManager.notify(R.id.audio_download_notification, notification);
            }

            // Sets the state to CANCELLED. The counter is reduced only for current-file or pending
            // downloads, so foreign broadcasts do not touch it.
            if ("com.obvavik.sayyedmetwali.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.contains(key)) return;

                cacheMap.setState(key, CacheItem.CacheState.CANCELLED);

                boolean decrement = isCurrentFile || isPending(key);
                if (decrement) {
                    removePending(key);
                    finishDownload();
                }
            }

            // Sets the state to ERROR and forwards the downloader's message when it has one;
            // otherwise it sends the bare error broadcast.
            if ("com.obvavik.sayyedmetwali.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FROM_URI");
                if (key == null || key.length() <= 0) return;
                if (!isCurrentFile && !cacheMap.contains(key)) return;

                cacheMap.setState(key, CacheItem.CacheState.ERROR);

                String msg = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE");
                if (msg != null && msg.length() > 0) {
                    broadcastErrorMessage(key, msg);
                } else broadcastError();

                boolean decrement = isCurrentFile || isPending(key);
                if (decrement) {
                    removePending(key);
                    finishDownload();
                }
            }
        }
    }

    /**
     * Broadcasts for any name other than the one being saved are ignored. Each outcome clears
     * savingFilename and starts the queued load. Only SAVED moves lastSaveTime, so after a cancel
     * or error the changes stay unsaved and the next saveIfChanged tries again.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
                if (cacheFilename == null) return;
                if (!cacheFilename.equals(savingFilename)) return;

                // Changes made while the save ran are newer than its start and stay unsaved.
                lastSaveTime = saveStartTime;

                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.obvavik.sayyedmetwali.AudioCache.broadcast.SAVED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("com.obvavik.sayyedmetwali.extra.FILENAME", cacheFilename);

                localBroadcastManager.sendBroadcast(broadcastIntent);

                savingFilename = "";
                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
                if (cacheFilename == null) return;
                if (!cacheFilename.equals(savingFilename)) return;

                broadcastCancelled(cacheFilename);

                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }

            if ("com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
                if (cacheFilename == null) return;
                if (!cacheFilename.equals(savingFilename)) return;

                broadcastError();

                savingFilename = "";

                if (queuedFilename != null && queuedFilename.length() > 0) {
                    loadCache(queuedFilename);
                    queuedFilename = "";
                }
            }
        }
    }

    /**
     * Merge loads come back on these same actions, told apart by the MERGE_AND_DELETE extra.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
                if (cacheFilename == null || cacheFilename.length() <= 0) return;

                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.MERGE_AND_DELETE", false);

                // A successful merge bumps the change time so that the merged entries are saved.
                // If nothing was merged, no LOADED broadcast is sent.
                if (mergeAndDelete) {
                    if (mergeAndDelete(cacheFilename)) {
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(cacheFilename);
                    }

                    return;
                }

                if (!cacheFilename.equals(currentFilename)) return;

                // Merging keeps entries recorded while the load was running, such as new download
                // states, by merging them into the loaded map.
                setCurrentCache(cacheFilename, true);

                if (cacheFilename.equals(queuedFilename)) {
                    queuedFilename = "";
                }

                lastChangeTime = System.currentTimeMillis();
                broadcastLoaded(cacheFilename);

                loadingFilename = "";
            }

            if ("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");
                if (cacheFilename == null) return;
                if (!cacheFilename.equals(loadingFilename)) return;

                broadcastCancelled(cacheFilename);

                loadingFilename = "";
            }

            // A missing file in a merge load is marked, so loadForMerge never asks for it again.
            // In a normal load, it is reported as an error if it is the load in progress.
            if ("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {
                    AudioCacheService.markNotFound(AudioCacheService.this, cacheFilename);

                    return;
                }

                if (cacheFilename == null) return;
                if (!cacheFilename.equals(loadingFilename)) return;

                broadcastError();

                loadingFilename = "";
            }

            // Errors of merge loads are dropped without marking, so a later loadForMerge tries the
            // file again.
            if ("com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String cacheFilename = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) return;

                if (cacheFilename == null) return;
                if (!cacheFilename.equals(loadingFilename)) return;

                broadcastError();

                loadingFilename = "";
            }
        }
    }

    /**
     * Handles the results of startUpdater. Only SAVED broadcasts DOWNLOADED and may fire autoplay.
     * For all three outcomes, a key that is still pending is removed and the download counter is
     * reduced.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.KEY");
                if (key == null || key.length() <= 0) return;
                String path = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.PATH");

                boolean autoplay = intent.getBooleanExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY", false);
                if (autoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT");
                    if (autoplayIntent != null) try {
                        autoplayIntent.send();
                    } catch (PendingIntent.CanceledException e) {

                    }
                }

                if (AudioCacheService.this.isPending(key)) {
                    removePending(key);
                    broadcastDownloaded(key, path);

                    finishDownload();
                } else {
                    broadcastDownloaded(key, path);
                }
            }

            if ("com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (AudioCacheService.this.isPending(key)) {
                    removePending(key);

                    finishDownload();
                }
            }

            if ("com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.obvavik.sayyedmetwali.extra.KEY");
                if (key == null || key.length() <= 0) return;

                if (AudioCacheService.this.isPending(key)) {
                    removePending(key);

                    finishDownload();
                }
            }
        }
    }
}
