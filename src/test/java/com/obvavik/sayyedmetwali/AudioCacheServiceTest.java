/*
 * Tests AudioCacheService through its start intents and the methods its screens call, such as
 * isCached, getFilePath and setStatus. Each test records the suffix of every cache broadcast, in
 * order, in heard. AsyncTasks run inline on submit. The IntentServices the cache service starts
 * (download, save, load) are taken from the started-service queue and run on the test thread, with
 * the main looper idled between them so broadcasts arrive in order.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Drives AudioCacheService through its intents and binder methods. The services it starts are
 * taken from the started-service queue and run on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Common prefix of the action, extra and broadcast names used here.
     */
    private static final String P = "com.obvavik.sayyedmetwali.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private BroadcastReceiver receiver;
    private ServiceController<AudioCacheService> controller;
    private AudioCacheService service;

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter();
        // One filter takes all six cache broadcasts, so heard gives their overall order.
        for (String b : new String[]{"DOWNLOADING", "DOWNLOADED", "DELETED", "SAVED", "LOADED", "ERROR"})
            filter.addAction(P + "AudioCache.broadcast." + b);
        // Intents carrying the default category match only filters that list it, so the filter
        // includes it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the broadcast name after the prefix is kept, for example "DOWNLOADED".
                heard.add(intent.getAction().substring((P + "AudioCache.broadcast.").length()));
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // With tasks run on the calling thread, each send finishes the service's background steps
        // before it returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        controller = Robolectric.buildService(AudioCacheService.class).create();
        service = controller.get();
    }

    // LocalBroadcastManager outlives the test: its receivers must go.
    @After
    public void tearDown() {
        controller.destroy();
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    private void send(String action, String key) {
        Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
        // The FROM_URI extra is the cache key, which here is the track's full URL; SAVE_CACHE and
        // LOAD_CACHE pass none.
        if (key != null) intent.putExtra(P + "extra.FROM_URI", key);
        service.onStartCommand(intent, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs each service started so far (and those they lead to), delivering broadcasts between. */
    private void runStarted() throws Exception {
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            // asSubclass throws if a started service is not an IntentService, so an unexpected
            // start fails the test rather than being skipped.
            Class<? extends IntentService> type = Class.forName(started.getComponent().getClassName())
                    .asSubclass(IntentService.class);
            // handleIntent runs onHandleIntent with the intent the controller was built from.
            Robolectric.buildIntentService(type, started).create().handleIntent();
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void download(String key) throws Exception {
        send("DOWNLOAD", key);
        runStarted();
    }

    @Test
    public void downloadCachesTheFileAndReportsIt() throws Exception {
        String key = LocalHttpServer.BASE + "/track.mp3";
        // Closing the server at the end of the block means later requests to it fail, which the
        // failure test relies on.
        try (LocalHttpServer server = new LocalHttpServer().serve("/track.mp3", "audio/mpeg", "mp3 bytes")) {
            download(key);
        }

        assertTrue(service.isCached(key));
        CacheItem item = service.getCacheItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        File file = new File(service.getFilePath(key));
        assertEquals("mp3 bytes", new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // the screens ask with the entry's fileName
        assertEquals(file.getPath(), service.getFilePath(item.fileName));
        assertEquals(List.of("DOWNLOADING", "DOWNLOADED"), heard);
        // The download ran in the foreground and left it when done.
        assertTrue(shadowOf(service).isForegroundStopped());

        // asked again: it is in the cache, and no download notification stays behind
        download(key);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void failedDownloadsEndInError() throws Exception {
        String missing = LocalHttpServer.BASE + "/missing.mp3";
        String page = LocalHttpServer.BASE + "/page";
        String down = LocalHttpServer.BASE + "/down.mp3";
        // Three failures: a path the server does not serve, an HTML page, and a URL asked for
        // after the server closed.
        try (LocalHttpServer server = new LocalHttpServer().serve("/page", "text/html; charset=utf-8", "<html/>")) {
            download(missing);
            download(page);
        }
        download(down);

        for (String key : new String[]{missing, page, down}) {
            assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(key).state);
            assertFalse(service.isCached(key));
            // A failed download leaves no partial file at the entry's path.
            assertFalse(new File(service.getFilePath(key)).exists());
        }
        assertTrue(heard.contains("ERROR"));
        assertFalse(heard.contains("DOWNLOADED"));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        String key = LocalHttpServer.BASE + "/track.mp3";
        try (LocalHttpServer server = new LocalHttpServer().serve("/track.mp3", "audio/mpeg", "mp3 bytes")) {
            download(key);
        }
        File file = new File(service.getFilePath(key));
        assertTrue(file.exists());

        send("DELETE", key);

        assertFalse(file.exists());
        assertFalse(service.isCached(key));
        // Deleting puts the entry back to READY instead of dropping it.
        assertEquals(CacheItem.CacheState.READY, service.getCacheItem(key).state);
        assertTrue(heard.contains("DELETED"));
    }

    @Test
    public void saveThenLoadGivesBackTheMap() throws Exception {
        // The cache is read from and written to this file; the loader run right after finds
        // nothing to read.
        service.setCurrentFile("test_cache.dat");
        runStarted(); // nothing saved yet: the loader finds no file
        String key = LocalHttpServer.BASE + "/kept.mp3";
        service.setStatus(key, CacheItem.CacheState.DOWNLOADED);
        service.setFlag(key, true);
        service.setProgress(key, 42);

        send("SAVE_CACHE", null);
        // a change while the saver runs is still to be saved after it
        Thread.sleep(2);
        service.setStatus(LocalHttpServer.BASE + "/later.mp3", CacheItem.CacheState.QUEUED);
        runStarted();
        assertTrue(heard.contains("SAVED"));
        // ONLY_IF_CHANGED still starts a saver, because the QUEUED change came after the first
        // save.
        service.onStartCommand(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.ONLY_IF_CHANGED", true), 0, 1);
        assertEquals(AudioCacheSaver.class.getName(), shadowOf(app).peekNextStartedService().getComponent().getClassName());
        runStarted();
        AudioCacheMap saved = AudioCacheService.getCacheMap("test_cache.dat");

        send("LOAD_CACHE", null);
        Intent load = shadowOf(app).getNextStartedService();
        // The loader is run by hand so the map can be read before the main looper delivers LOADED.
        Robolectric.buildIntentService(AudioCacheLoader.class, load).create().handleIntent();
        AudioCacheMap loaded = AudioCacheService.getCacheMap("test_cache.dat");
        // Loading builds a new map from the file instead of reusing the saved object.
        assertNotSame(saved, loaded);
        CacheItem item = loaded.getItem(key);
        assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
        assertTrue(item.isDownloaded);
        assertEquals(42, item.progress);

        // Only after idling does the service hear LOADED and take the loaded map as its own.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.contains("LOADED"));
        assertSame(loaded, service.cacheMap);
    }
}
