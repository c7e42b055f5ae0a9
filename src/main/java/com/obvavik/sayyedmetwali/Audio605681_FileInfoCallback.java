/*
 * Receives fetched track info for one clicked item, writes it into the owner's trackInfo fields
 * and opens dialog 2. Clearing and dialog preparation go through static methods on Audio605681
 * that take the instance.
 */
package com.obvavik.sayyedmetwali;

final class Audio605681_FileInfoCallback implements TrackInfoCallback {
    final Audio605681 audio;

    final AudioItem item;

    Audio605681_FileInfoCallback(Audio605681 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown.
        audio.removeDialog(3);

        // State is cleared before any field is written, so the assignments below come after the
        // clear.
        Audio605681.clearTrackInfo(audio);

        this.audio.trackInfoTitle = this.item.title;

        // Without track info, these fields are set to empty strings rather than null. Title and
        // description always come from the item.
        if (trackInfo != null) {
            audio.trackInfoArtist = trackInfo.artist;

            audio.trackInfoAlbum = trackInfo.album;

            audio.trackInfoYear = trackInfo.year;
        } else {
            audio.trackInfoArtist = "";

            audio.trackInfoAlbum = "";

            audio.trackInfoYear = "";
        }

        // Cleared, since this path sets no value for it.
        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = this.item.description;

        // Views are refreshed with the new values before the flag is set and dialog 2 is shown.
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;

        // Dialog preparation runs after the refresh on this path.
        Audio605681.prepareTrackInfoDialog(audio);

        audio.showDialog(2);
    }
}
