/*
 * Single-method interface, so a lambda or method reference can receive the tags.
 */
package com.obvavik.sayyedmetwali;

/**
 * Receives the tags of a file on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo trackInfo);
}
