package com.elvotia.app.util;

import android.graphics.Matrix;
import android.widget.ImageView;

/**
 * Maps between the pixels of an ImageView's bitmap and the view's coordinates through its image
 * matrix and padding.
 */
public class ImageViewUtil {

	public static float[] getViewCoordinate(ImageView view, float x, float y) {
		float[] point = {x, y};
		view.getImageMatrix().mapPoints(point);
		point[0] += view.getPaddingLeft();
		point[1] += view.getPaddingTop();
		return point;
	}

	public static float[] getBitmapCoordinate(ImageView view, float x, float y) {
		float[] point = {x - view.getPaddingLeft(), y - view.getPaddingTop()};
		Matrix inverse = new Matrix();
		view.getImageMatrix().invert(inverse);
		inverse.mapPoints(point);
		return point;
	}
}
