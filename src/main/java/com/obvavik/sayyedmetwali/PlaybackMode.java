/*
 * A single-value enum: STREAM is the only mode it offers.
 */
package com.obvavik.sayyedmetwali;

/**
 * How the user prefers tracks to be played.
 */
public enum PlaybackMode {
    STREAM
}
