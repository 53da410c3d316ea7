/*
 * Classifies an image as a document or a photo and estimates its black and white points from a 100
 * x 100 sample. syncGo counts pixels that look like a white board or a bluish interactive white
 * board, builds a brightness histogram, and returns both points and the type in a
 * PSImageEstimationInfoBean. The instance form runs syncGo on a scheduler, keeps the result in a
 * field and hands it to the listener on the main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSEstimateImageTask {
    public interface PSEstimateImageTaskListenner {
        void onSucceed(PSImageEstimationInfoBean info);
        void onFailed(PSException ex);
    }

    private Bitmap trasformImage;
    private PSEstimateImageTaskListenner listener;
    /**
     * Written by the subscribe block on the worker thread and read in onCompleted after observeOn
     * has moved to the main thread.
     */
    private PSImageEstimationInfoBean info;

    public PSEstimateImageTask(Bitmap trasformImage,
                               PSEstimateImageTaskListenner listener) {
        this.trasformImage = trasformImage;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    info = syncGo(trasformImage);
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        });
        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());
        Observer<Void> myObserver = new Observer<Void>() {
            @Override
            public void onNext(Void aVoid) {
            }

            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed(info);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // The subscribe block wraps every other exception in PSException, so the cast
                    // holds for errors sent from there.
                    listener.onFailed((PSException)e);
                }
            }
        };
        Subscription mySubscription = myObservable.subscribe(myObserver);
        return mySubscription;
    }

    public static PSImageEstimationInfoBean syncGo(Bitmap trasformImage) throws Exception {
        // The image is stretched to exactly 100 x 100 regardless of aspect ratio, so total always
        // ends at 10000 and the 60% test and the 200-pixel limit are fixed shares of the sample.
        Bitmap bitmap = Bitmap.createScaledBitmap(trasformImage, 100,
                100,
                true);

        int[] histogramm = new int[256];
        int[] histogrammRed = new int[256];
        int[] histogrammGreen = new int[256];
        int[] histogrammBlue = new int[256];

        int bgWhiteBoardCount = 0;
        int bgInteractiveWhiteBoardCount = 0;
        int total = 0;
        int otherWhiteCount = 0;
        int thressholdLimit = 200;
        int blackThresshold;
        int whiteThresshold;
        int thressholdCounter;

        for (int x = 0; x < 100; x++) {
            for (int y = 0; y < 100; y++) {
                int colour = bitmap.getPixel(x, y);
                int red = Color.red(colour);
                int blue = Color.blue(colour);
                int green = Color.green(colour);
                // Brightness is the integer mean of the three channels, from 0 to 255, and indexes
                // the combined histogram.
                int value = (red + green + blue) / 3;
                // A pixel counts as white board when every channel reaches the PSGlobal minimums
                // and the tint stays near neutral: red at most 110 above blue, and green between
                // blue - 20 and red + 20.
                if (red >= PSGlobal.WHITE_BOARD_MIN_RED &&
                        green >= PSGlobal.WHITE_BOARD_MIN_GREEN &&
                        blue >= PSGlobal.WHITE_BOARD_MIN_BLUE) {
                    if (red - blue <= 110 &&
                            green >= blue - 20 &&
                            green <= red + 20) {
                        bgWhiteBoardCount += 1;
                    } else {
                        otherWhiteCount += 1;
                    }
                }

                // Tested independently of the check above: bright pixels whose channels rise from
                // red to green to blue.
                if (red >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_RED &&
                        green >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_GREEN &&
                        blue >= PSGlobal.WHITE_BOARD_BLUE_TONE_MIN_BLUE &&
                        red <= green &&
                        green <= blue) {
                    bgInteractiveWhiteBoardCount += 1;
                }

                histogrammRed[red] += 1;
                histogrammGreen[green] += 1;
                histogrammBlue[blue] += 1;
                histogramm[value] += 1;
                total += 1;
            }
        }

        PSImageUtil.safeRecycledBitmap(bitmap);

        float bgWhiteboardPercent = 100.0f * (float)bgWhiteBoardCount / (float)total;
        float bgInteractiveWhiteboardpercent = 100.0f * (float)bgInteractiveWhiteBoardCount / (float)total;

        // Black point
        thressholdCounter = 0;
        blackThresshold = 0;
        // Black point: bins are added from 0 upward until at least 200 pixels (2% of 10000) are
        // counted, and the result is one past the bin that crossed the limit. Example: bins 0 to 9
        // empty and 250 pixels in bin 10 give 11.
        while (thressholdCounter < thressholdLimit && blackThresshold < 256) {
            thressholdCounter += histogramm[blackThresshold];
            blackThresshold += 1;
        }

        // White point
        thressholdCounter = 0;
        whiteThresshold = 255;
        // White point mirrors this from 255 downward and ends one below the crossing bin, so 300
        // pixels in bin 255 give 254; bin 0 is never added.
        while (thressholdCounter < thressholdLimit && whiteThresshold > 0) {
            thressholdCounter += histogramm[whiteThresshold];
            whiteThresshold -= 1;
        }

        boolean isDocument = false;
        // Over 60% means more than 6000 of the 10000 pixels in either board count; for example
        // 6500 white-board pixels give 65% and a document result.
        if (bgWhiteboardPercent > 60 || bgInteractiveWhiteboardpercent > 60) {
            isDocument = true;
        }

        PSGlobal.PSImageType imageType = PSGlobal.PSImageType.PSImageTypePhotoImage;
        if (isDocument) {
            imageType = PSGlobal.PSImageType.PSImageTypeDocumentImage;
        }

        PSImageEstimationInfoBean info = new PSImageEstimationInfoBean();
        info.blackPoint = blackThresshold;
        info.whitePoint = whiteThresshold;
        info.imageType = imageType;

        return info;
    }
}
