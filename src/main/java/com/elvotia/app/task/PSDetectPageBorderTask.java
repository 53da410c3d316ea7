/*
 * Finds a page's border in one image and stores it as the page's document processing info. syncGo
 * takes or decodes the original bitmap, shrinks it, passes it as an OpenCV Mat to native detection
 * along with the original size and a scale factor, then turns the returned flat float arrays into
 * a corner rectangle and four lists of edge lines. The result is set on page.documentProcessInfo
 * and, when the page has a border-info path, written there as JSON. The instance methods run the
 * same work on a scheduler and report to a listener on the main thread.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSOpenCV;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSLine;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.PSPoint;
import com.elvotia.app.model.PSRect;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.io.FileOutputStream;
import java.util.ArrayList;

import org.opencv.android.Utils;
import org.opencv.core.Mat;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSDetectPageBorderTask {
    /**
     * onSucceed receives page.documentProcessInfo exactly as syncGo left it.
     */
    public interface PSDetectPageBorderOperationListenner {
        void onSucceed(PSDocumentProcessInfo documentProcessInfo);
        void onFailed(PSException ex);
    }

    private PSPage page;
    /**
     * May be null; when set, syncGo uses it instead of decoding the page file and never recycles
     * it.
     */
    private Bitmap optionalOriginalBitmap;
    private PSDetectPageBorderOperationListenner listener;

    public PSDetectPageBorderTask(PSPage page,
                                  Bitmap optionalOriginalBitmap,
                                  PSDetectPageBorderOperationListenner listener) {
        this.page = page;
        this.optionalOriginalBitmap = optionalOriginalBitmap;
        this.listener = listener;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Bitmap> myObservable = Observable.create(new Observable.OnSubscribe<Bitmap>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    syncGo(page, optionalOriginalBitmap);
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
        Observer<Bitmap> myObserver = new Observer<Bitmap>() {
            // syncGo emits no items, so only the terminal events reach this observer.
            @Override
            public void onNext(Bitmap resized) {
            }

            @Override
            public void onCompleted() {
                if (listener != null) {
                    // Reads the info that syncGo stored on the page while on the worker thread.
                    listener.onSucceed(page.documentProcessInfo);
                }
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) {
                    // The subscribe block wraps every non-PSException error, so the cast holds for
                    // errors sent from there.
                    listener.onFailed((PSException)e);
                }
            }
        };
        Subscription mySubscription = myObservable.subscribe(myObserver);
        return mySubscription;
    }

    /**
     * Decoding, native and file errors propagate to the caller unwrapped.
     */
    public static void syncGo(PSPage page, Bitmap optionalOriginalBitmap) throws Exception {
        String chainThreadName = Thread.currentThread().getName();

        boolean needReleaseOriginalImage = false;
        Bitmap original = optionalOriginalBitmap;
        if (null == original) {
            // Without a supplied bitmap the page file is decoded with a size limit of 100000,
            // lowered to 4096 when the scan resolution setting is medium.
            int maxSize = 100000;
            if (PSSettings.sharedInstance().getScanResolution() == PSGlobal.PSScanResolutionType.kScanResolutionTypeMedium) {
                maxSize = 4096;
            }
            original = PSImageUtil.decodeBitmapFile(page.absoluteOriginalImagePath().getAbsolutePath(), maxSize);
            needReleaseOriginalImage = true;
        }
        // Detection works on a copy scaled down to fit 640x640. The original is only needed for
        // its size, so a bitmap decoded here is recycled right away, while one passed in by the
        // caller is left to the caller. An immutable image already 640 px long comes back as the
        // same bitmap, which is then kept for detection.
        Bitmap resized = PSImageUtil.resizeImage(original, 640, 640);

        // Sizes are read here because the original may be recycled just below.
        int originalImageWidth = original.getWidth();
        int originalImageHeight = original.getHeight();
        int scaleImageWidth = resized.getWidth();
        int scaleImageHeight = resized.getHeight();
        if (needReleaseOriginalImage && resized != original) {
            PSImageUtil.safeRecycledBitmap(original);
        }

        float scale;
        // Scale is resized over original along the longer side, using heights when the sides are
        // equal. Example: a 3000 x 2000 original whose resized width is 640 gives 640 / 3000,
        // about 0.213.
        if (originalImageWidth > originalImageHeight) {
            scale = (float) scaleImageWidth / (float) originalImageWidth;
        } else {
            scale = (float) scaleImageHeight / (float) originalImageHeight;
        }

        Mat imageMat = new Mat();
        Utils.bitmapToMat(resized, imageMat);

        // Native detection works on the pixels of the small Mat and also receives the original
        // size and the scale; the Mat is released right after, so its address is valid only during
        // this call.
        TransformDetectBorderInfo nativeDetectInfo = PSOpenCV.detectPageBorder(PSApplication.getAppContext(),
                imageMat.getNativeObjAddr(),
                originalImageWidth,
                originalImageHeight,
                scale);
        imageMat.release();
        // Recycles the resized bitmap unless it is the caller's own; when nothing was passed in,
        // this also frees a decoded original that resizeImage returned unchanged.
        if (resized != optionalOriginalBitmap) {
            PSImageUtil.safeRecycledBitmap(resized);
        }

        PSDocumentProcessInfo detectInfo = new PSDocumentProcessInfo();
        // The page points at detectInfo before it is filled, so every field set below is what the
        // page and the saved JSON hold.
        page.documentProcessInfo = detectInfo;
        detectInfo.fixToFitImage = false;
        // width and height are the original image size, not the resized one.
        detectInfo.width = originalImageWidth;
        detectInfo.height = originalImageHeight;
        detectInfo.colorType = PSSettings.sharedInstance().defaultColorMode;

        PSRect autoDetectRect = new PSRect();
        // Corner coordinates follow the index order noted on jAutoDetectRects.
        autoDetectRect.topLeft = new PSPoint(nativeDetectInfo.jAutoDetectRects[0], nativeDetectInfo.jAutoDetectRects[1]);
        autoDetectRect.topRight = new PSPoint(nativeDetectInfo.jAutoDetectRects[2], nativeDetectInfo.jAutoDetectRects[3]);
        autoDetectRect.bottomLeft = new PSPoint(nativeDetectInfo.jAutoDetectRects[4], nativeDetectInfo.jAutoDetectRects[5]);
        autoDetectRect.bottomRight = new PSPoint(nativeDetectInfo.jAutoDetectRects[6], nativeDetectInfo.jAutoDetectRects[7]);
        detectInfo.autoDetectRect = autoDetectRect;

        // The user selection starts equal to the detected corners but uses its own PSPoint
        // objects, so editing one rectangle leaves the other unchanged.
        PSRect userSelectRect = new PSRect();
        userSelectRect.topLeft = new PSPoint(nativeDetectInfo.jAutoDetectRects[0], nativeDetectInfo.jAutoDetectRects[1]);
        userSelectRect.topRight = new PSPoint(nativeDetectInfo.jAutoDetectRects[2], nativeDetectInfo.jAutoDetectRects[3]);
        userSelectRect.bottomLeft = new PSPoint(nativeDetectInfo.jAutoDetectRects[4], nativeDetectInfo.jAutoDetectRects[5]);
        userSelectRect.bottomRight = new PSPoint(nativeDetectInfo.jAutoDetectRects[6], nativeDetectInfo.jAutoDetectRects[7]);
        detectInfo.userSelectRect = userSelectRect;

        // Each line takes four floats, start x and y then end x and y, so an array of 8 yields two
        // lines. The loop reads up to i + 3, so each array length must be a multiple of four.
        detectInfo.topLines = new ArrayList<PSLine>();
        for (int i = 0; i < nativeDetectInfo.jTopPSLines.length; i += 4) {
            detectInfo.topLines.add(new PSLine(new PSPoint(nativeDetectInfo.jTopPSLines[i], nativeDetectInfo.jTopPSLines[i + 1]),
                    new PSPoint(nativeDetectInfo.jTopPSLines[i + 2], nativeDetectInfo.jTopPSLines[i + 3])));
        }
        detectInfo.leftLines = new ArrayList<PSLine>();
        for (int i = 0; i < nativeDetectInfo.jLeftPSLines.length; i += 4) {
            detectInfo.leftLines.add(new PSLine(new PSPoint(nativeDetectInfo.jLeftPSLines[i], nativeDetectInfo.jLeftPSLines[i + 1]),
                    new PSPoint(nativeDetectInfo.jLeftPSLines[i + 2], nativeDetectInfo.jLeftPSLines[i + 3])));
        }
        detectInfo.bottomLines = new ArrayList<PSLine>();
        for (int i = 0; i < nativeDetectInfo.jBottomPSLines.length; i += 4) {
            detectInfo.bottomLines.add(new PSLine(new PSPoint(nativeDetectInfo.jBottomPSLines[i], nativeDetectInfo.jBottomPSLines[i + 1]),
                    new PSPoint(nativeDetectInfo.jBottomPSLines[i + 2], nativeDetectInfo.jBottomPSLines[i + 3])));
        }
        detectInfo.rightLines = new ArrayList<PSLine>();
        for (int i = 0; i < nativeDetectInfo.jRightPSLines.length; i += 4) {
            detectInfo.rightLines.add(new PSLine(new PSPoint(nativeDetectInfo.jRightPSLines[i], nativeDetectInfo.jRightPSLines[i + 1]),
                    new PSPoint(nativeDetectInfo.jRightPSLines[i + 2], nativeDetectInfo.jRightPSLines[i + 3])));
        }

        // The whole documentProcessInfo is serialized and the stream is closed even if the write
        // fails; getBytes uses the platform default charset.
        if (page.absoluteDetectBorderInfoPath() != null) {
            Gson gson = new Gson();
            String json = gson.toJson(page.documentProcessInfo);
            FileOutputStream outputStream = new FileOutputStream(page.absoluteDetectBorderInfoPath().getAbsolutePath());
            try {
                outputStream.write(json.getBytes());
            } finally {
                outputStream.close();
            }
        }
    }

    /**
     * Filled by the native detector; each line array holds consecutive groups of four floats in
     * the same layout the loops above read.
     */
    public static class TransformDetectBorderInfo {
        public float[] jAutoDetectRects; // 0 : x.tl, 1 : y.tl, 2 : x.tr, 3 : y.tr, 4 : x.bl, 5 : y.bl, 6 : x.br, 7 : y.br
        public float[] jTopPSLines;
        public float[] jLeftPSLines;
        public float[] jBottomPSLines;
        public float[] jRightPSLines;
    }
}
