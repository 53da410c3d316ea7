/*
 * Holds app-wide constants and static helpers used from activities and tasks. These are colour
 * thresholds for the whiteboard estimate, icon drawables that PSApplication fills, and the enums
 * the app's settings are kept as. The helpers are thin wrappers over logging, toasts, error
 * dialogs, the Fresco cache and the window's touch flag. String lookups go through PSApplication's
 * static context, so they work only after PSApplication.onCreate has run.
 */
package com.elvotia.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.Log;
import android.view.WindowManager;
import android.widget.Toast;

import com.elvotia.app.util.PSException;
import com.facebook.drawee.backends.pipeline.Fresco;

/**
 * App-wide constants, enums and small helpers. Enum ordinals are stored in preferences, rows and
 * parcels, so constants are only ever added at the end.
 */
public class PSGlobal {

	public static final String PS_APP_DISPLAY_NAME = "ElvotiaScanner";

	public static final String[] EMAIL_APPS = {
			"com.google.android.gm",
			"com.android.email",
			"com.microsoft.office.outlook",
			"com.yahoo.mobile.client.android.mail",
			"com.samsung.android.email.provider",
			"com.fsck.k9"
	};

	// Per-channel minimum of a background pixel for the whiteboard (document) estimate
	public static final int WHITE_BOARD_MIN_RED = 140;
	public static final int WHITE_BOARD_MIN_GREEN = 140;
	public static final int WHITE_BOARD_MIN_BLUE = 140;
	/**
	 * A second, blue-tinted set of minimums: red may be lower and blue must be higher than in the
	 * neutral set above, e.g. a pixel of 110, 150, 170 passes this set but not the neutral one.
	 */
	public static final int WHITE_BOARD_BLUE_TONE_MIN_RED = 100;
	public static final int WHITE_BOARD_BLUE_TONE_MIN_GREEN = 130;
	public static final int WHITE_BOARD_BLUE_TONE_MIN_BLUE = 160;

	// Loaded by PSApplication at the start
	public static Drawable DRAWABLE_NOTE;
	public static Drawable DRAWABLE_NOTE_DONE;
	public static Drawable DRAWABLE_OCR;
	public static Drawable DRAWABLE_OCR_DONE;

	public enum PSColorType { kPSColorTypeColor, kPSColorTypeGrayScale }

	public enum PSEnhanceType { kPSEnhanceTypeUndefined, kPSEnhanceTypeOriginal, kPSEnhanceTypeLighten, kPSEnhanceTypeDocumentLevel1, kPSEnhanceTypeDocumentLevel2 }

	public enum PSImageType { PSImageTypePhotoImage, PSImageTypeDocumentImage }

	public enum PSShareType { kPSShareTypeIntent, kPSShareTypeEmailToMySelf, kPSShareTypeSaveToDisk }

	public enum PSShareFileType { kPSShareFileTypePDF, kPSShareFileTypeJPG, kPSShareFileTypeTXT, kPSShareTypeTEXT }

	public enum PSShareFileSize { kPSShareFileSizeActual, kPSShareFileSizeMedium, kPSShareFileSizeSmall, kPSShareFileSizeSmallest }

	public enum PSDocumentSortBy { kPSDocumentSortByDateCreateASC, kPSDocumentSortByDateCreateDESC, kPSDocumentSortByDateUpdateASC, kPSDocumentSortByDateUpdateDESC, kPSDocumentSortByNameASC, kPSDocumentSortByNameDESC }

	public enum PSScanResolutionType { kScanResolutionTypeHigh, kScanResolutionTypeMedium }

	public enum PSImageQuality { kImageQualityHigh, kImageQualityMedium }

	public enum PSCameraFlashType { kPSCameraFlashTypeAuto }

	public enum PSCameraShotType { kPSCameraShotTypeSingle }

	public enum PSCameraTorchType { kPSCameraTorchTypeOff }

	public enum PSCameraType { kPSCameraTypeCustom }

	public enum PSImagePickerSortBy { kPSImagePickerSortByDateModifiedDESC }

	public enum PSDocumentPageContentMode { kPSDocumentPageContentModeAspectFit, kPSDocumentPageContentModeFill }

	public enum PSDocumentPageOrientation { kPSDocumentPageOrientationPortrait, kPSDocumentPageOrientationLandscape }

	public enum PSPageAdjustViewSelectMode { PSPageAdjustViewSelectModeFixToFitImage, PSPageAdjustViewSelectModeUserAdjustableRect }

	/**
	 * Needs no Context argument, but throws a NullPointerException if called before
	 * PSApplication.onCreate has stored the instance.
	 */
	public static String PSLocalizedString(int resId) {
		return PSApplication.getAppContext().getString(resId);
	}

	public static void PSLog(String msg) {
		// String.valueOf turns a null message into the text "null", so Log.d never receives null.
		Log.d(PS_APP_DISPLAY_NAME, String.valueOf(msg));
	}

	public static void PSToast(Context ctx, String msg) {
		Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
	}

	// Shown only in debuggable builds
	public static void PSToastDebug(Context ctx, String msg) {
		// The toast appears only when the app's ApplicationInfo carries FLAG_DEBUGGABLE; the log
		// line below runs either way.
		if ((ctx.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
			PSToast(ctx, msg);
		}
		PSLog(msg);
	}

	public static void PSExceptionDialog(Context ctx, PSException ex) {
		PSLog(ex.getMessage());
		// A dialog needs a live Activity window. With a non-Activity context, such as the
		// application context, or with an activity that is finishing, the message is only logged.
		if (ctx instanceof Activity && !((Activity) ctx).isFinishing()) {
			new AlertDialog.Builder(ctx)
					.setMessage(ex.getMessage())
					.setPositiveButton(android.R.string.ok, null)
					.show();
		}
	}

	public static void removeCache(Uri uri) {
		// Evicts the image for this URI from Fresco's caches, so the next load reads the source
		// again instead of showing a stale cached copy.
		Fresco.getImagePipeline().evictFromCache(uri);
	}

	public static void PS_DISABLE_USER_INTERACTION(Activity activity) {
		if (activity != null) {
			// Blocks all touches on the window until PS_ENABLE_USER_INTERACTION clears the same
			// flag, so each disable needs a matching enable or the screen stays untouchable; a
			// null activity is ignored.
			activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}

	public static void PS_ENABLE_USER_INTERACTION(Activity activity) {
		if (activity != null) {
			activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		}
	}
}
