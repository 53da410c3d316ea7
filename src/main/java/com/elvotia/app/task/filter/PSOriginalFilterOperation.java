/*
 * Produces the unfiltered version of a bitmap: the source itself in color mode, otherwise a
 * grayscale copy stored back in four channels. The conversion runs on the given scheduler, and the
 * bitmap reaches the listener on the Android main thread through onNext. onError accepts any
 * Throwable and wraps it as a PSException when it is not one already.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.util.PSException;

import org.opencv.android.Utils;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSOriginalFilterOperation extends PSBaseFilterOperation {

    private Bitmap source;
    private PSGlobal.PSColorType colorMode;
    /**
     * Holds the last emitted bitmap; on the color path it is the same object as source.
     */
    private Bitmap result;

    public PSOriginalFilterOperation(Bitmap source, PSGlobal.PSColorType colorMode, PSFilterListenner listener) {
        this.source = source;
        this.colorMode = colorMode;
        this.listener = listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Bitmap> myObservable = Observable.create(
                new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber su) {
                        // Only kPSColorTypeColor skips the conversion, and it hands back the
                        // caller's own bitmap rather than a copy; every other color type takes the
                        // grayscale path.
                        if (colorMode == PSGlobal.PSColorType.kPSColorTypeColor) {
                            result = source;
                        } else {
                            Mat imageMat = new Mat();
                            Utils.bitmapToMat(source, imageMat);

                            // Converted in place, first down to one gray channel and then back to
                            // four channels to match the ARGB_8888 bitmap; each color channel then
                            // holds the same gray value, so BGRA rather than RGBA order leaves the
                            // pixels unchanged.
                            Imgproc.cvtColor(imageMat, imageMat, Imgproc.COLOR_RGB2GRAY);
                            Imgproc.cvtColor(imageMat, imageMat,  Imgproc.COLOR_GRAY2BGRA, 4);

                            result = Bitmap.createBitmap(imageMat.cols(), imageMat.rows(), Bitmap.Config.ARGB_8888);
                            Utils.matToBitmap(imageMat, result);
                            // Released only after matToBitmap has copied the pixels into result.
                            imageMat.release();
                        }
                        // onCompleted is never called, so the listener is notified only through
                        // onNext. No try/catch is present, so a conversion error reaches onError
                        // unwrapped, where it is wrapped in a PSException.
                        su.onNext(result);
                    }
                }
        );

        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());

        Observer<Bitmap> myObserver = new Observer<Bitmap>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (null != listener) {
                    listener.onFailed(e instanceof PSException ? (PSException) e : new PSException(e));
                }
            }

            @Override
            public void onNext(Bitmap result) {
                if (null != listener) {
                    listener.onSucceed(result);
                }
            }
        };

        Subscription mySubscription = myObservable.subscribe(myObserver);

        return mySubscription;
    }
}
