/*
 * Enhances a flattened document bitmap through native OpenCV code, with the enhancement level and
 * the color mode mapped to integer codes. goWithScheduler runs syncGo on a background scheduler
 * and stores its bitmap in the result field. It then signals completion, and the main-thread
 * observer hands that field to the listener. syncGo can also be called directly; it returns a new
 * bitmap and does not recycle its input.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.util.PSException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSEnhanceDocumentOperation extends PSBaseFilterOperation {

    private Bitmap transformBitmap;
    private PSGlobal.PSEnhanceType enhanceType;
    private PSGlobal.PSColorType colorMode;
    /**
     * Filled on the worker thread before onCompleted and read by onCompleted on the main thread;
     * it stays unset when syncGo throws.
     */
    private Bitmap result;

    public PSEnhanceDocumentOperation(Bitmap transformBitmap, PSGlobal.PSEnhanceType enhanceType, PSGlobal.PSColorType colorMode, PSFilterListenner listener) {
        this.transformBitmap = transformBitmap;
        this.enhanceType = enhanceType;
        this.colorMode = colorMode;
        this.listener = listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(
                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber su) {
                        try {
                            result = syncGo(transformBitmap, enhanceType, colorMode);
                            su.onCompleted();
                        }
                        catch(Exception ex) {
                            // Other exceptions are wrapped so that the cast to PSException in
                            // onError holds for failures raised in syncGo.
                            if (ex instanceof PSException) {
                                su.onError(ex);
                            } else {
                                su.onError(new PSException(ex));
                            }
                        }

                    }
                }
        );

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

        Subscription mySubscription = myObservable.subscribe(myObserver);

        return mySubscription;
    }

    /**
     * bitmapToMat gives imageMat a four-channel RGBA copy of the pixels; resultMat starts empty
     * and the native call fills it.
     */
    public static Bitmap syncGo(Bitmap transformBitmap, PSGlobal.PSEnhanceType enhanceType, PSGlobal.PSColorType colorMode) throws Exception {
        Mat imageMat = new Mat();
        Mat resultMat = new Mat();
        try {
            Utils.bitmapToMat(transformBitmap, imageMat);

            // Example: kPSEnhanceTypeDocumentLevel2 with kPSColorTypeGrayScale passes eLevel 2 and
            // cMode 2; any other enhance type gives 1, and any other color type gives 1.
            int eLevel = 1;
            if (enhanceType == PSGlobal.PSEnhanceType.kPSEnhanceTypeDocumentLevel2) {
                eLevel = 2;
            }

            int cMode = 1;
            if (colorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale) {
                cMode = 2;
            }

            PSOpenCV.enhanceDocument(PSApplication.getAppContext(), imageMat.getNativeObjAddr(), resultMat.getNativeObjAddr(), eLevel, cMode);

            // The bitmap is sized from resultMat because matToBitmap requires the bitmap and the
            // Mat to match in size.
            Bitmap result = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(resultMat, result);

            return result;
        } finally {
            imageMat.release();
            resultMat.release();
        }
    }
}
