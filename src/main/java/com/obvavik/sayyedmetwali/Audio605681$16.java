package com.obvavik.sayyedmetwali;

final class Audio605681$16 implements MetadataFetchTask.PlaylistLoadCallback {
    final AudioItem item;

    final Audio605681 audio;

    Audio605681$16(Audio605681 audio, AudioItem item) {
        this.audio = audio;

        this.item = item;
    }

    @Override
    public final void onResult(PlaylistItemResult itemResult) {
        audio.showStreamTrackInfo(this.item, itemResult);
    }

    /**
     * Only error types -3 and -1 keep the text, in lastBadHtml. Other types are ignored.
     */
    @Override
    public final void onError(String url, int errorType) {
        if(errorType == -3 || errorType == -1) {
            audio.lastBadHtml = url;

            return;
        }
    }
}
