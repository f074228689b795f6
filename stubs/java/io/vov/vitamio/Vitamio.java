/*
 * Stand-in for Vitamio's io.vov.vitamio.Vitamio: this player hands on to the platform's
 * MediaPlayer, which needs no native libraries to be unpacked, so it is always ready.
 */
package io.vov.vitamio;

import android.content.Context;

public class Vitamio {

	public static boolean isInitialized(Context ctx) {
		return true;
	}
}
