/*
 * Shows the track info dialog for one AudioItem using only its title and description, with the
 * other fields blanked. The fields are set before updateTrackInfoLayout and showDialog(2), so both
 * see the new values.
 */
package com.mivorio.dev781143.app1047138;

final class Audio607852_ShowTrackInfoRunnable implements Runnable {

	final Audio607852 outer;
	final AudioItem item;
	
	Audio607852_ShowTrackInfoRunnable(Audio607852 outer, AudioItem audioitem)
	{
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		
		outer.clearTrackInfoState();
		outer.hideTrackInfoProgress();
		
		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoLayout();
		outer.showingTrackInfo = true;
		
		outer.showDialog(2);		
	}
}
