package com.obvavik.sayyedmetwali;

final class Audio605682$17
implements TrackInfoCallback {
    final AudioItem item;
    final Audio605682 this$0;

    Audio605682$17(Audio605682 audio605682, AudioItem item) {
        this.this$0 = audio605682;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is closed and the loading state cleared before dialog 2 is shown.
        this.this$0.removeDialog(3);
        this.this$0.dismissLoadingState();
        this.this$0.trackInfoTitle = this.item.title;
        // A null result clears artist, album and year, so text from a previous track is not shown
        // again.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The Shoutcast field is always cleared for this path.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        // Every field must be assigned before this call, which applies them to the text.
        this.this$0.applyTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.updateTrackInfoState();
        this.this$0.showDialog(2);
    }
}
