/*
 * Drives each screen's playlist manager, an IntentService, through expand, save, load and cancel,
 * and checks what it reports. Intents are built the way the screens build them, with actions and
 * extras under per-screen prefixes. They are handed straight to onHandleIntent by reflection, so
 * each call runs synchronously on the calling thread. Results are read from the local broadcasts
 * that listen collects and received reads, and from the STATUS entry the manager keeps in its
 * shared preferences. Playlist state is static on each manager class, so tests set it before
 * acting and read it afterwards.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra name; EXTRA + "STATUS" is the status extra on broadcasts.
     */
    private static final String EXTRA = "com.obvavik.sayyedmetwali.PlaylistManager.extra.";
    /**
     * A PLS body with two entries: the first has a title and length 30, the second has no title
     * and length -1. Both file names are relative.
     */
    private static final String PLS = "[playlist]\nFile1=one.ogg\nTitle1=One\nLength1=30\nFile2=two.ogg\nLength2=-1\nNumberOfEntries=2\n";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shared by all receivers registered through listen; received empties it.
     */
    private final List<Intent> broadcasts = new ArrayList<>();

    /** Listens for the five broadcasts of screen NNN's manager. */
    private void listen(String screen) {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
            filter.addAction(prefix(screen) + "broadcast." + name);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    private static String prefix(String screen) {
        return "com.obvavik.sayyedmetwali.Audio" + screen + ".PlaylistManager.";
    }

    /** The broadcast names received since the last call, e.g. "PLAYLIST_SAVED", or "ERROR:status". */
    private List<String> received() {
        // LocalBroadcastManager delivers sendBroadcast calls later on the main thread, so the
        // looper is drained first or the list would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : broadcasts) {
            // Keeps the text after the last dot: ...broadcast.PLAYLIST_NOT_LOADED becomes
            // PLAYLIST_NOT_LOADED, and with a STATUS extra of STALE the entry reads
            // PLAYLIST_NOT_LOADED:STALE.
            String name = intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1);
            String status = intent.getStringExtra(EXTRA + "STATUS");
            names.add(status != null ? name + ":" + status : name);
        }
        broadcasts.clear();
        return names;
    }

    static Intent intent(String screen, String action, Class<?> manager) {
        // An explicit intent to the manager class, so no filter matching is involved. The file
        // name follows the screen, e.g. Audio605685_playlist.json.
        return new Intent(prefix(screen) + "action." + action, null, RuntimeEnvironment.getApplication(), manager)
                .putExtra(EXTRA + "FILENAME", "Audio" + screen + "_playlist.json");
    }

    /** The EXPAND intent as the screens send it, saving afterwards. */
    static Intent expandIntent(String screen, Class<?> manager) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = intent(screen, "EXPAND", manager).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (String array : new String[] { "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES" }) {
            // Resource names follow the screen: FILES gives Audio605685_track_files and
            // TRACK_TYPES gives Audio605685_track_types. getIdentifier returns 0 for a name that
            // does not exist.
            String name = "Audio" + screen + "_track_" + (array.equals("TRACK_TYPES") ? "types" : array.toLowerCase());
            intent.putExtra(EXTRA + array + "_RES_ID", app.getResources().getIdentifier(name, "array", app.getPackageName()));
        }
        return intent;
    }

    /** The empty playlist an activity hands its manager before EXPAND. */
    static Playlist template(String screen) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.name = "Audio" + screen + "/playlist_839375_350134_" + screen;
        builder.activityClassName = "com.obvavik.sayyedmetwali.Audio" + screen;
        return builder.build();
    }

    private static String status(String screen) {
        // The preferences file name is the prefix without its trailing dot, e.g.
        // com.obvavik.sayyedmetwali.Audio605685.PlaylistManager.
        return RuntimeEnvironment.getApplication().getSharedPreferences(prefix(screen).substring(0, prefix(screen).length() - 1), 0)
                .getString("STATUS", null);
    }

    static IntentService create(Class<? extends IntentService> manager) {
        // create() runs onCreate only and starts no intent; intents arrive through handle or, for
        // CANCEL, onStartCommand.
        return Robolectric.buildIntentService(manager).create().get();
    }

    static void handle(IntentService service, Intent intent) throws Exception {
        // getDeclaredMethod finds only a method declared on the manager class itself, not an
        // inherited one, so a manager without its own onHandleIntent throws NoSuchMethodException
        // here.
        Method onHandleIntent = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
    }

    @Test
    public void everyManagerExpandsSavesLoadsAndSavesAgain() throws Exception {
        // Each row holds the screen number, the manager class, and the static setter that hands it
        // the template playlist; the setter's name differs between managers.
        Object[][] managers = {
                { "371668", Audio371668_PlaylistManager.class, (Consumer<Playlist>) Audio371668_PlaylistManager::setCurrentPlaylist },
                { "604963", Audio604963_PlaylistManager.class, (Consumer<Playlist>) Audio604963_PlaylistManager::setCurrentPlaylist },
                { "605680", Audio605680_PlaylistManager.class, (Consumer<Playlist>) Audio605680_PlaylistManager::setLastPlaylist },
                { "605681", Audio605681_PlaylistManager.class, (Consumer<Playlist>) Audio605681_PlaylistManager::setCurrentPlaylist },
                { "605682", Audio605682_PlaylistManager.class, (Consumer<Playlist>) Audio605682_PlaylistManager::setLoadedPlaylist },
                { "605685", Audio605685_PlaylistManager.class, (Consumer<Playlist>) Audio605685_PlaylistManager::setCurrentPlaylist },
        };
        try (LocalHttpServer server = new LocalHttpServer()) {
            for (Object[] row : managers) {
                String screen = (String) row[0];
                @SuppressWarnings("unchecked") Class<? extends IntentService> manager = (Class<? extends IntentService>) row[1];
                @SuppressWarnings("unchecked") Consumer<Playlist> setPlaylist = (Consumer<Playlist>) row[2];
                // The PLS body is served under an .m3u path with the PLS content type.
                server.serve("/Audio" + screen + "/playlist.m3u", "audio/x-scpls", PLS);
                listen(screen);
                IntentService service = create(manager);
                // EXPAND works on the playlist the manager already holds, so the template is set
                // first.
                setPlaylist.accept(template(screen));

                handle(service, expandIntent(screen, manager));
                // SAVE_AFTER_EXPANDING makes one EXPAND produce two broadcasts in this order. The
                // file it writes is what LOAD reads next, so the steps cannot be reordered.
                assertEquals(screen, List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), received());
                handle(service, intent(screen, "LOAD", manager));
                assertEquals(screen, List.of("PLAYLIST_LOADED"), received());
                // FRESH after a load and SAVED after a save are read from the preferences, not
                // from the broadcast.
                assertEquals(screen, "FRESH", status(screen));
                handle(service, intent(screen, "SAVE", manager));
                assertEquals(screen, List.of("PLAYLIST_SAVED"), received());
                assertEquals(screen, "SAVED", status(screen));
            }
        }
        // What 605685 saved and loaded: the two assets, the live stream and the two PLS entries.
        Playlist loaded = Audio605685_PlaylistManager.getCurrentPlaylist();
        assertEquals("com.obvavik.sayyedmetwali.Audio605685", loaded.id);
        assertEquals(5, loaded.size());
        assertEquals("One", loaded.getItem(3).title);
        // Index 3 is the PLS entry with a length, and index 4 is the one with length -1.
        assertTrue(loaded.getItem(3).isDownloadable() && loaded.getItem(4).type.isLiveStream());
        // The relative name two.ogg is resolved against the folder of the served playlist URL.
        assertEquals("http://127.0.0.1:18080/Audio605685/two.ogg", loaded.getUri(4));
    }

    @Test
    public void loadRejectsAPlaylistOlderThanTheMaxAgeAndAMissingFile() throws Exception {
        listen("605685");
        IntentService service = create(Audio605685_PlaylistManager.class);
        File file = new File(app.getFilesDir(), "Audio605685_playlist.json");
        Playlist playlist = new Playlist.Builder("com.obvavik.sayyedmetwali.Audio605685", "Audio605685/p")
                .addTracks(new String[] { "a.ogg" }, new String[] { "A" }, new String[] { "" }, new String[] { "asset" }).build();
        new Playlist.PlaylistLoader(playlist).save(app, file.getName());

        Intent load = intent("605685", "LOAD", Audio605685_PlaylistManager.class);
        // A copy of load with a one-minute limit; the file was just saved, so it passes.
        handle(service, new Intent(load).putExtra(EXTRA + "MAX_AGE_MILLISECS", 60000L));
        assertEquals(List.of("PLAYLIST_LOADED"), received());
        assertTrue(Audio605685_PlaylistManager.getCurrentPlaylist().isEqualTo(playlist));

        // Saved two days ago: too old for the default of one day, fine without a limit (0).
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // 2L keeps the product in long arithmetic: 2 * 24 * 60 * 60 * 1000 = 172,800,000 ms.
        json.put("timestamp", System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000);
        Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
        handle(service, load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:STALE"), received());
        assertEquals(PlaylistStatus.STALE, Audio605685_PlaylistManager.readStatus(app));
        // The manager's own load intent loads the same two-day-old file.
        handle(service, Audio605685_PlaylistManager.createLoadIntent(app, file.getName()));
        assertEquals(List.of("PLAYLIST_LOADED"), received());

        // With the file gone, the same load reports NOT_FOUND instead of STALE.
        assertTrue(file.delete());
        handle(service, load);
        assertEquals(List.of("PLAYLIST_NOT_LOADED:NOT_FOUND"), received());
    }

    @Test
    public void expandWithTheServerDownIsAnErrorAndSavingNoPlaylistToo() throws Exception {
        listen("605685");
        IntentService service = create(Audio605685_PlaylistManager.class);
        Audio605685_PlaylistManager.setCurrentPlaylist(template("605685"));
        // No server is open, so fetching the remote playlist fails.
        handle(service, expandIntent("605685", Audio605685_PlaylistManager.class));
        assertEquals(List.of("ERROR:ERROR_EXPANDING"), received());
        assertFalse(Audio605685_PlaylistManager.isLoadingOrExpanding(app));
        // The failed expansion leaves the template's zero tracks in place.
        assertEquals(0, Audio605685_PlaylistManager.getCurrentPlaylist().size());

        Audio605685_PlaylistManager.setCurrentPlaylist(null);
        handle(service, intent("605685", "SAVE", Audio605685_PlaylistManager.class));
        assertEquals(List.of("ERROR:ERROR_SAVING"), received());
    }

    @Test
    public void cancelStopsAnExpansionWaitingOnTheServer() throws Exception {
        listen("605685");
        IntentService service = create(Audio605685_PlaylistManager.class);
        Audio605685_PlaylistManager.setCurrentPlaylist(template("605685"));
        try (ServerSocket silent = new ServerSocket()) {
            // A server that takes the request and never answers.
            silent.setReuseAddress(true);
            silent.bind(new InetSocketAddress("127.0.0.1", LocalHttpServer.PORT));
            // The expansion runs on its own thread because it blocks in the request while the test
            // thread must send CANCEL.
            Thread worker = new Thread(() -> {
                try {
                    handle(service, expandIntent("605685", Audio605685_PlaylistManager.class));
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
            worker.start();
            try (Socket request = silent.accept()) {
                // Once the request is read, the worker waits for the answer.
                BufferedReader lines = new BufferedReader(new InputStreamReader(request.getInputStream(), StandardCharsets.UTF_8));
                // Reads request lines up to the blank line that ends the headers.
                while (!lines.readLine().isEmpty()) { }
                // CANCEL goes through onStartCommand on the test thread while the worker is still
                // inside onHandleIntent.
                service.onStartCommand(intent("605685", "CANCEL", Audio605685_PlaylistManager.class), 0, 1);
                // The request socket stays open until after the join, so the worker can only
                // finish because of the cancel, not because the connection closed; 20 s bounds the
                // wait.
                worker.join(20000);
            }
            assertFalse(worker.isAlive());
        }
        assertEquals(List.of("ERROR:CANCELLED_EXPANDING"), received());
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio605685_PlaylistManager.readStatus(app));
        // SAVE_AFTER_EXPANDING was set, but a cancelled expansion must write no file.
        assertFalse(new File(app.getFilesDir(), "Audio605685_playlist.json").exists());
    }
}
