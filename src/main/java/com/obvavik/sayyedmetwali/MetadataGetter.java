/*
 * A single-method callback, so a lambda or anonymous class can take the four tags.
 */
package com.obvavik.sayyedmetwali;

/**
 * Receives the tags of a file as four strings, each null when it could not be read. Callers must
 * not rely on being called on the UI thread.
 */
public interface MetadataGetter {
    void onGetMetadata(String title, String album, String artist, String year);
}
