/*
 * Runnable that opens dialog 2 for a clicked item when no metadata is available, filling only the
 * title and description from the item.
 */
package com.obvavik.sayyedmetwali;

/**
 * Fallback when no metadata is fetched: shows only the item's title and description.
 */
final class Audio371668_FileOpenFailedRunnable implements Runnable {

    final Audio371668 owner;

    final AudioItem clickedItem;

    Audio371668_FileOpenFailedRunnable(Audio371668 owner, AudioItem clickedItem) {

        this.owner = owner;

        this.clickedItem = clickedItem;

    }

    @Override
    public final void run() {

        owner.removeDialog(3);

        owner.clearTrackInfo();

        // prepareTrackInfoDialog runs before the fields are set here, while refreshTrackInfoViews
        // still runs after them, so the views show the new values.
        owner.prepareTrackInfoDialog();

        owner.trackInfoTitle = clickedItem.title;

        // Artist, album, year and trackInfoShoutcast are blanked rather than left from an earlier
        // item.
        owner.trackInfoArtist = "";

        owner.trackInfoAlbum = "";

        owner.trackInfoYear = "";

        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = clickedItem.description;

        owner.refreshTrackInfoViews();

        // The flag is set before showDialog(2), as in the metadata callback.
        owner.showingTrackInfo = true;

        owner.showDialog(2);

    }

}
