/*
 * One step of the cache map's life cycle, run on IntentService's worker thread one request at a
 * time. Each request ends with exactly one local broadcast, so a receiver waiting on a FILENAME
 * always hears back. The MERGE_AND_DELETE flag is not acted on here; it is only carried to the
 * receiver.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache map file FILENAME from the app's files dir into a new map, registers it with
 * AudioCacheService.putCacheMap under that name, then reports LOADED, FILE_NOT_FOUND or ERROR.
 * Each report echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    static final String BROADCAST_LOADED = "com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.LOADED";
    static final String BROADCAST_FILE_NOT_FOUND = "com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
    static final String BROADCAST_ERROR = "com.obvavik.sayyedmetwali.AudioCacheLoader.broadcast.ERROR";

    static final String EXTRA_FILENAME = "com.obvavik.sayyedmetwali.extra.FILENAME";
    static final String EXTRA_MERGE_AND_DELETE = "com.obvavik.sayyedmetwali.extra.MERGE_AND_DELETE";

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cacheFilename = intent.getStringExtra(EXTRA_FILENAME);

        String result;
        // A fresh map is built for each request. Nothing already registered under this name is
        // read or merged here.
        AudioCacheMap map = new AudioCacheMap(null);
        try (InputStream in = openFileInput(cacheFilename)) {
            map.readFrom(in);

            // The map is registered only after the whole file has been read, so a failed read
            // registers nothing.
            AudioCacheService.putCacheMap(cacheFilename, map);
            result = BROADCAST_LOADED;
        } catch (FileNotFoundException e) {
            result = BROADCAST_FILE_NOT_FOUND;
        } catch (IOException e) {
            result = BROADCAST_ERROR;
        }

        Intent report = new Intent(result);
        // A receiver's IntentFilter must list CATEGORY_DEFAULT for this broadcast to match it.
        report.addCategory(Intent.CATEGORY_DEFAULT);
        report.putExtra(EXTRA_FILENAME, cacheFilename);
        report.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));

        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(report);
    }
}
