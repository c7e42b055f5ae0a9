/*
 * Receives fetched track info for one clicked item, fills the owner's trackInfo fields and opens
 * dialog 2. Title and description come from the item, while artist, album and year come from the
 * result when it is not null.
 */
package com.obvavik.sayyedmetwali;

/**
 * Fills the track info panel for the clicked item from fetched metadata.
 */
final class Audio604963_FileInfoCallback implements TrackInfoCallback {

    final Audio604963 owner;

    final AudioItem clickedItem;

    Audio604963_FileInfoCallback(Audio604963 owner, AudioItem clickedItem) {

        this.owner = owner;

        this.clickedItem = clickedItem;

    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {

        // Dialog 3 is closed and the old state is cleared before the fields are set, so the new
        // values come after the clear.
        owner.removeDialog(3);

        owner.clearTrackInfo();

        owner.trackInfoTitle = clickedItem.title;

        // A null result blanks artist, album and year so values from an earlier item do not show.
        if (null != trackInfo) {

            owner.trackInfoArtist = trackInfo.artist;

            owner.trackInfoAlbum = trackInfo.album;

            owner.trackInfoYear = trackInfo.year;

        } else {

            owner.trackInfoArtist = "";

            owner.trackInfoAlbum = "";

            owner.trackInfoYear = "";

        }

        // There is no Shoutcast value on this path, so the field is always emptied.
        owner.trackInfoShoutcast = "";

        owner.trackInfoDescription = clickedItem.description;

        // Views are refreshed before the panel and dialog 2 are shown.
        owner.refreshTrackInfoViews();

        owner.showingTrackInfo = true;

        owner.prepareTrackInfoDialog();

        owner.showDialog(2);

    }

}
