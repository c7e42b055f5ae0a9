/*
 * Fallback for when a playlist item's file can't be opened to read its tags: it shows dialog 2 for
 * the Audio605682 owner with only what the item itself carries. It removes the loading dialog 3,
 * resets and refills the owner's shared trackInfo fields, and refreshes the views before showing
 * dialog 2.
 */
package com.obvavik.sayyedmetwali;

final class Audio605682_FileOpenFailedRunnable
implements Runnable {
    final AudioItem item;
    final Audio605682 owner;

    Audio605682_FileOpenFailedRunnable(Audio605682 audio605682, AudioItem item) {
        this.owner = audio605682;
        this.item = item;
    }

    @Override
    public final void run() {
        // Shows only the item's title and description, with all other fields empty.
        this.owner.removeDialog(3);
        this.owner.clearTrackInfo();
        // This runs before showingTrackInfo is set to true, so it sees the previous value.
        this.owner.prepareTrackInfoDialog();
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        // This is called after all six fields are set, so the views show this item and not values
        // left from the previous one.
        this.owner.refreshTrackInfoViews();
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
