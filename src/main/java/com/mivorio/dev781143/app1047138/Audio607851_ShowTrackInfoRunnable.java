/*
 * Replaces the fetching dialog 3 with the track info dialog 2 for an item when no tags are
 * fetched, filling the owner's fields from the item alone.
 */
package com.mivorio.dev781143.app1047138;

final class Audio607851_ShowTrackInfoRunnable
    implements Runnable {
    @Override
    public final void run() {
        owner.removeDialog(3);
        // Unlike the callback path, resetTrackInfoDisplay runs here before the fields are filled.
        Audio607851.clearTrackInfo(owner);
        Audio607851.resetTrackInfoDisplay(owner);
        owner.trackInfoTitle = item.title;
        // Only the item's own title and description are shown; every fetched field is empty.
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio607851.refreshTrackInfoViews(owner);
        // showingTrackInfo is set before showDialog(2), in the same order as the path that shows
        // fetched tags.
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio607851_ShowTrackInfoRunnable(Audio607851 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    final Audio607851 owner;
    final AudioItem item;
}
