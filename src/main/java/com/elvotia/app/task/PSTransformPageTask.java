/*
 * Produces the flattened bitmap for a PSPage, either directly through syncGo or through go and
 * goWithScheduler, which run syncGo on a background scheduler and report to the listener on the
 * Android main thread. syncGo decodes the page's original image from disk unless a bitmap is
 * passed in. It then either returns that image within a size limit or warps the four user-selected
 * corners through native OpenCV code. The scan-resolution setting caps the side length. On the
 * async path the bitmap passes from the worker to the main thread through the result field, which
 * is written before onCompleted is signalled.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSTransformPageTask {

    public interface PSTransformPageTaskListenner {
        void onSucceed(Bitmap result);
        void onFailed(PSException exception);
    }

    private PSPage page;
    private Bitmap optionalOriginalBitmap;
    private PSTransformPageTaskListenner listener;

    /**
     * Written by the OnSubscribe on the scheduler thread and read by onCompleted on the main
     * thread; a later run on the same instance overwrites it.
     */
    private Bitmap result;

    public PSTransformPageTask(PSPage page, Bitmap optionalOriginalBitmap, PSTransformPageTaskListenner listener) {
        this.page = page;
        this.optionalOriginalBitmap = optionalOriginalBitmap;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(
                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber su) {
                        try {
                            // result must be set before onCompleted, because the observer reads
                            // this field and no onNext item carries the bitmap.
                            result = syncGo(page, optionalOriginalBitmap);
                            su.onCompleted();
                        }
                        catch(Exception ex) {
                            // Wrapping other exceptions means the cast to PSException in onError
                            // holds for failures raised inside syncGo.
                            if (ex instanceof PSException) {
                                su.onError(ex);
                            } else {
                                su.onError(new PSException(ex));
                            }
                        }

                    }
                }
        );

        // subscribeOn runs the decode and transform on the given scheduler, and observeOn delivers
        // the listener callbacks on the Android main thread.
        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());

        Observer<Void> myObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (null != listener) {
                    listener.onSucceed(result);
                }

            }

            @Override
            public void onError(Throwable e) {
                if (null != listener) {
                    listener.onFailed((PSException) e);
                }
            }

            @Override
            public void onNext(Void v) { }
        };

        // Subscribing starts the work at once; unsubscribing the returned Subscription stops
        // delivery to the listener.
        Subscription mySubscription = myObservable.subscribe(myObserver);

        return mySubscription;
    }

    public static Bitmap syncGo(PSPage page, Bitmap optionalOriginalBitmap) throws Exception {
        Bitmap result = null;
        Bitmap original = optionalOriginalBitmap;
        boolean recycle = false;
        // Only a bitmap decoded here belongs to this method and may be recycled at the end; a
        // caller-supplied bitmap is never recycled.
        if (null == optionalOriginalBitmap) {
            // The Medium resolution setting limits the decode to 4096; every other setting keeps
            // 100000.
            int maxSize = 100000;
            PSGlobal.PSScanResolutionType resType = PSSettings.sharedInstance().getScanResolution();
            if (resType == PSGlobal.PSScanResolutionType.kScanResolutionTypeMedium) {
                maxSize = 4096;
            }
            original = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), maxSize);
            recycle = true;
        }

        PSDocumentProcessInfo detectInfo = page.documentProcessInfo;
        // The same cap is computed again for the output, so the fit-to-image check and the native
        // transform use the limit that the decode used.
        int maxSize = 100000;
        PSGlobal.PSScanResolutionType resType = PSSettings.sharedInstance().getScanResolution();
        if (resType == PSGlobal.PSScanResolutionType.kScanResolutionTypeMedium) {
            maxSize = 4096;
        }
        // Example: under Medium, a 5000x3000 image exceeds 4096 and goes to resizeImage with a
        // 4096x4096 bound, while a 3000x2000 image is returned as the same object.
        if (detectInfo.fixToFitImage) {
            if (original.getWidth() <= maxSize && original.getHeight() <= maxSize) {
                result = original;
            } else {
                result = PSImageUtil.resizeImage(original, maxSize, maxSize);
            }
        } else {
            // Both Mats are released in finally, so native memory is freed even when the
            // conversion or the transform throws.
            Mat originalMat = new Mat();
            Mat transformMat = new Mat();
            try {
                Utils.bitmapToMat(original, originalMat);

                PSRect userSelectRect = detectInfo.userSelectRect;
                // The Mats are passed by native address and transformMat receives the warped
                // image; the corners go in top-left, top-right, bottom-left, bottom-right order,
                // followed by the size cap.
                PSOpenCV.perspectiveTransformRect(PSApplication.getAppContext(), originalMat.getNativeObjAddr(), transformMat.getNativeObjAddr(),
                        userSelectRect.topLeft.x, userSelectRect.topLeft.y,
                        userSelectRect.topRight.x, userSelectRect.topRight.y,
                        userSelectRect.bottomLeft.x, userSelectRect.bottomLeft.y,
                        userSelectRect.bottomRight.x, userSelectRect.bottomRight.y, maxSize
                );

                // The bitmap is sized from the warped Mat because matToBitmap needs the two to
                // match in dimensions.
                result = Bitmap.createBitmap(transformMat.cols(), transformMat.rows(), Bitmap.Config.ARGB_8888);
                Utils.matToBitmap(transformMat, result);
            } finally {
                originalMat.release();
                transformMat.release();
            }
        }

        // The identity check keeps a decoded bitmap alive when it is itself the result, as happens
        // in the fit-to-image branch with a small enough image.
        if (recycle && result != original) {
            PSImageUtil.safeRecycledBitmap(original);
        }
        return result;
    }
}
