/*
 * Fixed switches for caching, read through static getters; since both constants are true, every
 * getter returns true.
 */
package com.obvavik.sayyedmetwali;

/**
 * The cache settings. The app has no settings screen, so caching and starting queued downloads
 * are always on.
 */
public final class CacheSettings {

    private static final boolean CACHE_ENABLED = true;

    private static final boolean QUEUE_DOWNLOAD_ENABLED = true;

    private CacheSettings() {
    }

    public static boolean isCacheEnabled() {
        return CACHE_ENABLED;
    }

    /**
     * Whether downloads left QUEUED may be started.
     */
    public static boolean isQueueDownloadEnabled() {
        // Queued downloads need caching on as well as their own switch.
        return CACHE_ENABLED && QUEUE_DOWNLOAD_ENABLED;
    }

    /**
     * The service's gate for downloading and deleting cached files.
     */
    public static boolean canDownload() {
        return CACHE_ENABLED;
    }
}
