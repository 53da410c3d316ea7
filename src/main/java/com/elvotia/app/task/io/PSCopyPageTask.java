/*
 * Copies pages into a target document on a background scheduler, then stamps the target's modified
 * date and reports back on the Android main thread. The persistence service does the copying and
 * DBService does the date update. An exception from either step ends the run and reaches onFailed
 * as a PSException, while a copy that merely returns null does not.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.PSException;

import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSCopyPageTask {
	private PSDocument targetDocument;
	private List<PSPage> pageList;
	private PSCopyPageTaskListenner listener;

	public interface PSCopyPageTaskListenner {
		void onSucceed();

		void onFailed(PSException ex);
	}

	public PSCopyPageTask(List<PSPage> pageList, PSDocument targetDocument, PSCopyPageTaskListenner listener) {
		this.pageList = pageList;
		this.targetDocument = targetDocument;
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
					boolean copyPagesSuccess = true;
					for (PSPage page : pageList) {
						// Once a copy has failed, the remaining pages are not copied.
						if (!copyPagesSuccess || PSPersistenceService.sharedInstance().copyPSPage(page, targetDocument) == null) {
							copyPagesSuccess = false;
						}
					}
					// The date is written whatever the copies returned, including when pageList is
					// empty.
					Date update = new Date();
					DBService.sharedInstance().updatePSDocumentDateModify(targetDocument.documentID, update);
					// onCompleted comes after the date update, so onSucceed means both steps
					// finished without an exception.
					subscriber.onCompleted();
				} catch (Exception ex) {
					if (ex instanceof PSException) {
						subscriber.onError(ex);
					} else {
						// Wrapping keeps the cast to PSException in the observer's onError valid
						// for errors raised in this block.
						subscriber.onError(new PSException(ex));
					}
				}
			}
		});
		myObservable = myObservable.subscribeOn(scheduler);
		// Results are observed on the Android main thread, so listener code may touch the UI.
		myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());
		Observer<Void> myObserver = new Observer<Void>() {
			@Override
			public void onCompleted() {
				if (listener != null) {
					listener.onSucceed();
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
