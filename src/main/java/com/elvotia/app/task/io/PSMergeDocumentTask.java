/*
 * Merges several documents into a target document by rewriting rows through DBService on a
 * background scheduler, then reports on the Android main thread. The pages of each source document
 * are moved to the end of the target and the source document is deleted. After that, the target's
 * page indexes and modified dates are refreshed. Any exception stops the merge where it is and
 * reaches onFailed as a PSException, and earlier steps are not undone here.
 */
package com.elvotia.app.task.io;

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

public class PSMergeDocumentTask {
	private List<PSDocument> documentList;
	private PSDocument targetDocument;
	private PSMergeDocumentTaskListenner listener;

	public interface PSMergeDocumentTaskListenner {
		void onSucceed();

		void onFailed(PSException ex);
	}

	public PSMergeDocumentTask(List<PSDocument> documentList, PSDocument targetDocument, PSMergeDocumentTaskListenner listener) {
		this.documentList = documentList;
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
					DBService dbService = DBService.sharedInstance();
					int targetDocumentID = targetDocument.documentID;
					// The running maximum is read once and advanced across every source document,
					// so pages from later sources land after those of earlier ones.
					int maxPageIndexInTargetDocument = dbService.selectMaxPageIndexInDocument(targetDocument);
					for (PSDocument document : documentList) { // update database to merge sources document tables to target document tables.
						// The target may appear in documentList; it is skipped so its own pages
						// are not renumbered and it is not deleted.
						if (!document.equals(targetDocument)) {
							List<PSPage> documentPageList = dbService.selectAllPageInDocument(document.documentID);
							for (PSPage page : documentPageList) {
								page.documentID = targetDocumentID;
								// The pre-increment gives the first moved page max+1: with a
								// maximum of 4 and a source of three pages, they get 5, 6 and 7,
								// in the order selectAllPageInDocument returns them.
								page.pageIndex = ++maxPageIndexInTargetDocument;
							}
							// The moved pages are saved before the source document is deleted, so
							// they already point at the target when it goes.
							dbService.updatePSPagesForMerge(documentPageList);
							dbService.deletePSDocument(document);
						}
					}
					Date modify = new Date();
					// This runs once, after all sources have been merged.
					dbService.updatePSPagesIndex(targetDocumentID);
					dbService.updatePSDocumentDateModify(targetDocumentID, modify);
					// The same timestamp goes to the target's id and to its directoryId.
					dbService.updatePSDocumentDateModify(targetDocument.directoryId, modify);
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
