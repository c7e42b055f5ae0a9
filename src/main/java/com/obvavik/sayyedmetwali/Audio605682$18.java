package com.obvavik.sayyedmetwali;

final class Audio605682$18
implements Runnable {
    final AudioItem item;
    final Audio605682 this$0;

    Audio605682$18(Audio605682 audio605682, AudioItem item) {
        this.this$0 = audio605682;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, with all other fields empty.
        this.this$0.removeDialog(3);
        this.this$0.dismissLoadingState();
        // This runs before showingTrackInfo is set to true, so it sees the previous value.
        this.this$0.updateTrackInfoState();
        this.this$0.trackInfoTitle = this.item.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.item.description;
        this.this$0.applyTrackInfoText();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
