package com.mivorio.dev781143.app1047138;

/**
 * The app's styleables, as AspectRatioImageView reads them: fitMode, heightRatio, ratioParent,
 * widthRatio (indexes 0 to 3).
 */
final class Attrs {
	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
