/*
 * Creates one new page per image path in a target document on a background scheduler and reports
 * the result on the Android main thread. Unlike the sibling tasks, a failing path does not end the
 * run: the loop carries on and the first exception is kept in firstException. onDone receives both
 * the created pages and that exception, which is null when every path succeeded.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.model.PSDocument;
import com.elvotia.app.model.PSPage;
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

public class PSCreatePagesTask {
	private PSDocument targetDocument;
	private List<String> paths;
	private ArrayList<PSPage> newPageList;
	private PSCreatePagesTaskListenner listener;
	private PSException firstException;

	public interface PSCreatePagesTaskListenner {
		void onDone(ArrayList<PSPage> newPageList, PSException firstException);
	}

	public PSCreatePagesTask(PSDocument targetDocument, List<String> paths, PSCreatePagesTaskListenner listener) {
		this.paths = paths;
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
				// newPageList is rebuilt on each run, and its entries follow the order of paths
				// but leave out any path whose creation threw, so its indexes can differ from
				// those of paths.
				newPageList = new ArrayList<PSPage>();
				for (String path : paths) {
					try {
						PSPage newPage = PSPersistenceService.sharedInstance()._newPersistPage(targetDocument, path);
						newPageList.add(newPage);
					} catch (Exception ex) {
						// Later exceptions are dropped. For example, with paths a, b and c where b
						// and c throw, newPageList holds a's page and firstException holds b's
						// error.
						if (firstException == null) {
							firstException = ex instanceof PSException ? (PSException) ex : new PSException(ex);
						}
					}
				}
				// Completion is signalled unconditionally because every error was already caught
				// per path.
				subscriber.onCompleted();
			}
		});
		myObservable = myObservable.subscribeOn(scheduler);
		myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());
		Observer<Void> myObserver = new Observer<Void>() {
			@Override
			public void onCompleted() {
				if (listener != null) {
					listener.onDone(newPageList, firstException);
				}
			}

			@Override
			public void onError(Throwable e) {
			}

			@Override
			public void onNext(Void aVoid) {
			}
		};
		Subscription mySubscription = myObservable.subscribe(myObserver);
		return mySubscription;
	}
}
