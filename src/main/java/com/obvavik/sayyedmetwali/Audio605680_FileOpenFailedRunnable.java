/*
 * Fallback used when no metadata is available for a clicked item.
 */
package com.obvavik.sayyedmetwali;

/**
 * Fallback that opens dialog 2 with only the item's title and description. All other fields are
 * empty.
 */
final class Audio605680_FileOpenFailedRunnable implements Runnable {
		final Audio605680 owner;
		final AudioItem item;
		
		Audio605680_FileOpenFailedRunnable(Audio605680 audio605680, AudioItem item) {
			owner = audio605680;
			this.item = item;
		}

		@Override
		public final void run() {
			owner.removeDialog(3);
			owner.clearTrackInfo();
			// prepareTrackInfoDialog runs before the fields are filled, and refreshTrackInfoViews
			// runs after them.
			owner.prepareTrackInfoDialog();				
			owner.trackInfoTitle = item.title;
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.showDialog(2);
		}
	}
