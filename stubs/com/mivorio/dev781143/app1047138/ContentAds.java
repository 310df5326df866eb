package com.mivorio.dev781143.app1047138;

/**
 * STAND-IN for the content ad service, which is not part of this project: the screens call it
 * and it shows nothing.
 */
final class ContentAds
{
	private ContentAds()
	{
	}

	// Loads the ad shown in the screen's contentAdLayout.
	static void load()
	{
	}

	// Loads a fresh ad when the screen comes back.
	static void reload()
	{
	}
}
