/*
 * Removes dialog 3 and shows a long toast saying track info could not be fetched; the toast needs
 * a Looper thread such as the main one.
 */
package com.mivorio.dev781143.app1047138;

import android.widget.Toast;

final class Audio607852_TrackInfoErrorRunnable implements Runnable {

	final Audio607852 outer;
	
	Audio607852_TrackInfoErrorRunnable(Audio607852 outer)
	{
		this.outer = outer;
	}

	@Override
	public final void run() {
	    outer.removeDialog(3);
	    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
