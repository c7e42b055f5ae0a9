/*
 * Tests the background metadata tasks against the local HTTP server and Robolectric's shadow media
 * retriever. MetadataFetchTask reads a stream's status page and reports either a filled result or
 * an error code followed by the shared empty result. FileMetadataTask and AudioInfoTask read tags
 * through MediaMetadataRetriever. Every task goes through run, which waits for the background work
 * and then drains the main looper, so the callbacks have fired before the assertions.
 */
package com.obvavik.sayyedmetwali;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MetadataTasksTest {
    /**
     * The stream path itself is never served; the tests serve the status page at /7.html on the
     * same host.
     */
    private static final String STREAM = LocalHttpServer.BASE + "/stream";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Records what a PlaylistLoadCallback is told, in order. */
    private static class Recorder implements MetadataFetchTask.PlaylistLoadCallback {
        /**
         * Error calls are stored as "url code" strings and results as the objects themselves, so
         * one list keeps the order of both kinds.
         */
        final List<Object> calls = new ArrayList<>();

        @Override
        public void onResult(PlaylistItemResult result) {
            calls.add(result);
        }

        @Override
        public void onError(String streamUrl, int errorCode) {
            calls.add(streamUrl + " " + errorCode);
        }
    }

    @SafeVarargs
    private static <P> void run(AsyncTask<P, ?, ?> task, P... params) throws Exception {
        task.execute(params);
        // get() blocks until doInBackground is done. onPostExecute is posted to the main looper,
        // which Robolectric does not run by itself, so idle() is what delivers the callback.
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void streamStatusComesFromTheServersStatusPage() throws Exception {
        final PlaylistItemResult[] got = new PlaylistItemResult[1];
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html",
                    "<html><body>3,1,9,32,2,128,Artist - Song, live</body></html>");
            run(new MetadataFetchTask(new MetadataFetchTask.Listener() {
                @Override
                public void onMetadataLoaded(PlaylistItemResult result) {
                    got[0] = result;
                }
            }), STREAM);
        }
        PlaylistItemResult r = got[0];
        assertEquals("Artist - Song, live", r.getSongTitle());
        assertEquals(3, r.currentListeners);
        assertEquals(1, r.status);
        assertEquals(9, r.peakListeners);
        assertEquals(32, r.maxListeners);
        assertEquals(2, r.uniqueListeners);
        assertEquals(128, r.bitrate);
    }

    @Test
    public void aPageThatIsNotAStatusPageReportsTheStreamWithCodeMinus3ThenAnEmptyResult()
            throws Exception {
        Recorder bad = new Recorder();
        try (LocalHttpServer server = new LocalHttpServer()) {
            server.serve("/7.html", "text/html", "<html><body>Not found here</body></html>");
            run(new MetadataFetchTask(bad), STREAM);
        }
        assertEquals(STREAM + " -3", bad.calls.get(0));
        // assertSame: the empty result is one shared instance, not a new empty object.
        assertSame(PlaylistItemResult.empty(), bad.calls.get(1));
    }

    @Test
    public void aServerWithoutStatusPageAndAnUnreachableHostGiveTheirCodes() throws Exception {
        Recorder noPage = new Recorder();
        try (LocalHttpServer server = new LocalHttpServer()) {
            // Nothing is served, so the status page answers 404, reported as -1. Port 1 on the
            // loopback has no listener, so the connection fails and gives -2.
            run(new MetadataFetchTask(noPage), STREAM);
        }
        Recorder unreachable = new Recorder();
        run(new MetadataFetchTask(unreachable), "http://127.0.0.1:1/stream");

        assertEquals(STREAM + " -1", noPage.calls.get(0));
        assertEquals("http://127.0.0.1:1/stream -2", unreachable.calls.get(0));
        assertSame(PlaylistItemResult.empty(), unreachable.calls.get(1));
    }

    @Test
    public void tagsOfAnAssetArriveAsTrackInfo() throws Exception {
        File file = folder.newFile("a.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // The 64 bytes are only there so that offset 16 and length 32 fall inside the file.
            out.write(new byte[64]);
        }
        AssetFileDescriptor afd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 16, 32);
        // The retriever has no AssetFileDescriptor source: the task gives it the fd, offset and length.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), 16, 32);
        // The metadata is keyed by that exact fd, offset and length, so a task that passed the
        // whole file or other bounds would find no tags.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        final TrackInfo[] got = new TrackInfo[1];

        run(new FileMetadataTask(new TrackInfoCallback() {
            @Override
            public void onTrackInfo(TrackInfo trackInfo) {
                got[0] = trackInfo;
            }
        }), afd);

        assertEquals("Song", got[0].title);
        assertEquals("Singer", got[0].artist);
        // No album was registered, so it stays null.
        assertNull(got[0].album);
        assertEquals("1999", got[0].year);
    }

    @Test
    public void tagsOfARemoteFileReachAStreamListenerAsTheSongTitle() throws Exception {
        String url = LocalHttpServer.BASE + "/a.mp3";
        // No server is running; the shadow answers from what is registered for this URL's
        // DataSource.
        DataSource source = DataSource.toDataSource(url);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        final PlaylistItemResult[] got = new PlaylistItemResult[1];

        run(new AudioInfoTask(new MetadataFetchTask.Listener() {
            @Override
            public void onMetadataLoaded(PlaylistItemResult result) {
                got[0] = result;
            }
        }), url);

        // The listener gets the tags joined as artist, title and album, with " - " between them.
        assertEquals("Singer - Song - Album", got[0].getSongTitle());
    }

    @Test
    public void unreadableTagsGiveNulls() throws Exception {
        String url = LocalHttpServer.BASE + "/broken.mp3";
        // Registering an exception makes setting this data source throw, as if the file were not
        // audio.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url),
                new IllegalArgumentException("not audio"));
        final List<String> got = new ArrayList<>();

        run(new AudioInfoTask(new MetadataGetter() {
            @Override
            public void onGetMetadata(String title, String album, String artist, String year) {
                got.add(title + album + artist + year);
            }
        }), url);

        // String concatenation turns each of the four null tags into "null".
        assertEquals("nullnullnullnull", got.get(0));
    }
}
