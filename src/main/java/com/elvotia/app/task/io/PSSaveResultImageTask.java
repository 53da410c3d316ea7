/*
 * Saves an edited result image for a page and updates the modification dates of the page and its
 * document. It does this either synchronously through syncGo or in the background through
 * goWithScheduler. The background path runs syncGo on the given scheduler inside an Observable
 * that emits no items. Completion or a PSException is then delivered to the listener on the
 * Android main thread.
 */
package com.elvotia.app.task.io;

import android.graphics.Bitmap;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;
import com.elvotia.app.util.UIUtil;

import java.util.Date;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSSaveResultImageTask {

    private PSPage page;
    private Bitmap result;
    private PSSaveResultImageTaskListenner listener;

    public PSSaveResultImageTask (PSPage page, Bitmap result, PSSaveResultImageTaskListenner listener) {
        this.page = page;
        this.result = result;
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
                    syncGo(page, result);

                    subscriber.onCompleted();
                }
                catch (Exception ex) {
                    // Wrapping keeps every error a PSException, so the cast in onError holds.
                    if(ex instanceof PSException) {
                        subscriber.onError(ex);
                    }
                    else {
                        subscriber.onError(new PSException(ex));
                    }
                }
            }
        });

        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());

        Observer<Void> myObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) listener.onSucceed();
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) listener.onFailed((PSException) e);
            }

            @Override
            public void onNext(Void aVoid) {}
        };

        Subscription mySubscription = myObservable.subscribe(myObserver);

        return mySubscription;
    }

    /**
     * Blocking. Process info is persisted before the final image is built from the page and the
     * result. The final image is then persisted, and the page and document records get the same
     * timestamp.
     */
    public static void syncGo(PSPage page, Bitmap result) throws Exception {

        PSPersistenceService.sharedInstance().persistDocumentProcessInfo(page);
        Bitmap finalImage = UIUtil.createFinalImageWithPage(page, result);
        PSPersistenceService.sharedInstance().persistFinalImage(finalImage, page);

        Date current = new Date();
        DBService.sharedInstance().updatePSPageDateModify(page.pageID, current);
        DBService.sharedInstance().updatePSDocumentDateModify(page.documentID, current);

        // createFinalImageWithPage may return the result bitmap itself. Only a separate bitmap is
        // recycled here, because result belongs to the caller.
        if(finalImage != result) {
            PSImageUtil.safeRecycledBitmap(finalImage);
        }
    }

    public interface PSSaveResultImageTaskListenner {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
