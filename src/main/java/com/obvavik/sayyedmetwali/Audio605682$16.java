package com.obvavik.sayyedmetwali;

final class Audio605682$16
implements MetadataFetchTask.PlaylistLoadCallback {
    final AudioItem item;
    final Audio605682 owner;

    Audio605682$16(Audio605682 audio605682, AudioItem item) {
        this.owner = audio605682;
        this.item = item;
    }

    @Override
    public final void onResult(PlaylistItemResult info) {
        this.owner.showTrackInfo(this.item, info);
    }

    @Override
    public final void onError(String responseBody, int statusCode) {
        // Only status codes -3 and -1 keep the response body. Any other failure is ignored.
        if (statusCode != -3 && statusCode != -1) {
            return;
        }
        this.owner.lastBadHtml = responseBody;
    }
}
