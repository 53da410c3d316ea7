/*
 * Builds one PDF per shared document bean in a temporary share folder on a background scheduler
 * and hands the resulting file Uris to a listener on the Android main thread. The Observable emits
 * no items. Its call fills the fileUris field and signals completion, and the inner Observer then
 * reads that field for onSucceed. Errors are turned into PSException before they reach onFailed.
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

public class PSPDFGenerateTask {

    private PSShareObject shareObject;
    private File pathForTempShareFolder;
    /**
     * Written on the worker thread and read in onCompleted on the main thread; it is replaced with
     * a new list on every run.
     */
    private ArrayList<Uri> fileUris;
    private PSPDFGenerateTaskListenner listener;

    public PSPDFGenerateTask(PSShareObject shareObject, File pathForTempShareFolder, PSPDFGenerateTaskListenner listener) {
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
                    // Expired share folders are removed before new files are written into the same
                    // folder; 60 is the limit passed through to FileUtil.
                    FileUtil.deleteExpiredShareFolder(60, pathForTempShareFolder);

                    List<PSShareDocumentBean> shareDocumentBeans = shareObject.shareDocumentBeanList;
                    // Runs over the whole list before any PDF is created, so its changes to the
                    // beans are in place when createPDF runs.
                    FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeans);
                    fileUris = new ArrayList<Uri>();
                    for (Iterator<PSShareDocumentBean> iter = shareDocumentBeans.iterator(); iter.hasNext();) {
                        PSShareDocumentBean shareBean = iter.next();
                        shareBean.createPDF(pathForTempShareFolder, shareObject.shareFileSize, shareObject.overwriteExistingFile);
                        // pdfFilePath is read after createPDF, so the Uri reflects the bean's
                        // state once its PDF has been created.
                        Uri fileUri = Uri.fromFile(shareBean.pdfFilePath);
                        fileUris.add(fileUri);
                    }

                    // Reached only when every bean succeeded; a failure on one bean skips the
                    // rest, and onSucceed is not called, so the listener never receives a partial
                    // list.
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

    public interface PSPDFGenerateTaskListenner {
        void onSucceed(ArrayList<Uri> fileUris);
        void onFailed(PSException ex);
    }
}
