/*
 * Deletes pages through the persistence service on a background scheduler. It then takes the first
 * page's document, renumbers that document's pages, stamps its modified date, and reports on the
 * Android main thread. An exception at any step ends the run and reaches onFailed as a
 * PSException.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.backend.DBService;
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

public class PSDeletePageTask {
	private List<PSPage> pageList;
	private PSDeletePageTaskListenner listener;

	public interface PSDeletePageTaskListenner {
		void onSucceed();

		void onFailed(PSException ex);
	}

	public PSDeletePageTask(List<PSPage> pageList, PSDeletePageTaskListenner listener) {
		this.pageList = pageList;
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
					boolean deleteAllPageSuccess = true;
					for (PSPage page : pageList) {
						// deletePSPage runs before the flag is checked, so a false return does not
						// skip the remaining pages.
						if (!PSPersistenceService.sharedInstance().deletePSPage(page) || !deleteAllPageSuccess) {
							// To check whether page is successfully deleted or not.
							deleteAllPageSuccess = false;
						}
					}
					Date update = new Date();
					// This guards get(0); an empty list skips both database updates.
					if (pageList.size() > 0) {
						// The document id comes from the first page object alone, so every page in
						// the list is treated as belonging to this one document.
						int documentId = pageList.get(0).documentID;
						// Index renumbering comes after every delete call has run, and before the
						// date stamp.
						DBService.sharedInstance().updatePSPagesIndex(documentId);
						DBService.sharedInstance().updatePSDocumentDateModify(documentId, update);
					}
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
