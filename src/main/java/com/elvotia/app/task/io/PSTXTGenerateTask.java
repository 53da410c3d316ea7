/*
 * Writes one text file per OCR document of a share object into a temporary share folder on a
 * background scheduler and passes the file Uris to a listener on the Android main thread. It
 * mirrors the PDF task: call fills the fileUris field before signalling completion. The inner
 * Observer hands that list to onSucceed, and any failure arrives at onFailed as a PSException.
 */
package com.elvotia.app.task.io;

import android.net.Uri;

import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSTXTGenerateTask {

    private PSShareObject shareObject;
    private File pathForTempShareFolder;
    /**
     * Set on the worker thread and read in onCompleted on the main thread; a new list is made for
     * each run.
     */
    private ArrayList<Uri> fileUris;
    private PSTXTGenerateTaskListenner listener;

    public PSTXTGenerateTask(PSShareObject shareObject, File pathForTempShareFolder, PSTXTGenerateTaskListenner listener) {
        this.shareObject = shareObject;
        this.pathForTempShareFolder = pathForTempShareFolder;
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
                    // Clears expired share folders before new files go into the folder; the 60 is
                    // passed through to FileUtil.
                    FileUtil.deleteExpiredShareFolder(60, pathForTempShareFolder);

                    // Only the beans returned by getOCRDocument are exported, not the whole
                    // shareDocumentBeanList.
                    List<PSShareDocumentBean> shareDocumentBeans = shareObject.getOCRDocument();
                    // Applied to the whole list before any text is written, so createTXT sees its
                    // changes.
                    FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeans);

                    fileUris = new ArrayList<Uri>();
                    for (Iterator<PSShareDocumentBean> iter = shareDocumentBeans.iterator(); iter.hasNext();) {
                        PSShareDocumentBean shareBean = iter.next();
                        shareBean.createTXT(pathForTempShareFolder);
                        Uri fileUri = Uri.fromFile(shareBean.txtFilePath);
                        fileUris.add(fileUri);
                    }

                    // Reached only after every bean produced a file; an exception on one bean
                    // skips the rest, and no Uris are reported.
                    subscriber.onCompleted();
                }
                catch (Exception ex) {
                    // Wrapping keeps every error a PSException for the cast in onError.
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
                if (listener != null) listener.onSucceed(fileUris);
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

    public interface PSTXTGenerateTaskListenner {
        void onSucceed(ArrayList<Uri> fileUris);
        void onFailed(PSException ex);
    }
}
