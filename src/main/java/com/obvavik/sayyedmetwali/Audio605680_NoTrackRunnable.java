/*
 * Runnable for the case where track info could not be fetched. It holds only the owner.
 */
package com.obvavik.sayyedmetwali;

import android.widget.Toast;

final class Audio605680_NoTrackRunnable implements Runnable {
		final Audio605680 owner;

		Audio605680_NoTrackRunnable(Audio605680 audio605680) {
			owner = audio605680;
		}

		@Override
		public final void run() {
			// Closes dialog 3 and reports by toast that track info was unavailable.
			owner.removeDialog(3);
			// The owner serves as the toast's context.
			Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
