package com.obvavik.sayyedmetwali;

/**
 * Callback for loading one clicked item's playlist entry.
 */
final class Audio604963$16 implements MetadataFetchTask.PlaylistLoadCallback {

    final Audio604963 owner;

    final AudioItem clickedItem;

    Audio604963$16(Audio604963 owner, AudioItem clickedItem) {

        this.owner = owner;

        this.clickedItem = clickedItem;

    }

    @Override
    public final void onResult(PlaylistItemResult playlistItemResult) {

        owner.showTrackInfoDialog(clickedItem, playlistItemResult);

    }

    @Override
    public final void onError(String html, int errorCode) {

        // Only codes -3 and -1 keep the returned HTML on the owner. Every other code is ignored.
        switch (errorCode) {

            case -3:
            case -1:

                owner.lastBadHtml = html;

                break;

        }

    }

}
