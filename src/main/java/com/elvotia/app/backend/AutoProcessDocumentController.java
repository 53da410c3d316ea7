/*
 * Runs each added page through a chain of image tasks: border detection and a transform are
 * started together, and the transform's bitmap is either estimated and enhanced first, when the
 * enhanceInAutoProcessDocument setting is on, or used as is. The resulting bitmap goes to
 * pageProcessCompleted, which builds the final image, persists it and announces the page with a
 * local broadcast. Every task is started with the same single-thread scheduler, and one lazily
 * created controller serves all pages, so pages share that queue. A page whose transform,
 * estimation or enhancement fails ends with no broadcast, since those failure callbacks are empty.
 */
package com.elvotia.app.backend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.PSPersistenceService;
import com.elvotia.app.PSSettings;
import com.elvotia.app.model.PSDocumentProcessInfo;
import com.elvotia.app.model.PSImageEstimationInfoBean;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.task.PSDetectPageBorderTask;
import com.elvotia.app.task.PSEstimateImageTask;
import com.elvotia.app.task.PSTransformPageTask;
import com.elvotia.app.task.filter.PSBaseFilterOperation;
import com.elvotia.app.task.filter.PSEnhanceDocumentOperation;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.UIUtil;

import java.util.concurrent.Executors;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public class AutoProcessDocumentController {

    private static AutoProcessDocumentController sharedAutoProcessDocumentController;

    /**
     * Creates the controller on the first call and returns that same object afterwards, so every
     * caller feeds the one processing queue below.
     */
    public static AutoProcessDocumentController sharedInstance() {
        if (sharedAutoProcessDocumentController == null) {
            sharedAutoProcessDocumentController = new AutoProcessDocumentController();
        }
        return sharedAutoProcessDocumentController;
    }

    // One step at a time, in the order queued, so a page's transform runs after its border
    // detection.
    private final Scheduler processOperationQueue = Schedulers.from(Executors.newSingleThreadExecutor());

    /**
     * Every task this class starts is handed this one scheduler, so tasks from different pages
     * also run one after another.
     */
    private Scheduler sharedProcessOperationQueue() {
        return processOperationQueue;
    }

    /* thong bao */
    public static String AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED = "AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED";

    /* private function */
    private void pageProcessCompleted(PSPage page, Bitmap enhanceImage) {
        // Runs once per page at the end of the chain, with either the transformed bitmap or the
        // enhanced one.
        try {
            // The final image is composed and persisted before the intent is built, so the
            // broadcast goes out only after persistFinalImage has returned.
            Bitmap finalImage = UIUtil.createFinalImageWithPage(page, enhanceImage);
            PSPersistenceService.sharedInstance().persistFinalImage(finalImage, page);

            // Receivers register for this action string and find the processed page under the
            // extra key "page".
            Intent i = new Intent(AUTO_PROCESS_DOCUMENT_MANAGER_PROCESS_PAGE_COMPLETED);
            i.putExtra("page", page);
            LocalBroadcastManager.getInstance(PSApplication.getAppContext()).sendBroadcast(i);
        } catch (Exception ex) {
            // Any failure while composing, saving or broadcasting is printed and swallowed, so
            // that page gets no completion broadcast and the error goes no further.
            ex.printStackTrace();
        }
    }

    /* Public function */

    public void addPageToProcess(final PSPage page) {
        // Detection is given the page and no second argument; its success result is only logged
        // here, and the same page object is then handed to the transform.
        final PSDetectPageBorderTask detectPageBorderOperation = new PSDetectPageBorderTask(page, null, new PSDetectPageBorderTask.PSDetectPageBorderOperationListenner() {
            @Override
            public void onSucceed(PSDocumentProcessInfo processInfo) {
                PSGlobal.PSLog("" + processInfo);
            }

            @Override
            public void onFailed(PSException exception) {
                exception.printStackTrace();
            }
        });

        // The transform is queued after the detection on the same serial queue.
        final PSTransformPageTask transformPageOperation = new PSTransformPageTask(page, null, new PSTransformPageTask.PSTransformPageTaskListenner() {
            @Override
            public void onSucceed(final Bitmap transformBitmap) {

                // The setting is read when the transform succeeds, not when the page was added, so
                // a change made while the page waits in the queue still applies.
                if (PSSettings.sharedInstance().enhanceInAutoProcessDocument) {
                    // Estimation and enhancement are started only from this callback, so they join
                    // the shared queue after whatever was already waiting there.
                    new PSEstimateImageTask(transformBitmap, new PSEstimateImageTask.PSEstimateImageTaskListenner() {
                        @Override
                        public void onSucceed(PSImageEstimationInfoBean imageEstimationInfoBean) {
                            // Enhance type and color mode come from the settings as they stand
                            // when estimation succeeds.
                            final PSEnhanceDocumentOperation enhanceImageOperation = new PSEnhanceDocumentOperation(
                                    transformBitmap, PSSettings.sharedInstance().defaultDocumentEnhanceType, PSSettings.sharedInstance().defaultColorMode,
                                    new PSBaseFilterOperation.PSFilterListenner() {
                                        @Override
                                        public void onSucceed(Bitmap resultImage) {
                                            // Only a successful enhancement reaches completion,
                                            // and its bitmap replaces the transformed one.
                                            pageProcessCompleted(page, resultImage);
                                        }

                                        @Override
                                        public void onFailed(PSException exception) {

                                        }
                                    });
                            // Enhancement runs on the same serial queue as border detection.
                            enhanceImageOperation.goWithScheduler(sharedProcessOperationQueue());
                        }

                        @Override
                        public void onFailed(PSException exception) {

                        }
                    }).goWithScheduler(sharedProcessOperationQueue());
                } else {
                    // With enhancement off, the transformed bitmap goes straight to completion.
                    pageProcessCompleted(page, transformBitmap);
                }
            }

            @Override
            public void onFailed(PSException exception) {

            }
        });

        // Detection is started before the transform; a single-thread executor runs its tasks in
        // the order they are handed over.
        detectPageBorderOperation.goWithScheduler(sharedProcessOperationQueue());
        transformPageOperation.goWithScheduler(sharedProcessOperationQueue());
    }
}
