package com.obvavik.sayyedmetwali;

final class Audio605680$17 implements TrackInfoCallback {
		final Audio605680 owner;
		final AudioItem item;

		Audio605680$17(Audio605680 audio605680, AudioItem item) {
			owner = audio605680;
			this.item = item;
		}

		@Override
		public final void onTrackInfoLoaded(TrackInfo trackInfo) {
			// Dialog 3 is removed and old fields are cleared before the new values are set and
			// dialog 2 is shown.
			owner.removeDialog(3);
			owner.clearTrackInfo();
			owner.trackTitle = item.title;
			// A null result still opens the dialog, with artist, album and year blank rather than
			// null.
			if (trackInfo != null) {
				owner.trackArtist = trackInfo.artist;
				owner.trackAlbum = trackInfo.album;
				owner.trackYear = trackInfo.year;
			} else {
				owner.trackArtist = "";
				owner.trackAlbum = "";
				owner.trackYear = "";
			}
			owner.trackShoutcast = "";
			owner.trackDescription = item.description;
			owner.applyTrackInfo();
			owner.showingTrackInfo = true;
			owner.refreshTrackInfoView();
			owner.showDialog(2);
		}
	}
