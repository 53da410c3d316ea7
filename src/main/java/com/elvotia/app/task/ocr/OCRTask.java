/*
 * Runs text recognition over a list of pages off the main thread, stores each page's recognized
 * text and recognition time in the database, and reports the outcome to a listener on the main
 * thread. goWithScheduler builds an Observable whose body creates one TextRecognizer, processes
 * the pages in list order, and releases the recognizer on both success and failure. go is the same
 * call with the computation scheduler. getText turns the recognizer's unordered blocks into
 * reading-order text: it groups line boxes into rows by vertical overlap, orders each row left to
 * right, and adds a blank line where rows are far apart vertically.
 */
package com.elvotia.app.task.ocr;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;
import com.google.android.gms.vision.text.Line;
import com.google.android.gms.vision.text.TextBlock;
import com.google.android.gms.vision.text.TextRecognizer;
import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.backend.DBService;
import com.elvotia.app.model.PSPage;
import com.elvotia.app.util.NetworkUtil;
import com.elvotia.app.util.PSException;
import com.elvotia.app.util.PSImageUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class OCRTask {

    /**
     * May be null; both callbacks are then skipped.
     */
    private OCRTaskListenner listener;
    /**
     * Pages are changed in place: ocr and dateOCR are set on each one before it is saved.
     */
    private List<PSPage> pageList;

    public OCRTask(List<PSPage> pageList, OCRTaskListenner listener) {
        this.pageList = pageList;
        this.listener = listener;
    }

    /**
     * Unsubscribing the returned Subscription detaches the observer that calls the listener.
     */
    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {

        Observable<Void> myObservable = Observable.create(
                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber<? super Void> sub) {
                        // Declared outside the try so the catch can release it when setup or any
                        // page fails.
                        TextRecognizer textRecognizer = null;
                        try {
                            Context context = PSApplication.getAppContext();
                            textRecognizer = new TextRecognizer.Builder(context).build();
                            // When the recognizer cannot run, one message is chosen: low storage
                            // is checked first, then network availability, and a generic message
                            // is used otherwise.
                            if (!textRecognizer.isOperational()) {
                                IntentFilter lowstorageFilter = new IntentFilter(Intent.ACTION_DEVICE_STORAGE_LOW);
                                // registerReceiver with a null receiver only returns the current
                                // sticky broadcast for the filter, so a non-null result means the
                                // low-storage state is set.
                                boolean hasLowStorage = context.registerReceiver(null, lowstorageFilter) != null;
                                // The catch block below releases the recognizer.
                                if (hasLowStorage) {
                                    throw new PSException("Low Storage");
                                } else {
                                    if (!NetworkUtil.isNetworkAvailable()) {
                                        throw new PSException(PSGlobal.PSLocalizedString(R.string.NO_INTERNET_CONNECTION));
                                    } else {
                                        throw new PSException("Text recognizer could not be set up on your device.");
                                    }
                                }
                            }
                            DBService db = DBService.sharedInstance();
                            // Each page is saved right after its text is set, so pages finished
                            // before a failing page keep their saved text.
                            for (PSPage page : pageList) {
                                Bitmap bitmap = PSImageUtil.decodeBitmapFile(page.absoluteResultImagePath().toString(), 4096);
                                Frame imageFrame = new Frame.Builder().setBitmap(bitmap).build();
                                SparseArray<TextBlock> textBlocks = textRecognizer.detect(imageFrame);
                                // The bitmap is released as soon as detect returns; only the
                                // returned blocks are used after this.
                                PSImageUtil.safeRecycledBitmap(bitmap);
                                List<TextBlock> textBlockList = new ArrayList<>();
                                // SparseArray keys need not run 0..n-1, so entries are read
                                // through keyAt(i) rather than get(i).
                                for (int i = 0; i < textBlocks.size(); i++) {
                                    TextBlock textBlock = textBlocks.get(textBlocks.keyAt(i));
                                    textBlockList.add(textBlock);
                                }
                                page.ocr = getText(textBlockList);
                                Date date = new Date();
                                page.dateOCR = date;
                                db.updatePSPage(page);
                            }
                            // On success the recognizer is released before onCompleted; on failure
                            // the catch releases it instead, so each path releases it once.
                            textRecognizer.release();
                            sub.onCompleted();
                        } catch (Exception ex) {
                            if (textRecognizer != null) {
                                textRecognizer.release();
                            }
                            // Every error reaches the subscriber as a PSException, which the cast
                            // in onError below relies on.
                            if (ex instanceof PSException) {
                                sub.onError(ex);
                            } else {
                                sub.onError(new PSException(ex));
                            }
                        }
                    }
                }
        );
        // subscribeOn runs the body above on the given scheduler, and observeOn delivers
        // completion and errors on the main thread, so the listener runs there.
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
                if (OCRTask.this.listener != null) {
                    listener.onFailed((PSException) e);
                }
            }

            // The Observable emits no items, so only completion and error carry meaning.
            @Override
            public void onNext(Void aVoid) {

            }
        };

        // Subscribing starts the work at once.
        Subscription mySubscription = myObservable.subscribe(myObserver);
        return mySubscription;
    }

    /**
     * Returns "" for null or empty input; otherwise one output line per row, with the row's line
     * texts joined by single spaces and each row ending in a newline.
     */
    private String getText(List<TextBlock> textBlocks) {
        String s;
        if (textBlocks == null || textBlocks.size() == 0) {
            s = "";
        } else {
            // Flattens every block into its lines; the cast relies on a TextBlock's components
            // being Line objects.
            List<DLine> allLines = new ArrayList<>();
            for (TextBlock tb : textBlocks) {
                List<Line> lineList = (List<Line>) tb.getComponents();
                for (Line line : lineList) {
                    DLine dLine = new DLine();
                    dLine.bounds = line.getBoundingBox();
                    dLine.text = line.getValue();
                    allLines.add(dLine);
                }
            }
            float sumHeight = 0;
            for (DLine line : allLines) {
                Rect r = line.bounds;
                sumHeight += r.bottom - r.top;
            }
            float averageHeight = sumHeight / allLines.size();


            // A row that starts more than this far below the previous row's first box gets an
            // extra blank line.
            float maxLineSpace = averageHeight * 1.0f;
            System.out.println("xxx:" + averageHeight);

            Comparator<DLine> yAixComparator = new Comparator<DLine>() {
                @Override
                public int compare(DLine lhs, DLine rhs) {
                    return lhs.bounds.top - rhs.bounds.top;
                }
            };

            Comparator<DLine> xAixComparator = new Comparator<DLine>() {
                @Override
                public int compare(DLine lhs, DLine rhs) {
                    return lhs.bounds.left - rhs.bounds.left;
                }
            };

            //y aix sort
            Collections.sort(allLines, yAixComparator);

            // Each inner list is one visual row, kept sorted by left edge.
            List<List<DLine>> linesList = new ArrayList<>();

            int size = allLines.size();
            // Since allLines is sorted by top, a row takes lines only from the positions right
            // after i, and it stops at the first line that overlaps it horizontally or misses it
            // vertically.
            for (int i = 0; i < size; i++) {
                DLine current = allLines.get(i);
                List<DLine> lineList = new ArrayList<>();
                lineList.add(current);
                linesList.add(lineList);
                for (int j = i + 1; j < size; j++) {
                    DLine next = allLines.get(j);
                    Rect r1 = next.bounds;
                    // A box overlapping the row horizontally cannot be on the same row.
                    boolean intersecX = false;
                    for (DLine line : lineList) {
                        Rect r2 = line.bounds;
                        if (r1.left < r2.left) {
                            if (r1.right > r2.left) {
                                intersecX = true;
                                break;
                            }
                        } else {
                            if (r2.right > r1.left) {
                                intersecX = true;
                                break;
                            }
                        }
                    }
                    if (intersecX) {
                        break;
                    }

                    // Example: A (top 10, bottom 30, left 0, right 50) and B (top 12, bottom 32,
                    // left 60, right 120) do not overlap in x but do overlap in y, so they form
                    // one row [A, B]. C with top 40 does not reach A or B vertically, so the row
                    // ends and C starts the next row.
                    boolean intersecY = false;
                    for (DLine line : lineList) {
                        Rect r2 = line.bounds;
                        if (r1.top < r2.top) {
                            if (r1.bottom > r2.top) {
                                intersecY = true;
                                break;
                            }
                        } else {
                            if (r2.bottom > r1.top) {
                                intersecY = true;
                                break;
                            }
                        }
                    }
                    boolean sameLine = intersecY;
                    if (sameLine) {
                        lineList.add(next);
                        Collections.sort(lineList, xAixComparator);
                        // Advancing i marks next as used, so the outer loop does not start a new
                        // row with it. This holds because merged lines are always the ones
                        // directly after i.
                        i++;
                    } else {
                        break;
                    }
                }
            }

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < linesList.size(); i++) {
                List<DLine> lineList = linesList.get(i);
                if (i > 0) {
                    List<DLine> previousLineList = linesList.get(i - 1);
                    DLine l1 = previousLineList.get(0);
                    // Example: with average height 20, a previous-row first box with bottom 30 and
                    // a current first box with top 55 gives 55 > 50, so a blank line is added; a
                    // top of 45 adds none.
                    if (lineList.get(0).bounds.top > l1.bounds.bottom + maxLineSpace) {
                        sb.append("\n");
                    }
                }

                String lineStr = "";
                for (int j = 0; j < lineList.size(); j++) {
                    DLine line = lineList.get(j);
                    lineStr += line.text;
                    // fixBug runs once on the whole joined row, so only the row's first and last
                    // characters are checked.
                    if (j == lineList.size() - 1) {
                        lineStr = fixBug(lineStr);
                        lineStr += "\n";
                    } else {
                        lineStr += " ";
                    }
                }
                sb.append(lineStr);
            }

            s = sb.toString();
        }
		return s;
    }

    // Strips a stray leading or trailing "Þ" from the recognized line.
    private String fixBug(String text) {
        if (text.indexOf("Þ") == 0) {
            text = text.substring(1);
        }
        // The length check matters for the input "Þ": the first strip leaves "", and without the
        // check lastIndexOf would return -1, which equals length - 1.
        if (text != null && text.length() > 0 && text.lastIndexOf("Þ") == text.length() - 1) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * Called on the main thread; onFailed receives the PSException that the Observable body passed
     * to onError.
     */
    public interface OCRTaskListenner {
        void onSucceed();
        void onFailed(PSException exception);
    }

    /**
     * One recognized line: its bounding box in the decoded bitmap's coordinates and its text.
     */
    private static class DLine {
        public Rect bounds;
        public String text;
    }

}
