/*
 * Receives the outcome of loading one clicked item's playlist entry. A result is passed with the
 * item to the owner's showTrackInfoDialog. On error, only the stream URL is recorded, and only for
 * two codes.
 */
package com.obvavik.sayyedmetwali;

/**
 * Callback for loading one clicked item's playlist entry.
 */
final class Audio604963_MetadataLoadCallback implements MetadataFetchTask.PlaylistLoadCallback {

    final Audio604963 owner;

    final AudioItem clickedItem;

    Audio604963_MetadataLoadCallback(Audio604963 owner, AudioItem clickedItem) {

        this.owner = owner;

        this.clickedItem = clickedItem;

    }

    @Override
    public final void onResult(PlaylistItemResult playlistItemResult) {

        // The owner does all display work, and this callback only forwards the item and result.
        owner.showTrackInfoDialog(clickedItem, playlistItemResult);

    }

    @Override
    public final void onError(String streamUrl, int errorCode) {

        // Only ERROR_BAD_PAGE and ERROR_NO_STATUS_PAGE keep the stream URL on the owner. Every other
        // code is ignored.
        switch (errorCode) {

            case MetadataFetchTask.ERROR_BAD_PAGE:
            case MetadataFetchTask.ERROR_NO_STATUS_PAGE:

                // Each matching error overwrites the stored URL, so the last failing one is kept.
                owner.lastBadStreamUrl = streamUrl;

                break;

        }

    }

}
