package com.mivorio.dev781143.app1047138;

/**
 * The app's styleables, as SlidingPanel reads them.
 */
final class AppResources {
	static final class Styleable {
		static final int[] SlidingPanel = R.styleable.SlidingPanel;
	}
}
