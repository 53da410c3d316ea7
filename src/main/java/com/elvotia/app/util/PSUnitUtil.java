/*
 * Converts dp to pixels by screen density: 8 dp at density 2 gives 16 px.
 */
package com.elvotia.app.util;

import android.content.Context;

public class PSUnitUtil {

	public static float convertDpToPixel(float dp, Context context) {
		return dp * context.getResources().getDisplayMetrics().density;
	}
}
