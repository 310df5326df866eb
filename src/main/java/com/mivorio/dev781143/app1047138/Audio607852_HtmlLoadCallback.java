/*
 * Passes TrackResolver results for one AudioItem back to its Audio607852. onLoaded forwards the
 * fetch result to onResolved, which shows it through showTrackInfo, and onError records the uri
 * for two status codes only.
 */
package com.mivorio.dev781143.app1047138;

final class Audio607852_HtmlLoadCallback implements TrackResolver.LoadCallback {

	final Audio607852 outer;
	final AudioItem item;
	
	Audio607852_HtmlLoadCallback(Audio607852 outer, AudioItem audioitem)
	{
		this.outer = outer;
		item = audioitem;
	}

	@Override
	public final void onError(String uri, int status) {
		// only NO_PAGE and NOT_A_STATUS_PAGE keep the uri
		if((status == HtmlFetchTask.NO_PAGE) ||
			(status == HtmlFetchTask.NOT_A_STATUS_PAGE)) {
			outer.lastBadHtml = uri;
		}
	}

	@Override
	public final void onLoaded(HtmlFetchResult result) {
		onResolved(result);
	}

	@Override
	public final void onResolved(ResolvedTrack resolved) {
		outer.showTrackInfo(item, resolved);		
	}
}
