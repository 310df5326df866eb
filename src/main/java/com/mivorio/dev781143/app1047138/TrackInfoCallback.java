/*
 * One-method sink through which TagFetchTask hands its result to a CompletionHandler.
 */
package com.mivorio.dev781143.app1047138;

/**
 * Receives a file's tags once its fetch ends, on the main thread; null when none could be read.
 */
interface TrackInfoCallback
{
	void onTrackInfo(TrackInfo result);
}
