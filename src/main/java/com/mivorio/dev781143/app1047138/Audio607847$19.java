package com.mivorio.dev781143.app1047138;

import android.widget.Toast;

final class Audio607847$19
    implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay on screen. 1 is
        // Toast.LENGTH_LONG.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();

    }

    Audio607847$19(Audio607847 audio) {
        owner = audio;
    }

    final Audio607847 owner;
}
