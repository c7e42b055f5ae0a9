/*
 * Failure path for a track info request. It needs only the owner, which hosts the dialog and
 * serves as the toast's context.
 */
package com.obvavik.sayyedmetwali;

import android.widget.Toast;

/**
 * Closes dialog 3 and reports the failure with a long toast.
 */
final class Audio371668_NoTrackRunnable implements Runnable {

    final Audio371668 owner;

    Audio371668_NoTrackRunnable(Audio371668 owner) {

        this.owner = owner;

    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();

    }

}
