/*
 * Runs the scan pipeline over a list of pages: for each page that has an original image it gets
 * border info, transforms the page, judges it as photo or document, applies the matching filter
 * and saves the result. The shared instance holds the page list, a running flag and a listener,
 * which callers set before calling go or goWithScheduler. That work runs on the given scheduler,
 * and per-page progress and the final success or failure reach the listener on the Android main
 * thread. syncGo can also be called directly and blocks until every page has been tried.
 */
package com.elvotia.app.task;

import android.graphics.Bitmap;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.task.filter.PSLightenFilterOperation;
import com.elvotia.app.task.io.PSSaveResultImageTask;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class BatchProcessTask {

    /**
     * Used by syncGo and called once for each page that was processed and saved, on the thread
     * running syncGo.
     */
    public interface ProgressTaskListener {
        void onProgress(PSPage donePage);
    }

    /**
     * Receives the async run's events on the main thread: onProgress for each finished page, then
     * onSucceed or onFailed when the run ends.
     */
    public interface BatchProcessTaskListener {
        void onSucceed();
        void onProgress(PSPage donePage);
        void onFailed(PSException ex);
    }

    /**
     * Created lazily by sharedInstance, which is synchronized so concurrent first calls still
     * produce a single object.
     */
    private static BatchProcessTask instance = null;
    private List<PSPage> pages = new ArrayList<PSPage>();
    /**
     * Set and cleared inside the subscribe block on the scheduler thread; it is reset on both
     * success and failure.
     */
    private boolean running = false;
    private BatchProcessTaskListener listener;

    public static synchronized BatchProcessTask sharedInstance() {
        if (null == instance) {
            instance = new BatchProcessTask();
        }

        return instance;
    }

    public void setPages(List<PSPage> pages) {
        this.pages = pages;
    }

    public void setListener(BatchProcessTaskListener listener) {
        this.listener = listener;
    }

    public boolean isRunning() {
        return running;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<PSPage> myObservable = Observable.create(new Observable.OnSubscribe<PSPage>() {
            @Override
            public void call(final Subscriber subscriber) {
                try {
                    running = true;
                    // The pages field is read when the subscription starts, not when
                    // goWithScheduler is called, so a later setPages before that point still takes
                    // effect.
                    syncGo(pages, new ProgressTaskListener() {
                        @Override
                        public void onProgress(PSPage donePage) {
                            subscriber.onNext(donePage);
                        }
                    });
                    running = false;
                    subscriber.onCompleted();
                } catch (Exception ex) {
                    running = false;
                    if (ex instanceof PSException) {
                        subscriber.onError(ex);
                    } else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        });
        // Work runs on the given scheduler while observer callbacks move to the main thread, so
        // the listener may touch UI.
        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());
        Observer<PSPage> myObserver = new Observer<PSPage>() {
            @Override
            public void onNext(PSPage donePage) {
                if (listener != null) {
                    listener.onProgress(donePage);
                }
            }

            @Override
            public void onCompleted() {
                if (listener != null) {
                    listener.onSucceed();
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
        // Subscribing starts the work; the returned Subscription lets the caller unsubscribe,
        // after which no further callbacks arrive.
        Subscription mySubscription = myObservable.subscribe(myObserver);
        return mySubscription;
    }

    /**
     * Pages are handled in list order; a failure on one page is recorded and the loop moves on, so
     * later pages are still processed, and the first failure is thrown after the loop. Failed and
     * skipped pages get no progress call.
     */
    public static void syncGo(List<PSPage> pages,
                              ProgressTaskListener listener) throws PSException {
        PSException firstException = null;
        for (PSPage page : pages) {
            try {
                // A page without an original image is skipped; it is also deleted through the
                // persistence service when it has no result image either.
                if (!page.isOriginalImageExist()) {
                    if (!page.isResultImageExist()) {
                        PSPersistenceService.sharedInstance().deletePSPage(page);
                    }
                    continue;
                }

                // When the page reports border detection as done, its stored info is read;
                // otherwise detection runs now with no bitmap, so it decodes the original file
                // itself.
                if (page.isAlreadyDetectBorder()) {
                    page.readDetectPageBorderInfo();
                } else {
                    PSDetectPageBorderTask.syncGo(page, null);
                }

                Bitmap cropedBitmap = PSTransformPageTask.syncGo(page, null);
                PSImageEstimationInfoBean info = PSEstimateImageTask.syncGo(cropedBitmap);
                Bitmap result;
                // Photo images get the lighten filter driven by the estimated white and black
                // points; every other type gets document enhancement with the default enhance
                // type. Both use the default color mode.
                if (info.imageType == PSGlobal.PSImageType.PSImageTypePhotoImage) {
                    result = PSLightenFilterOperation.syncGo(cropedBitmap,
                            info.whitePoint,
                            info.blackPoint,
                            PSSettings.sharedInstance().defaultColorMode);
                } else {
                    result = PSEnhanceDocumentOperation.syncGo(cropedBitmap,
                            PSSettings.sharedInstance().defaultDocumentEnhanceType,
                            PSSettings.sharedInstance().defaultColorMode);
                }
                // The input bitmap is recycled as soon as the filter has produced its output, and
                // the output is recycled only after it is saved.
                PSImageUtil.safeRecycledBitmap(cropedBitmap);
                PSSaveResultImageTask.syncGo(page, result);
                PSImageUtil.safeRecycledBitmap(result);

                if (listener != null) {
                    listener.onProgress(page);
                }
            } catch (Exception ex) {
                // Only the first failure is kept; non-PSException failures are wrapped so syncGo
                // always throws PSException.
                if (null == firstException) {
                    if (ex instanceof PSException) {
                        firstException = (PSException)ex;
                    } else {
                        firstException = new PSException(ex);
                    }
                }
            }
        }

        if (null != firstException) {
            throw firstException;
        }
    }
}
