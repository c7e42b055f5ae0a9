package com.obvavik.sayyedmetwali;

final class Audio605685$16 implements PlaylistItemLoader.PlaylistLoadCallback {
    final Audio605685 owner;
    final AudioItem item;
    Audio605685$16(Audio605685 activity,AudioItem item) {
        owner = activity;
        this.item = item;
    }
    @Override
    public final void onLoaded(PlaylistItemResult result) {
        Audio605685.access$3300(owner,item,result);
    }
    @Override
    public final void onMessage(String message,int code) {
        // Only codes -1 and -3 keep the message as lastBadHtml. Other codes are ignored.
        if ((code == -1) || (code == -3)) {
            owner.lastBadHtml=message;
        }
    }
}
