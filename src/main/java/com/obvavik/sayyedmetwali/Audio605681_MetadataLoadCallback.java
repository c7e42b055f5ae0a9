/*
 * Handles the outcome of loading one clicked item's playlist entry. A result goes with the item to
 * showStreamTrackInfo, and an error may record the stream URL.
 */
package com.obvavik.sayyedmetwali;

final class Audio605681_MetadataLoadCallback implements MetadataFetchTask.PlaylistLoadCallback {
    final AudioItem item;

    final Audio605681 audio;

    Audio605681_MetadataLoadCallback(Audio605681 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onResult(PlaylistItemResult itemResult) {
        // The item and result are forwarded unchanged, and the owner does the display work.
        audio.showStreamTrackInfo(this.item, itemResult);
    }

    /**
     * Only ERROR_BAD_PAGE and ERROR_NO_STATUS_PAGE keep the URL, in lastBadStreamUrl; other codes are ignored.
     */
    @Override
    public final void onError(String streamUrl, int errorType) {
        if(errorType == MetadataFetchTask.ERROR_BAD_PAGE || errorType == MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            // A later matching error overwrites this, so only the last URL is kept.
            audio.lastBadStreamUrl = streamUrl;

            return;
        }
    }
}
