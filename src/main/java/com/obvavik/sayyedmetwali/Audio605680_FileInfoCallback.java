/*
 * Receives fetched track info for one clicked item, copies it into the owner's trackInfo fields
 * and opens dialog 2. Title and description always come from the item.
 */
package com.obvavik.sayyedmetwali;

final class Audio605680_FileInfoCallback implements TrackInfoCallback {
		final Audio605680 owner;
		final AudioItem item;

		Audio605680_FileInfoCallback(Audio605680 audio605680, AudioItem item) {
			owner = audio605680;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo) {
			// Dialog 3 is removed and old fields are cleared before the new values are set and
			// dialog 2 is shown.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.trackInfoTitle = item.title;
			// A null result still opens the dialog, with artist, album and year blank rather than
			// null.
			if (trackInfo != null) {
				owner.trackInfoArtist = trackInfo.artist;
				owner.trackInfoAlbum = trackInfo.album;
				owner.trackInfoYear = trackInfo.year;
			} else {
				owner.trackInfoArtist = "";
				owner.trackInfoAlbum = "";
				owner.trackInfoYear = "";
			}
			// The field is emptied whether or not track info arrived, since this callback has no
			// Shoutcast value.
			owner.trackInfoShoutcast = "";
			owner.trackInfoDescription = item.description;
			// Views are refreshed before the flag is set and dialog 2 opens, so the dialog shows
			// the new values.
			owner.refreshTrackInfoViews();
			owner.showingTrackInfo = true;
			owner.prepareTrackInfoDialog();
			owner.showDialog(2);
		}
	}
