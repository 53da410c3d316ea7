/*
 * Runs registered maintenance patches once each and remembers which ones ran in private shared
 * preferences keyed by patch id. The singleton registers Patch1 then Patch2 and loads their done
 * flags. go runs pending patches in order on a background scheduler, saves the flags, and reports
 * success or the first failure to the listener on the main thread. syncGo can also be called
 * directly on any list of patches.
 */
package com.elvotia.app.patch;

import android.content.Context;
import android.content.SharedPreferences;

import com.elvotia.app.PSApplication;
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

public class PatchTask {
    private static PatchTask instance = null;
    private static String patchsPrefName = "patchs_pref";

    private List<IPatch> patchs = new ArrayList<>();
    private boolean running = false;
    private PatchTaskListener listener;

    /**
     * Synchronized so concurrent first calls create a single instance. The order patches are added
     * sets their run order, and load must come after so every patch gets its flag.
     */
    public static synchronized PatchTask sharedInstance() {
        if (instance == null) {
            instance = new PatchTask();
            instance.patchs.add(new Patch1());
            instance.patchs.add(new Patch2());
            instance.load();
        }
        return instance;
    }

    public void setListener(PatchTaskListener listener) {
        this.listener = listener;
    }

    private void load() {
        SharedPreferences pref = PSApplication.getAppContext().getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE);
        for (IPatch p : patchs) {
            // A patch that was never saved reads as not done.
            p.setDone(pref.getBoolean(p.getId(), false));
        }
    }

    private void save() {
        SharedPreferences.Editor pref = PSApplication.getAppContext().getSharedPreferences(patchsPrefName, Context.MODE_PRIVATE).edit();
        for (IPatch p : patchs) {
            pref.putBoolean(p.getId(), p.isDone());
        }
        // commit writes synchronously on the calling thread, here the scheduler's thread.
        pref.commit();
    }

    public boolean allDone() {
        boolean result = true;
        for (IPatch p : patchs) {
            // The result ends true only if every patch is done; an empty list gives true.
            if (result && p.isDone())
                result = true;
            else
                result = false;
        }
        return result;
    }

    public boolean isRunning() {
        return this.running;
    }

    public Subscription go() {
        return goWithScheduler(Schedulers.computation());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(
                new Observable.OnSubscribe<Void>() {
                    @Override
                    public void call(Subscriber sub) {
                        try {
                            running = true;
                            syncGo(patchs);
                            // Flags are saved on success and on failure alike, so patches marked
                            // done before a failure stay done.
                            save();
                            running = false;
                            sub.onCompleted();
                        } catch (Exception ex) {
                            save();
                            running = false;
                            if (ex instanceof PSException)
                                sub.onError(ex);
                            else
                                sub.onError(new PSException(ex));
                        }
                    }
                }
        );

        //Main Thread will create, schedule will execute at another thread
        myObservable = myObservable.subscribeOn(scheduler);

        //Main Thread will receive the result and display
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());

        // Callbacks run on the main thread because of observeOn; with no listener set, results are
        // dropped.
        Observer<Void> myObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null)
                    listener.onSucceed();
            }

            @Override
            public void onError(Throwable e) {
                // The cast holds because the subscriber only ever receives PSException errors.
                if (listener != null)
                    listener.onFailed((PSException) e);
            }

            @Override
            public void onNext(Void aVoid) {
                //Nothing happen here because no item is emitted
            }
        };

        Subscription mySubscription = myObservable.subscribe(myObserver);
        return mySubscription;
    }

    public static void syncGo(List<IPatch> patchs) throws PSException {
        PSException firstException = null;

        for (IPatch p : patchs) {
            if (!p.isDone()) {
                try {
                    // A patch is marked done before it runs, so one that throws is still saved as
                    // done and is not retried on the next launch.
                    p.setDone(true);
                    p.main();
                } catch (PSException ex) {
                    // Later patches still run after a failure, and only the first exception is
                    // rethrown once all have been tried.
                    if (firstException == null)
                        firstException = ex;
                }
            }
        }
        if (firstException != null)
            throw firstException;
    }

    public interface PatchTaskListener {
        void onSucceed();

        void onFailed(PSException ex);
    }
}
