/*
 * Shows the tags read for one playlist item in Audio605685's track info dialog. It writes the
 * owner's trackInfo fields directly. The owner's helpers are static methods that take the owner,
 * called in the order clear, fill, refresh, then prepare and show.
 */
package com.obvavik.sayyedmetwali;

final class Audio605685_FileInfoCallback implements TrackInfoCallback {
    final Audio605685 owner;
    final AudioItem item;
    Audio605685_FileInfoCallback(Audio605685 activity,AudioItem item) {
        owner = activity;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed first and dialog 2 shown last, after the fields it reads are set. A
        // null trackInfo gives empty strings, not nulls.
        owner.removeDialog(3);
        Audio605685.clearTrackInfo(owner);
        // The title comes from the playlist item, never from trackInfo.
        owner.trackInfoTitle=item.title;
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio605685.refreshTrackInfoViews(owner);
        // This is set before prepareTrackInfoDialog so that call sees true.
        owner.showingTrackInfo=true;
        Audio605685.prepareTrackInfoDialog(owner);
        owner.showDialog(2);
    }
}
