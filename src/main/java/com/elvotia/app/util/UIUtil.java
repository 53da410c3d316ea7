/*
 * Helpers that grey out views and rotate a page's enhanced bitmap by the page's user rotation.
 */
package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.View;

import com.elvotia.app.model.PSPage;

public class UIUtil {

	public static void setEnabled(View view, boolean enabled) {
		if (enabled) {
			view.setAlpha(1.0f);
		} else {
			// Disabled views are drawn at half opacity as well as losing input.
			view.setAlpha(0.5f);
		}
		view.setEnabled(enabled);
	}


	public static Bitmap createFinalImageWithPage(PSPage page, Bitmap enhanceImage) {
		
		Bitmap finalImage = enhanceImage;
		
		// apply the user rotate degree to the image
		float degree = page.documentProcessInfo.userRotateDegree;
		
	    // Only exactly 90, 180 or 270 rotate; any other value returns the input bitmap itself. A
	    // rotated result is a new bitmap, and the input is not recycled here.
	    if(page.documentProcessInfo.userRotateDegree == 90 || page.documentProcessInfo.userRotateDegree == 180 || page.documentProcessInfo.userRotateDegree == 270){
	        Matrix matrix = new Matrix();
	        matrix.postRotate(degree);
	        finalImage = Bitmap.createBitmap(enhanceImage, 0,0, enhanceImage.getWidth(), enhanceImage.getHeight(), matrix, true);  
	    }
		
	    return finalImage;
	    
	}
	
	
}
