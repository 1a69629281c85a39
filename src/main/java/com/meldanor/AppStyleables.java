package com.meldanor;

/**
 * Names the app's styleables where its views read them.
 */
final class AppStyleables
{
	static final class styleable
	{
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
