/*
 * Marks one downloaded track in a persisted cache map and writes the map back, one request at a
 * time on the IntentService worker thread. When AudioCacheService has a map registered under the
 * file name, that live map is changed, so its other users see the entry at once. Otherwise a
 * private copy is read from the file, changed, written and then dropped. Each SET_DOWNLOADED
 * request ends with one local broadcast.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH in the cache map file AUDIO_CACHE_FILENAME
 * (the map registered under that name, else the file's own contents) and writes the file back.
 * Reports SAVED or ERROR carrying the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT).
 * Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {

    static final String ACTION_SET_DOWNLOADED = "com.obvavik.sayyedmetwali.AudioCacheUpdater.action.SET_DOWNLOADED";

    static final String BROADCAST_SAVED = "com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.obvavik.sayyedmetwali.AudioCacheUpdater.broadcast.ERROR";

    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvavik.sayyedmetwali.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_KEY = "com.obvavik.sayyedmetwali.extra.KEY";
    static final String EXTRA_PATH = "com.obvavik.sayyedmetwali.extra.PATH";

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    /**
     * The notification uses the "audio_cache" channel made by AudioCacheService, which starts
     * this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        startForeground(R.id.audio_cache_updater_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Other actions are dropped silently, with no report.
        if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) return;

        String cacheFilename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
        String key = intent.getStringExtra(EXTRA_KEY);
        String path = intent.getStringExtra(EXTRA_PATH);

        String result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
            if (map == null) {
                // When nothing is registered, the file is read into a throwaway map, which is not
                // registered afterwards. A missing file means this write creates it.
                map = new AudioCacheMap(null);
                try (InputStream in = openFileInput(cacheFilename)) {
                    map.readFrom(in);
                } catch (FileNotFoundException e) {
                    // a file not written yet starts empty
                }
            }

            // Only the file's name is stored; for example "/x/audio_cache/1f_a.mp3" is kept as
            // "1f_a.mp3".
            map.setPath(key, path);
            map.setFlag(key, true);
            // setState goes last, so a status listener, which is told only when the state changes,
            // finds the path and flag already set.
            map.setState(key, CacheItem.CacheState.DOWNLOADED);

            // The map changes above come before the write, so if this write throws, a registered
            // map stays updated while the report says ERROR.
            try (OutputStream out = openFileOutput(cacheFilename, MODE_PRIVATE)) {
                map.writeTo(out);
            }
            result = BROADCAST_SAVED;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }

        Intent report = new Intent(result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request is copied, so the receiver gets back KEY, PATH and the
        // autoplay extras it sent.
        report.putExtras(intent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
