/*
 * Copies a list of documents through the persistence service on a background scheduler and reports
 * the copies on the Android main thread. goWithScheduler runs the copy loop on the given scheduler
 * and stores each copy in resultCopyList, and the observer hands that field to the listener when
 * the run completes. Any exception ends the run and reaches onFailed as a PSException. go is the
 * same run on the computation scheduler, and the returned Subscription lets the caller
 * unsubscribe.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.util.PSException;

import java.util.ArrayList;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCopyDocumentTask {
	private List<PSDocument> documentList;
	private List<PSDocument> resultCopyList;
	private PSCopyDocumentTaskListenner listener;

	public interface PSCopyDocumentTaskListenner {
		void onSucceed(List<PSDocument> resultList);

		void onFailed(PSException ex);
	}

	public PSCopyDocumentTask(List<PSDocument> documentList, PSCopyDocumentTaskListenner listener) {
		this.documentList = documentList;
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
					boolean copyAllDocumentSuccess = true;
					// A fresh list is made on each subscription, so a rerun replaces the copies of
					// the previous run rather than adding to them.
					resultCopyList = new ArrayList<PSDocument>();
					for (PSDocument document : documentList) {
						// A copy call that returns null does not stop the loop, and the null is
						// still added, so the result list keeps one entry per source document, in
						// source order.
						PSDocument copyDocument = PSPersistenceService.sharedInstance().copyPSDocument(document);
						resultCopyList.add(copyDocument);
						if (!copyAllDocumentSuccess || copyDocument == null) {
							// To check whether document is successfully copied or not.
							copyAllDocumentSuccess = false;
						}
					}
					subscriber.onCompleted();
				} catch (Exception ex) {
					if (ex instanceof PSException) {
						subscriber.onError(ex);
					} else {
						// Other exceptions are wrapped here so that the cast in the observer's
						// onError receives a PSException from this block.
						subscriber.onError(new PSException(ex));
					}
				}
			}
		});
		myObservable = myObservable.subscribeOn(scheduler);
		// Listener callbacks run on the main thread even though the copies ran on the scheduler.
		myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());
		Observer<Void> myObserver = new Observer<Void>() {
			@Override
			public void onCompleted() {
				if (listener != null) {
					listener.onSucceed(resultCopyList);
				}
			}

			@Override
			public void onError(Throwable e) {
				if (listener != null) {
					listener.onFailed((PSException) e);
				}
			}

			@Override
			public void onNext(Void aVoid) {
			}
		};
		Subscription mySubscription = myObservable.subscribe(myObserver);
		return mySubscription;
	}
}
