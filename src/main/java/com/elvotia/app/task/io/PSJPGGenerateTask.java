/*
 * Exports the finished pages of the shared documents as JPEG files into a temporary share folder
 * on a background scheduler and reports the files on the Android main thread. It first clears
 * expired share folders, then writes one file per completed page under each document's output base
 * name. Each file is either a straight copy of the result image or a recompressed one, depending
 * on shareFileSize. The collected files go to onSucceed, while the first failure ends the run and
 * goes to onFailed without reporting the files already written.
 */
package com.elvotia.app.task.io;

import com.elvotia.app.PSGlobal;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.model.bean.PSShareDocumentBean;
import com.elvotia.app.model.bean.PSShareObject;
import com.elvotia.app.util.ExportUtil;
import com.elvotia.app.util.FileUtil;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSJPGGenerateTask {
	private PSShareObject shareObject;
	private File pathForTempShareFolder;
	private ArrayList<File> fileList;  // will return the generated JPEG file.
	private PSJPGGenerateTaskListenner listener;

	public interface PSJPGGenerateTaskListenner {
		void onSucceed(ArrayList<File> fileList);

		void onFailed(PSException ex);
	}

	public PSJPGGenerateTask(PSShareObject shareObject, File pathForTempShareFolder, PSJPGGenerateTaskListenner listener) {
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
					// This runs before the export loop, so it only sees what earlier runs left in
					// the folder.
					FileUtil.deleteExpiredShareFolder(60, pathForTempShareFolder);
					List<PSShareDocumentBean> shareDocumentBeans = shareObject.shareDocumentBeanList;
					fileList = new ArrayList<File>();
					for (PSShareDocumentBean shareDocumentBean : shareObject.shareDocumentBeanList) {
						FileUtil.createUniqueDocumentOutputFileNameWithOutExtention(shareDocumentBeans);
						for (PSPage page : shareDocumentBean.pageList) {
							// Pages still being processed are skipped, so fileList may hold fewer
							// files than there are pages.
							if (page.isProcessCompleted) {
								// pageIndex is zero-based and the file suffix one-based, so a base
								// name of Scan with pageIndex 0 gives Scan_1.jpg.
								String jpgFileName = shareDocumentBean.outputFileNameWithOutExtention + "_" + (page.pageIndex + 1) + ".jpg";
								File jpgFilePath = new File(pathForTempShareFolder, jpgFileName);
								// With overwriting off, a counter suffix is added until a free
								// name is found: if Scan_1.jpg exists, the loop tries
								// Scan_1_1.jpg, then Scan_1_2.jpg, and so on. With overwriting on,
								// the plain name is used even if a file already exists there.
								if (shareObject.overwriteExistingFile == false) {
									int namecount = 0;
									while (jpgFilePath.exists()) { // To prevent overwrite already existing jpg
										jpgFileName = shareDocumentBean.outputFileNameWithOutExtention + "_" + (page.pageIndex + 1) + "_" + (++namecount) + ".jpg";
										jpgFilePath = new File(pathForTempShareFolder, jpgFileName);
									}
								}
								try {
									// Actual size copies the result image byte for byte with
									// commons-io; any other size recompresses it at a level
									// derived from the chosen size and the page's jpgQuality.
									if (shareObject.shareFileSize == PSGlobal.PSShareFileSize.kPSShareFileSizeActual) {
										FileUtils.copyFile(page.absoluteResultImagePath(), jpgFilePath);
									} else {
										ExportUtil.compressJPG(page.absoluteResultImagePath(), jpgFilePath,
												ExportUtil.getImageCompressionLevel(shareObject.shareFileSize, page.jpgQuality));
									}

									// A file is listed only after it was written without an
									// exception.
									fileList.add(jpgFilePath);
								} catch (PSException ex) {
									// The exception is rethrown to the outer catch, which forwards
									// it, so the remaining pages and documents are not exported.
									throw ex;
								} catch (Exception ex) {
									throw new PSException(ex);
								}
							}
						}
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
					listener.onSucceed(fileList);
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
