/*
 * Moves a list of documents into a target directory on a background scheduler and reports the
 * outcome to a listener on the Android main thread. goWithScheduler wraps the database work in an
 * Observable that emits no items, only completion or an error. subscribeOn runs that work on the
 * given scheduler, and observeOn delivers the result to an inner Observer that forwards it to the
 * listener. The source directory is read from the first document, so the list is expected to come
 * from a single directory.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.FileUtil;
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

public class PSMoveItemTask {

    private List<PSDocument> documentList;
    private PSDocument targetDir;
    private PSMoveItemTaskListenner listener;

    public PSMoveItemTask (List<PSDocument> documentList, PSDocument targetDir, PSMoveItemTaskListenner listener) {
        this.documentList = documentList;
        this.targetDir = targetDir;
        this.listener = listener;
    }

    /**
     * Runs on the computation scheduler; unsubscribing the returned Subscription stops the
     * listener from being called.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    DBService dbService = DBService.sharedInstance();
                    int targetDirectoryId = FileUtil.getDirectoryId(targetDir);
                    // Stays 0 for an empty list, and the index and date updates below still run
                    // with that id.
                    int sourceDirectoryId = 0;
                    if(documentList.size() > 0) {
                        sourceDirectoryId = documentList.get(0).directoryId;
                    }

                    // Each document gets the target id before it is saved, which is why the source
                    // id had to be read first.
                    for(Iterator<PSDocument> iter = documentList.iterator(); iter.hasNext();) {
                        PSDocument document = iter.next();
                        document.directoryId = targetDirectoryId;
                        dbService.updatePSDocument(document);
                    }

                    // Page indexes are recomputed in both directories only after all documents are
                    // saved, and both directories are stamped with one shared timestamp.
                    Date update = new Date();
                    dbService.updatePSPagesIndex(targetDirectoryId);
                    dbService.updatePSPagesIndex(sourceDirectoryId);
                    dbService.updatePSDocumentDateModify(targetDirectoryId, update);
                    dbService.updatePSDocumentDateModify(sourceDirectoryId, update);

                    subscriber.onCompleted();
                }
                catch (Exception ex) {
                    // Other exceptions are wrapped so that every error reaching onError is a
                    // PSException, which the cast there relies on.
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

    public interface PSMoveItemTaskListenner {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
