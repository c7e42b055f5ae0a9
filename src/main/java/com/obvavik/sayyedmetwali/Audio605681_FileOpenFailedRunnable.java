/*
 * Runnable that opens dialog 2 for a clicked item when no metadata is available. It uses the same
 * static clear and prepare helpers on Audio605681 as the metadata callback.
 */
package com.obvavik.sayyedmetwali;

final class Audio605681_FileOpenFailedRunnable implements Runnable {
    final Audio605681 audio;

    final AudioItem item;

    Audio605681_FileOpenFailedRunnable(Audio605681 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void run() {
        // Shows the item's title and description with every fetched field blank. Dialog 3 is
        // removed before dialog 2 is shown.
        audio.removeDialog(3);

        Audio605681.clearTrackInfo(audio);

        // Unlike the metadata callback, preparation runs here before the fields are written.
        Audio605681.prepareTrackInfoDialog(audio);

        audio.trackInfoTitle = this.item.title;

        audio.trackInfoArtist = "";

        audio.trackInfoAlbum = "";

        audio.trackInfoYear = "";

        audio.trackInfoShoutcast = "";

        audio.trackInfoDescription = this.item.description;

        // Views are refreshed after all fields are set, so they show the blanks and the item's
        // values.
        audio.refreshTrackInfoViews();

        audio.showingTrackInfo = true;

        audio.showDialog(2);
    }
}
