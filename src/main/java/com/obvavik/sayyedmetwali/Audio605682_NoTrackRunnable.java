/*
 * Failure handler for an Audio605682 track info lookup that found no track. It closes dialog 3 and
 * shows the unable_to_get_track_info message, using the activity as the toast's context.
 */
package com.obvavik.sayyedmetwali;

import android.widget.Toast;

final class Audio605682_NoTrackRunnable
implements Runnable {
    final Audio605682 owner;

    Audio605682_NoTrackRunnable(Audio605682 audio605682) {
        this.owner = audio605682;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info field is changed.
        this.owner.removeDialog(3);
        Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
