/*
 * Fills the track info fields from a TrackInfo result for one AudioItem, updates the layout, marks
 * the info as showing and opens dialog 2.
 */
package com.mivorio.dev781143.app1047138;

final class Audio607852_TrackInfoCallback implements TrackInfoCallback {

	final Audio607852 outer;
	final AudioItem item;
	
	Audio607852_TrackInfoCallback(Audio607852 outer, AudioItem audioitem)
	{
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		
		outer.clearTrackInfoState();
		
		outer.trackInfoTitle = item.title;
		
		// A null trackInfo still opens the dialog, with artist, album and year left empty.
		if(trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		}
		else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		
		outer.updateTrackInfoLayout();
		outer.showingTrackInfo = true;
		// Unlike the runnable path, progress is hidden only after the layout has been updated.
		outer.hideTrackInfoProgress();
		outer.showDialog(2);		
	}	
}
