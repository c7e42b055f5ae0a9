/*
 * Makes one HTTP request in doInBackground for the status page on the stream's own host and port.
 * It reads at most a few kilobytes and parses the body into a PlaylistItemResult, or it records an
 * error code in a field. onPostExecute reads those fields on the main thread. On failure it
 * reports the error to the callback and swaps in the empty result. In every case it hands one
 * result to whichever of callback or listener the constructor set. AsyncTask runs an instance only
 * once, so these fields serve a single run.
 */
package com.obvavik.sayyedmetwali;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Fetches the status of a live stream's server for the stream URL given to execute(). The server
 * (Shoutcast style) publishes it at /7.html on the stream's host and port, as one line in the
 * page's body:
 * CURRENTLISTENERS,STATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE.
 * The result arrives on the main thread. When the status cannot be had, a PlaylistLoadCallback
 * first gets onError with the stream URL and an error code; then every listener gets
 * {@link PlaylistItemResult#empty()}.
 */
public class MetadataFetchTask extends MetadataLoader<String> {

    /** The server answered, but has no status page (any HTTP status other than 200). */
    public static final int ERROR_NO_STATUS_PAGE = -1;
    /** The server could not be reached, or the page could not be read. */
    public static final int ERROR_CONNECTION = -2;
    /** The page is not a status page: its body is not the seven comma-separated fields. */
    public static final int ERROR_BAD_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;
    // A status page is one short line; a longer answer is not one (it may be the stream itself).
    private static final int MAX_PAGE_BYTES = 4096;
    /**
     * DOTALL lets the body span lines, and the greedy group runs to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body>(.*)</body>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /** The stream status, or an error for a stream whose status page could not be used. */
    public interface PlaylistLoadCallback {
        void onResult(PlaylistItemResult result);

        /**
         * @param streamUrl the stream URL whose status page failed; the screens keep it for codes -1
         *            and -3 (saved as "LastBad7Html") and do not ask that URL again
         * @param errorCode {@link #ERROR_NO_STATUS_PAGE}, {@link #ERROR_CONNECTION} or
         *            {@link #ERROR_BAD_PAGE}
         */
        void onError(String streamUrl, int errorCode);
    }

    /** The stream status only; an error gives {@link PlaylistItemResult#empty()}. */
    public interface Listener {
        void onMetadataLoaded(PlaylistItemResult result);
    }

    /**
     * Each constructor sets one of these and leaves the other null; onPostExecute branches on
     * callback.
     */
    private final PlaylistLoadCallback callback;
    private final Listener listener;
    /**
     * Written in doInBackground and read in onPostExecute. result stays null on every failure,
     * which is how onPostExecute detects one.
     */
    private String streamUrl;
    private PlaylistItemResult result;
    private int errorCode;

    public MetadataFetchTask(PlaylistLoadCallback callback) {
        this.callback = callback;
        this.listener = null;
    }

    public MetadataFetchTask(Listener listener) {
        this.callback = null;
        this.listener = listener;
    }

    @Override
    protected Void doInBackground(String... urls) {
        // Only the first URL is used; execute with no argument throws
        // ArrayIndexOutOfBoundsException in the background.
        streamUrl = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(streamUrl);
            // Keeps the stream's protocol, host and port but replaces its path and query.
            // getPort() is -1 when the URL names no port, which URL treats as the protocol's
            // default.
            URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) page.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // The server sends its pages only to browsers; any other client is sent the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // The request is made here, so a refused or timed-out connection surfaces as
            // IOException and ends in ERROR_CONNECTION instead.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                errorCode = ERROR_NO_STATUS_PAGE;
                return null;
            }
            // readPage returns null for an oversized page and parse passes that null on, so an
            // overlong answer is reported as ERROR_BAD_PAGE.
            result = parse(readPage(connection.getInputStream()));
            if (result == null) {
                errorCode = ERROR_BAD_PAGE;
            }
        } catch (IOException e) {
            errorCode = ERROR_CONNECTION;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        if (result == null) {
            if (callback != null) {
                callback.onError(streamUrl, errorCode);
            }
            result = PlaylistItemResult.empty();
        }
        if (callback != null) {
            callback.onResult(result);
        } else {
            listener.onMetadataLoaded(result);
        }
    }

    /** The page as text, or null when it is longer than a status page. */
    private static String readPage(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int count;
            while ((count = in.read(buffer)) != -1) {
                page.write(buffer, 0, count);
                // Checked after each chunk, so a page of exactly 4096 bytes passes. An endless
                // stream is cut off after a few reads and is not read to its end.
                if (page.size() > MAX_PAGE_BYTES) {
                    return null;
                }
            }
            // Decoded as UTF-8 whatever charset the server declares.
            return page.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /** The status in the page's body, or null when the page is not a status page. */
    private static PlaylistItemResult parse(String page) {
        if (page == null) {
            return null;
        }
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The song title is last, so commas in it stay in it.
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        try {
            // Any field that is not an integer, including an empty one, makes the whole page count
            // as bad.
            return new PlaylistItemResult(
                    Integer.parseInt(fields[0].trim()),
                    Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()),
                    Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()),
                    Integer.parseInt(fields[5].trim()),
                    fields[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
