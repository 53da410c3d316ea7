package com.elvotia.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;

public class PSImageUtil {
	
	public static Bitmap decodeBitmapFile(String bitmapFilePath, int maxSize) throws PSException{
		
		// First decode with inJustDecodeBounds=true to check dimensions
	    final BitmapFactory.Options bmOptions = new BitmapFactory.Options();
	    bmOptions.inJustDecodeBounds = true;
	    // With inJustDecodeBounds only the size is read and no pixels are allocated.
	    BitmapFactory.decodeFile(bitmapFilePath, bmOptions);
	    int orignalW = bmOptions.outWidth;
	    int orignalH = bmOptions.outHeight;
	
		int scale = 1;

	    // Sample size is the smallest power of two that brings the longer side down to maxSize,
	    // e.g. 4000 px with maxSize 1000 gives 4.
	    if (orignalH > maxSize || orignalW > maxSize) {
	        scale = (int) Math.pow(2, (int) Math.ceil(Math.log(maxSize /
	           (double) Math.max(orignalH, orignalW)) / Math.log(0.5)));
	    }
	
	    // Decode bitmap with inSampleSize set
	    bmOptions.inJustDecodeBounds = false;	    
		bmOptions.inSampleSize = scale;
		bmOptions.inPurgeable = true;
		bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;		
		bmOptions.inMutable = true;

		Bitmap bitmap = null;
		try {
			bitmap = BitmapFactory.decodeFile(bitmapFilePath, bmOptions);	
		} catch (OutOfMemoryError e) {
			// retry with a doubled sample size
			try {
				bmOptions.inSampleSize = scale * 2;
				bitmap = BitmapFactory.decodeFile(bitmapFilePath, bmOptions);
			} catch (Exception | OutOfMemoryError ex) {
				throw new PSException(ex);
			}  
		}
		
		// fix rotate image from EXIF orientation
		Bitmap notRotateBitmap = bitmap;
		bitmap = fixImageRotate(bitmapFilePath, bitmap);
		
		// if rotate image -> replace decode image by rotate image, and recycle not rotate image
		if(bitmap != notRotateBitmap){
			PSImageUtil.safeRecycledBitmap(notRotateBitmap);
		}

		return bitmap;
		
	}
	
	
	public static Bitmap fixImageRotate(String bitmapFilePath, Bitmap bitmap) throws PSException{
		
		try {
		
			// Apply the EXIF orientation of the image file
			ExifInterface exif = new ExifInterface(bitmapFilePath); // path is path to image in storage
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
			// Only pure rotations are handled; mirrored orientations are left as decoded.
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					bitmap = PSImageUtil.rotateImage(bitmap, 90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					bitmap = PSImageUtil.rotateImage(bitmap, 180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					bitmap = PSImageUtil.rotateImage(bitmap, 270);
					break;
				case ExifInterface.ORIENTATION_NORMAL:
				default:
					break;
			}
		
		} catch (Exception ex) {
			throw new PSException(ex);
		}
		
				
		return bitmap;
		
	}
	
    /**
     * rotate bitmap image by the given angle in degrees
     * @param source
     * @param angle
     * @return
     */
    private static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Returns a new bitmap; the source is left for the caller to recycle.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),matrix, true);
    }


    public static Bitmap resizeImage(Bitmap bitmap, int dstWidth, int dstHeight){
        float hratio = (float) dstWidth / (float) bitmap.getWidth();
        float vratio = (float) dstHeight / (float) bitmap.getHeight();
        // The smaller ratio keeps the aspect ratio and fits inside both limits, e.g. 2000x1000
        // into 500x500 gives 500x250.
        float ratio = Math.min(hratio, vratio);

        return Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * ratio),
                (int) (bitmap.getHeight() * ratio), true);
    }
 

    public static Bitmap thumbnailImage(Bitmap bitmap, int dimension){
    	
        // Centre-crops to a square of the given side.
        return ThumbnailUtils.extractThumbnail(bitmap, dimension, dimension);
        
    }

    
    public static void safeRecycledBitmap(Bitmap bitmap){
    	
		// recycle only a bitmap that is not recycled yet
		if(bitmap != null && bitmap.isRecycled() == false){
			
			bitmap.recycle();
			System.gc();

		}
		
    }

}
