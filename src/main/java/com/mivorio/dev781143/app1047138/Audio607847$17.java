package com.mivorio.dev781143.app1047138;

final class Audio607847$17
    implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown. clearTrackInfo runs before the fields are
        // filled so it cannot wipe them.
        owner.removeDialog(3);
        Audio607847.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        if (result != null) {
            owner.trackInfoArtist = result.artist;
            owner.trackInfoAlbum = result.album;
            owner.trackInfoYear = result.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast text is always empty on this path.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        // The views are refreshed after all fields are set, and the flag is set before the dialog
        // opens.
        Audio607847.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio607847.resetTrackInfoDisplay(owner);
        owner.showDialog(2);
    }

    Audio607847$17(Audio607847 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    final Audio607847 owner;
    final AudioItem item;
}
