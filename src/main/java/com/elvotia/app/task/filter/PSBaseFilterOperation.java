/*
 * Base for asynchronous bitmap filters: each subclass sets the shared listener and implements
 * goWithScheduler, and go runs that on the computation scheduler.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Scheduler;
import rx.Subscription;
import rx.schedulers.Schedulers;

public abstract class PSBaseFilterOperation {
    public interface PSFilterListenner {
        void onSucceed(Bitmap result);
        void onFailed(PSException exception);
    }

    /**
     * Assigned in subclass constructors; every callback checks it for null.
     */
    protected PSFilterListenner listener;

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public abstract Subscription goWithScheduler(Scheduler scheduler);
}
