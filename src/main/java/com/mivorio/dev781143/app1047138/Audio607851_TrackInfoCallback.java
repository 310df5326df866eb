/*
 * Shows the tags fetched for one item in the owner's track info dialog 2, in place of the fetching
 * dialog 3. Artist, album and year come from the result, while title and description always come
 * from the item.
 */
package com.mivorio.dev781143.app1047138;

final class Audio607851_TrackInfoCallback
    implements TrackInfoCallback {
    @Override
    public final void onTrackInfo(TrackInfo result) {
        // Dialog 3 is removed before dialog 2 is shown. clearTrackInfo runs before the fields are
        // filled so it cannot wipe them.
        owner.removeDialog(3);
        Audio607851.clearTrackInfo(owner);
        owner.trackInfoTitle = item.title;
        // A null result still opens the dialog, with blank artist, album and year.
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
        Audio607851.refreshTrackInfoViews(owner);
        owner.showingTrackInfo = true;
        Audio607851.resetTrackInfoDisplay(owner);
        owner.showDialog(2);
    }

    /**
     * The activity and item are captured when the fetch starts, so the dialog is filled for that
     * item even if the owner has moved on.
     */
    Audio607851_TrackInfoCallback(Audio607851 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    final Audio607851 owner;
    final AudioItem item;
}
