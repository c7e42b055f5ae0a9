/*
 * Fallback for an Audio605685 item whose file can't be opened. The loading dialog 3 is replaced by
 * dialog 2, which holds only the item's own title and description.
 */
package com.obvavik.sayyedmetwali;

final class Audio605685_FileOpenFailedRunnable implements Runnable {
    final Audio605685 owner;
    final AudioItem item;
    Audio605685_FileOpenFailedRunnable(Audio605685 activity,AudioItem item) {
        owner = activity;
        this.item = item;
    }
    @Override
    public final void run() {
        // Same end state as a null track info. Only the title and description come from the item;
        // the other info fields are empty.
        owner.removeDialog(3);
        Audio605685.clearTrackInfo(owner);
        // This runs before the fields are refilled and before showingTrackInfo becomes true, the
        // reverse of the order in Audio605685_FileInfoCallback.
        Audio605685.prepareTrackInfoDialog(owner);
        owner.trackInfoTitle=item.title;
        owner.trackInfoArtist="";
        owner.trackInfoAlbum="";
        owner.trackInfoYear="";
        owner.trackInfoShoutcast="";
        owner.trackInfoDescription=item.description;
        // All six fields are set by now, so nothing from an earlier track reaches the views.
        Audio605685.refreshTrackInfoViews(owner);
        owner.showingTrackInfo=true;
        owner.showDialog(2);
    }
}
