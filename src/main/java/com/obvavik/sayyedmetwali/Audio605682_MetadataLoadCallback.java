/*
 * Routes the outcome of a MetadataFetchTask started for one playlist item back to its Audio605682
 * owner. A result goes to showTrackInfo together with the item, and some errors leave the failing
 * stream URL on the owner.
 */
package com.obvavik.sayyedmetwali;

final class Audio605682_MetadataLoadCallback
implements MetadataFetchTask.PlaylistLoadCallback {
    final AudioItem item;
    final Audio605682 owner;

    Audio605682_MetadataLoadCallback(Audio605682 audio605682, AudioItem item) {
        this.owner = audio605682;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistItemResult info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String streamUrl, int errorCode) {
        // Only ERROR_BAD_PAGE and ERROR_NO_STATUS_PAGE keep the stream URL; other errors are ignored.
        if (errorCode != MetadataFetchTask.ERROR_BAD_PAGE && errorCode != MetadataFetchTask.ERROR_NO_STATUS_PAGE) {
            return;
        }
        // Each qualifying error overwrites the field, so only the latest failing stream is kept.
        this.owner.lastBadStreamUrl = streamUrl;
    }
}
