/*
 * Receives the tags read for one playlist item and shows them in the Audio605682 track info
 * dialog. It writes the owner's trackInfo fields, has the owner refresh its views, then swaps
 * dialog 3 for dialog 2. The other Audio605682 callbacks also write these fields, so whichever of
 * them runs last decides what dialog 2 shows.
 */
package com.obvavik.sayyedmetwali;

final class Audio605682_FileInfoCallback
implements TrackInfoCallback {
    final AudioItem item;
    final Audio605682 owner;

    Audio605682_FileInfoCallback(Audio605682 audio605682, AudioItem item) {
        this.owner = audio605682;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the loading state cleared before dialog 2 is shown.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // The title always comes from the playlist item. Any title inside trackInfo is not used.
        this.owner.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so text from a previous track is not shown
        // again.
        if (trackInfo != null) {
            this.owner.trackInfoArtist = trackInfo.artist;
            this.owner.trackInfoAlbum = trackInfo.album;
            this.owner.trackInfoYear = trackInfo.year;
        } else {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // Every field must be assigned before this call, which applies them to the text.
        this.owner.refreshTrackInfoViews();
        // This is set before prepareTrackInfoDialog, so on this path that call sees true. The
        // file-open failure path calls it while the flag still holds its old value.
        this.owner.showingTrackInfo = true;
        this.owner.prepareTrackInfoDialog();
        this.owner.showDialog(2);
    }
}
