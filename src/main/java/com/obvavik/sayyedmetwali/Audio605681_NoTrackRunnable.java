/*
 * A Runnable that ends a failed track info lookup for an Audio605681 screen by closing dialog 3
 * and showing a toast. It must run on the main thread, since it touches dialogs.
 */
package com.obvavik.sayyedmetwali;

import android.widget.Toast;

final class Audio605681_NoTrackRunnable implements Runnable {
    final Audio605681 audio;

    Audio605681_NoTrackRunnable(Audio605681 audio) {
        this.audio = audio;
    }

    @Override
    public final void run() {
        // Dismisses dialog 3 and reports the failure in a long toast.
        audio.removeDialog(3);

        // The activity itself serves as the toast's context.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
