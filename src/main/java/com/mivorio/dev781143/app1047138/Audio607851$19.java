package com.mivorio.dev781143.app1047138;

import android.widget.Toast;

final class Audio607851$19
    implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay on screen. 1 is
        // Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();

    }

    Audio607851$19(Audio607851 audio) {
        owner = audio;
    }

    final Audio607851 owner;
}
