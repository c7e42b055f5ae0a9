/*
 * Repeats a task on the main looper every 500 ms: tick runs the task and then posts itself again,
 * so the loop continues until stop removes it.
 */
package com.obvavik.sayyedmetwali;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread at a steady beat between start() and stop(), such as toggling a
 * view's visibility to make it blink.
 */
public class BlinkController {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkController(Runnable task) {
        this.task = task;
    }

    /** Starts the beat; a second start restarts it rather than adding another. */
    public void start() {
        handler.removeCallbacks(tick);
        // The first run comes one interval after start, not at once.
        handler.postDelayed(tick, INTERVAL_MILLIS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
