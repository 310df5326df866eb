package com.mivorio.dev781143.app1047138;

final class Audio607847$16 implements HtmlFetchTask.LoadCallback {
    @Override
    public final void onLoaded(HtmlFetchResult result) {
        // Display is delegated to the owning activity together with the item the fetch was started
        // for.
        Audio607847.showTrackInfo(owner, item, result);
    }

    @Override
    public final void onError(String html, int httpStatus) {
        // Only statuses -3 and -1 keep the returned html. Other errors drop it and leave
        // lastBadHtml as it was.
        switch(httpStatus) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
            default:
                break;
        }
    }

    Audio607847$16(Audio607847 audio, AudioItem audioitem) {
        owner = audio;
        item = audioitem;
    }

    final Audio607847 owner;
    final AudioItem item;
}
