package com.obvavik.sayyedmetwali;

import android.widget.Toast;

final class Audio605682$19
implements Runnable {
    final Audio605682 this$0;

    Audio605682$19(Audio605682 audio605682) {
        this.this$0 = audio605682;
    }

    @Override
    public final void run() {
        // Closes dialog 3 and shows a long toast. No track info field is changed.
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
