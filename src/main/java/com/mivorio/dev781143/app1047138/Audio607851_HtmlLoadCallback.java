/*
 * Receives the outcome of an HTML fetch started for one item and hands it to the owning
 * Audio607851, either as a fetched page or as a resolved track; on two kinds of error it records
 * the uri as the owner's last bad page.
 */
package com.mivorio.dev781143.app1047138;

final class Audio607851_HtmlLoadCallback implements HtmlFetchTask.LoadCallback {
    @Override
    public final void onLoaded(HtmlFetchResult result) {
        // Display is delegated to the owning activity together with the item the fetch was started
        // for.
        Audio607851.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onResolved(ResolvedTrack track) {
        Audio607851.showTrackInfo(owner, item, track);
    }

    @Override
    public final void onError(String uri, int status) {
        // Only NO_PAGE and NOT_A_STATUS_PAGE keep the uri. Other errors drop it and leave
        // lastBadHtml as it was.
        switch(status) {
            case HtmlFetchTask.NO_PAGE:
            case HtmlFetchTask.NOT_A_STATUS_PAGE:
                owner.lastBadHtml = uri;
                break;
            default:
                break;
        }
    }

    Audio607851_HtmlLoadCallback(Audio607851 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    /**
     * The activity and item are fixed at construction, so a late result still refers to the item
     * it was started for.
     */
    final Audio607851 owner;
    final AudioItem item;
}
