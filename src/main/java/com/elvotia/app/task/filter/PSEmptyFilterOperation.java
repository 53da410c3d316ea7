/*
 * Passes the source bitmap through unchanged and only moves its delivery onto the Android main
 * thread, so it reports in the same way as the other filter operations. The subscriber gets the
 * very same bitmap object through onNext and never gets a completion signal, so onSucceed is the
 * only way the listener learns of success.
 */
package com.elvotia.app.task.filter;

import android.graphics.Bitmap;

import com.elvotia.app.util.PSException;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;

public class PSEmptyFilterOperation extends PSBaseFilterOperation {
    private Bitmap source;

    public PSEmptyFilterOperation(Bitmap source, PSFilterListenner listener) {
        this.source = source;
        this.listener = listener;
    }

    @Override
    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Bitmap> myObservable = Observable.create(
                new Observable.OnSubscribe<Bitmap>() {
                    @Override
                    public void call(Subscriber su) {
                        su.onNext(source);
                    }
                }
        );

        // The emission runs on the given scheduler and is then posted to the main thread, so
        // onSucceed arrives asynchronously even though no work is done.
        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());

        Observer<Bitmap> myObserver = new Observer<Bitmap>() {
            @Override
            public void onCompleted() {
            }

            @Override
            public void onError(Throwable e) {
                if (null != listener) {
                    listener.onFailed((PSException) e);
                }
            }

            @Override
            public void onNext(Bitmap result) {
                if (null != listener) {
                    listener.onSucceed(result);
                }
            }
        };

        Subscription mySubscription = myObservable.subscribe(myObserver);

        return mySubscription;
    }
}
