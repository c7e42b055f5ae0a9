/*
 * Runs HTTP downloads in an IntentService, which handles queued intents one at a time on a worker
 * thread. Each request carries its source url, which also serves as the cancellation key, a target
 * path and a timestamp. Cancellation works by recording a time per key in cancelTimes on the main
 * thread; the worker compares it with each request's timestamp before starting and after every
 * buffer read. Results go out as local broadcasts built by createReport, so every report can be
 * matched to its request by filename, url and path.
 */
package com.obvavik.sayyedmetwali;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request at a time, and reports DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED or ERROR by local broadcast. Every report names the
 * AUDIO_CACHE_FILENAME, FROM_URI and TO_PATH of its request.
 */
public class FileDownloader extends IntentService {

    static final String ACTION_CANCEL = "com.obvavik.sayyedmetwali.FileDownloader.action.CANCEL";

    static final String BROADCAST_DOWNLOADING = "com.obvavik.sayyedmetwali.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.obvavik.sayyedmetwali.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.obvavik.sayyedmetwali.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.obvavik.sayyedmetwali.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.obvavik.sayyedmetwali.FileDownloader.broadcast.ERROR";

    static final String EXTRA_FROM_URI = "com.obvavik.sayyedmetwali.extra.FROM_URI";
    static final String EXTRA_TO_PATH = "com.obvavik.sayyedmetwali.extra.TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = "com.obvavik.sayyedmetwali.extra.ACCEPT_HEADER";
    static final String EXTRA_AUTOPLAY = "com.obvavik.sayyedmetwali.extra.AUTOPLAY";
    static final String EXTRA_AUTOPLAY_INTENT = "com.obvavik.sayyedmetwali.extra.AUTOPLAY_INTENT";
    static final String EXTRA_AUDIO_CACHE_FILENAME = "com.obvavik.sayyedmetwali.extra.AUDIO_CACHE_FILENAME";
    static final String EXTRA_TIMESTAMP = "com.obvavik.sayyedmetwali.extra.TIMESTAMP";
    static final String EXTRA_OVERWRITE = "com.obvavik.sayyedmetwali.extra.OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.obvavik.sayyedmetwali.extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = "com.obvavik.sayyedmetwali.extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = "com.obvavik.sayyedmetwali.extra.TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = "com.obvavik.sayyedmetwali.extra.ERROR_MESSAGE";

    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download does not flood receivers.
     */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Key -> time of its last CANCEL. A request for that key made at or before that time is
     * cancelled. Written on the main thread, read on the worker thread.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * CANCEL is noted here, on arrival, so that it reaches a download already running; it is then
     * queued like any request so the service still stops when the queue is done.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A CANCEL with no TIMESTAMP uses its arrival time, so it covers every request for the key
        // stamped up to now; one with no FROM_URI records nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String key = intent.getStringExtra(EXTRA_FROM_URI);
            if (key != null)
                cancelTimes.put(key, intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The cancel was already recorded in onStartCommand, so its queued copy has nothing left
        // to do.
        if (ACTION_CANCEL.equals(intent.getAction())) return;

        download(intent);
    }

    private boolean isCancelled(String key, long timestamp) {
        Long cancelTime = cancelTimes.get(key);
        // A cancel recorded at 1000 cancels requests stamped 900 or 1000 but not a later one
        // stamped 1100, so a download can be asked for again after a cancel. A request without
        // TIMESTAMP counts as 0 and is cancelled by any cancel recorded for its key.
        return cancelTime != null && cancelTime >= timestamp;
    }

    private Intent createReport(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies the three identifying extras from the request; missing ones come through as null.
        intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, request.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME));
        intent.putExtra(EXTRA_FROM_URI, request.getStringExtra(EXTRA_FROM_URI));
        intent.putExtra(EXTRA_TO_PATH, request.getStringExtra(EXTRA_TO_PATH));
        return intent;
    }

    private void report(String action, Intent request) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(createReport(action, request));
    }

    private void reportDownloaded(Intent request) {
        Intent intent = createReport(BROADCAST_DOWNLOADED, request);
        // AUTOPLAY is always passed on, and the autoplay PendingIntent only when the request had
        // one.
        intent.putExtra(EXTRA_AUTOPLAY, request.getBooleanExtra(EXTRA_AUTOPLAY, false));
        PendingIntent autoplayIntent = request.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
        if (autoplayIntent != null) intent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reportError(Intent request, String message) {
        Intent intent = createReport(BROADCAST_ERROR, request);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void reportProgress(Intent request, long progressBytes, long totalBytes) {
        Intent intent = createReport(BROADCAST_PROGRESS, request);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        // An unknown length sends no TOTAL_BYTES.
        if (totalBytes > 0) intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);

        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /**
     * The body is written to TO_PATH + ".part" and renamed when complete, so a file at TO_PATH is
     * always whole. Without OVERWRITE, a file already there counts as downloaded.
     */
    private void download(Intent request) {
        String key = request.getStringExtra(EXTRA_FROM_URI);
        String toPath = request.getStringExtra(EXTRA_TO_PATH);
        String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
        long timestamp = request.getLongExtra(EXTRA_TIMESTAMP, 0);
        boolean overwrite = request.getBooleanExtra(EXTRA_OVERWRITE, false);
        ArrayList<String> unacceptableMimeTypes = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);

        // Checked before any file or network work, so a request cancelled while it waited in the
        // queue only reports CANCELLED.
        if (isCancelled(key, timestamp)) {
            report(BROADCAST_CANCELLED, request);
            return;
        }

        File file = new File(toPath);
        // No connection is opened in this case; the DOWNLOADED report still carries the request's
        // autoplay extras.
        if (!overwrite && file.exists()) {
            reportDownloaded(request);
            return;
        }

        File partFile = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(key).openConnection();
            if (accept != null) connection.setRequestProperty("Accept", accept);

            // getResponseCode sends the request; any status other than 200 ends it with an error
            // message such as HTTP 404 Not Found.
            int responseCode = connection.getResponseCode();
            if (responseCode != HttpURLConnection.HTTP_OK) {
                reportError(request, "HTTP " + responseCode + " " + connection.getResponseMessage());
                return;
            }

            String contentType = connection.getContentType();
            if (contentType != null && unacceptableMimeTypes != null) {
                // Parameters are dropped and the type is lowercased before the lookup:
                // "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be lowercase
                // to match.
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                if (unacceptableMimeTypes.contains(mimeType)) {
                    reportError(request, "Unacceptable content type " + contentType);
                    return;
                }
            }

            // getContentLength gives -1 when the server sends no length, and reportProgress then
            // leaves TOTAL_BYTES out.
            long totalBytes = connection.getContentLength();

            // DOWNLOADING goes out only after the status and type checks pass, just before the
            // body is read.
            report(BROADCAST_DOWNLOADING, request);

            boolean cancelled = false;
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                // Starting at 0 makes the first chunk report at once; after that there is at most
                // one PROGRESS per interval, so the last bytes may arrive with no PROGRESS before
                // DOWNLOADED.
                long lastProgressTime = 0;

                for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
                    // Checked after every read of up to 8 KB, so a cancel takes effect within one
                    // buffer; the chunk just read is not written.
                    if (isCancelled(key, timestamp)) {
                        cancelled = true;
                        break;
                    }

                    out.write(buffer, 0, n);
                    progressBytes += n;

                    long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLIS) {
                        reportProgress(request, progressBytes, totalBytes);
                        lastProgressTime = now;
                    }
                }
            }

            // The streams are closed by now, so the partial file can be deleted.
            if (cancelled) {
                partFile.delete();
                report(BROADCAST_CANCELLED, request);
                return;
            }

            // The rename is the step that makes the file appear at toPath; a failed rename goes
            // through the IOException path, which deletes the part file.
            if (!partFile.renameTo(file)) throw new IOException("Unable to write " + toPath);

            reportDownloaded(request);
        } catch (IOException e) {
            // Any I/O failure, including a connection dropped in the middle of the body, removes
            // the partial file and reports the exception text.
            partFile.delete();
            reportError(request, e.toString());
        } finally {
            // Runs on every return path, including the early error returns.
            if (connection != null) connection.disconnect();
        }
    }
}
