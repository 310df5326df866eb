/*
 * Ends a failed track info fetch: the fetching dialog 3 goes away and a long toast says the info
 * could not be got.
 */
package com.mivorio.dev781143.app1047138;

import android.widget.Toast;

final class Audio607851_TrackInfoErrorRunnable
    implements Runnable {
    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay on screen.
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

    }

    Audio607851_TrackInfoErrorRunnable(Audio607851 audio) {
        owner = audio;
    }

    final Audio607851 owner;
}
