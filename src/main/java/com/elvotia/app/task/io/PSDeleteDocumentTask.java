/*
 * Deletes a list of documents through the persistence service on a background scheduler, then
 * refreshes the modified date of their directory, and reports on the Android main thread. An
 * exception ends the run and reaches onFailed as a PSException, but a delete call that returns
 * false does not.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSDocument;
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

public class PSDeleteDocumentTask {
	private List<PSDocument> documentList;
	private PSDeleteDocumentTaskListenner listener;

	public interface PSDeleteDocumentTaskListenner {
		void onSucceed();

		void onFailed(PSException ex);
	}

	public PSDeleteDocumentTask(List<PSDocument> documentList, PSDeleteDocumentTaskListenner listener) {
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
					boolean deleteAllDocumentSuccess = true;
					for (PSDocument document : documentList) {
						// deletePSDocument is evaluated before the flag, so every document is
						// still attempted after an earlier delete returned false.
						if (!PSPersistenceService.sharedInstance().deletePSDocument(document) || !deleteAllDocumentSuccess) {
							// To check whether document is successfully deleted or not.
							deleteAllDocumentSuccess = false;
						}
					}
					Date update = new Date();
					// The size check guards get(0) on an empty list; with no documents, no date is
					// written.
					if (documentList.size() > 0) {
						// Only the first document's directoryId is read, so a list spanning
						// several directories updates just that first one.
						int sourceDirId = documentList.get(0).directoryId;
						DBService.sharedInstance().updatePSDocumentDateModify(sourceDirId, update);
					}
					// Success is reported only after the deletes and the date update both ran
					// without an exception.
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
