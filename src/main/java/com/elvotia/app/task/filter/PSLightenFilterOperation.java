/*
 * Applies black-point and white-point levels to a cropped bitmap through native OpenCV code.
 * goWithScheduler runs syncGo on the chosen scheduler and stores its bitmap in result. Completion
 * then makes the main-thread observer hand that bitmap to the listener, and non-PSException
 * failures are wrapped before they reach onError. syncGo returns a new bitmap and does not recycle
 * its input.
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

public class PSLightenFilterOperation extends PSBaseFilterOperation {

    private Bitmap croppedBitmap;
    private float whitePoint;
    private float blackPoint;
    private PSGlobal.PSColorType colorMode;

    /**
     * Written by the worker before onCompleted is signalled and read by onCompleted on the main
     * thread.
     */
    private Bitmap result;

    public PSLightenFilterOperation(Bitmap croppedBitmap, float whitePoint, float blackPoint, PSGlobal.PSColorType colorMode, PSFilterListenner listener) {
        this.croppedBitmap = croppedBitmap;
        this.whitePoint = whitePoint;
        this.blackPoint = blackPoint;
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
                            // The constructor takes the white point before the black point, and
                            // syncGo takes them in that same order.
                            result = syncGo(croppedBitmap, whitePoint, blackPoint, colorMode);
                            su.onCompleted();
                        }
                        catch(Exception ex) {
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

    public static Bitmap syncGo(Bitmap croppedBitmap, float whitePoint, float blackPoint, PSGlobal.PSColorType colorMode) throws Exception {
        Mat imageMat = new Mat();
        Mat resultMat = new Mat();
        try {
            Utils.bitmapToMat(croppedBitmap, imageMat);

            // Unlike the enhance operation, this one allocates resultMat before the native call,
            // with the input's rows, columns and type.
            resultMat.create(imageMat.rows(), imageMat.cols(), imageMat.type());

            // Only kPSColorTypeGrayScale maps to 2; every other color type maps to 1.
            int cMode = 1;
            if (colorMode == PSGlobal.PSColorType.kPSColorTypeGrayScale) {
                cMode = 2;
            }
            // The native call takes the black point before the white point, the reverse of
            // syncGo's parameter order; the int casts truncate, so 12.9 becomes 12 and -0.5
            // becomes 0.
            PSOpenCV.enhancePhoto(PSApplication.getAppContext(), imageMat.getNativeObjAddr(), resultMat.getNativeObjAddr(), (int) blackPoint, (int) whitePoint, cMode);

            // The bitmap is sized from resultMat so that it matches what matToBitmap expects.
            Bitmap result = Bitmap.createBitmap(resultMat.cols(), resultMat.rows(), Bitmap.Config.ARGB_8888);
            Utils.matToBitmap(resultMat, result);

            return result;
        } finally {
            imageMat.release();
            resultMat.release();
        }
    }
}
