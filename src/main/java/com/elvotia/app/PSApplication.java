/*
 * Sets up process-wide state once, when the Android process creates the Application. onCreate
 * stores the instance in a static field that get() and getAppContext() read, prepares file
 * storage, loads the OpenCV native library, starts Fresco with native code disabled, loads four
 * shared icons into PSGlobal and creates an interstitial ad. Before onCreate runs, get() returns
 * null and getAppContext() throws.
 */
package com.elvotia.app;

import android.app.Application;
import android.content.Context;
import android.support.v4.content.ContextCompat;

import com.elvotia.app.util.FileUtil;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.google.android.gms.ads.InterstitialAd;

import nu.pattern.OpenCV;

public class PSApplication extends Application {

	private static PSApplication instance;

	public InterstitialAd mInterstitialAd;

	public static PSApplication get() {
		return instance;
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Assigned before the steps below, so code they run can already call get() or
		// getAppContext().
		instance = this;
		FileUtil.prepareFileStorage();
		// Loads OpenCV's native library once per process, before any code creates a Mat.
		OpenCV.loadLocally();
		Fresco.initialize(this, ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true).build());
		// Each icon is loaded once and shared through PSGlobal's static fields.
		PSGlobal.DRAWABLE_NOTE = ContextCompat.getDrawable(this, R.drawable.ic_note);
		PSGlobal.DRAWABLE_NOTE_DONE = ContextCompat.getDrawable(this, R.drawable.ic_note_done);
		PSGlobal.DRAWABLE_OCR = ContextCompat.getDrawable(this, R.drawable.ic_ocr);
		PSGlobal.DRAWABLE_OCR_DONE = ContextCompat.getDrawable(this, R.drawable.ic_ocr_done);
		mInterstitialAd = new InterstitialAd(this);
	}
}
