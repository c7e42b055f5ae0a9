/*
 * Persists an in-memory cache map to private storage on request; AudioCacheLoader reads the same
 * file format back. The map must already be registered with AudioCacheService under the requested
 * name, because this service looks it up there rather than receiving it in the intent. Requests
 * run one at a time on the IntentService worker thread, and each ends with one local broadcast.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map registered with AudioCacheService.putCacheMap under FILENAME to that file in
 * the app's files dir, then reports SAVED or ERROR with FILENAME. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService {

    static final String BROADCAST_SAVED = "com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.SAVED";
    static final String BROADCAST_ERROR = "com.obvavik.sayyedmetwali.AudioCacheSaver.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.obvavik.sayyedmetwali.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification uses the "audio_cache" channel made by AudioCacheService, which starts
     * this service.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // Foreground starts in onCreate, before any request is handled. The id is an R.id
        // resource, so it differs from the updater's notification.
        startForeground(R.id.audio_cache_saver_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);

        // ERROR is the default, so a name with no registered map reports ERROR without opening any
        // file.
        String result = BROADCAST_ERROR;
        AudioCacheMap map = AudioCacheService.getCacheMap(cacheFilename);
        if (map != null) {
            // MODE_PRIVATE without MODE_APPEND replaces the file's old contents from the start.
            try (OutputStream out = openFileOutput(cacheFilename, MODE_PRIVATE)) {
                map.writeTo(out);
                result = BROADCAST_SAVED;
            } catch (IOException e) {
                result = BROADCAST_ERROR;
            }
        }

        Intent report = new Intent(result);
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA_FILENAME, cacheFilename);

        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
