/*
 * Passes the outcome of a MetadataFetchTask for one playlist item to Audio605685. Results go to
 * showTrackInfo with the item, and the stream URL of qualifying errors goes to lastBadStreamUrl.
 */
package com.obvavik.sayyedmetwali;

final class Audio605685_MetadataLoadCallback implements MetadataFetchTask.PlaylistLoadCallback {
    final Audio605685 owner;
    final AudioItem item;
    Audio605685_MetadataLoadCallback(Audio605685 activity,AudioItem item) {
        owner = activity;
        this.item = item;
    }
    @Override
    public final void onResult(PlaylistItemResult result) {
        owner.showTrackInfo(item,result);
    }
    @Override
    public final void onError(String streamUrl,int code) {
        // Only codes -1 and -3 keep the stream URL as lastBadStreamUrl. Other codes are ignored.
        if ((code == MetadataFetchTask.ERROR_NO_STATUS_PAGE) || (code == MetadataFetchTask.ERROR_BAD_PAGE)) {
            // A later qualifying error replaces the stored URL. Errors that don't qualify leave it
            // as it was.
            owner.lastBadStreamUrl=streamUrl;
        }
    }
}
