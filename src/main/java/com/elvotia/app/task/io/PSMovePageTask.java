/*
 * Moves pages into a target document, appending them after its last page, on a background
 * scheduler and reports completion or failure to a listener on the Android main thread. The
 * Observable built in goWithScheduler emits no items. The database writes run when it is
 * subscribed and end in onCompleted or a PSException error, which the inner Observer passes to the
 * listener. The source document is taken from the first page, so the pages are expected to share
 * one document.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSMovePageTask {

    private PSDocument targetDocument;
    private List<PSPage> pageList;
    private PSMovePageTaskListenner listener;

    public PSMovePageTask (List<PSPage> pageList, PSDocument targetDocument, PSMovePageTaskListenner listener) {

        this.pageList = pageList;
        this.targetDocument = targetDocument;
        this.listener = listener;
    }

    public Subscription go() {
        // Runs on the computation scheduler; unsubscribing the returned Subscription stops
        // delivery to the listener.
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    DBService dbService = DBService.sharedInstance();

                    // the loop below overwrites each page's document id, so remember the source first
                    int sourceDocumentId = 0;
                    if (pageList.size() > 0) {
                        sourceDocumentId = pageList.get(0).documentID;
                    }

                    for(Iterator<PSPage> iter = pageList.iterator(); iter.hasNext();) {
                        PSPage page = iter.next();
                        page.documentID = targetDocument.documentID;
                        // The maximum index is queried again for every page after the previous
                        // page was saved. With a target maximum of 4, the first page gets 5, and
                        // the next gets 6 if the query sees that saved page.
                        page.pageIndex = dbService.selectMaxPageIndexInDocument(targetDocument) + 1;
                        dbService.updatePSPage(page);
                    }

                    // With no pages nothing was moved, so both documents keep their indexes and
                    // modification dates; this also avoids using the default source id of 0.
                    if (pageList.size() > 0) {
                        Date update = new Date();

                        // Runs after the loop so both documents are reindexed once with all moves
                        // in place; source and target share one timestamp.
                        DBService.sharedInstance().updatePSPagesIndex(targetDocument.documentID);
                        DBService.sharedInstance().updatePSPagesIndex(sourceDocumentId);
                        DBService.sharedInstance().updatePSDocumentDateModify(targetDocument.documentID, update);
                        DBService.sharedInstance().updatePSDocumentDateModify(sourceDocumentId, update);
                    }

                    subscriber.onCompleted();
                }
                catch (Exception ex) {
                    // Wrapping keeps every error a PSException, as the cast in onError expects.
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

    public interface PSMovePageTaskListenner {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
