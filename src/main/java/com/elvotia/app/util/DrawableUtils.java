/*
 * Resets a drawable to an empty state set, so it has no pressed or focused look; null is ignored.
 */
package com.elvotia.app.util;

import android.graphics.drawable.Drawable;

public class DrawableUtils {

	private static final int[] EMPTY_STATE = new int[]{};

	public static void clearState(Drawable drawable) {
		if (drawable != null) {
			drawable.setState(EMPTY_STATE);
		}
	}
}
