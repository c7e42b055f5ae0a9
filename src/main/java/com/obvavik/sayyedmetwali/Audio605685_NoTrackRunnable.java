/*
 * Ends an Audio605685 track info lookup that produced nothing: the loading dialog 3 goes away and
 * a long toast reports the failure.
 */
package com.obvavik.sayyedmetwali;

import android.widget.Toast;

final class Audio605685_NoTrackRunnable implements Runnable {
    final Audio605685 owner;
    Audio605685_NoTrackRunnable(Audio605685 activity) {
        owner = activity;
    }
    @Override
    public final void run() {
        // Removes dialog 3, then shows a long toast.
        owner.removeDialog(3);
        Toast.makeText(owner,R.string.unable_to_get_track_info,Toast.LENGTH_LONG).show();
    }
}
