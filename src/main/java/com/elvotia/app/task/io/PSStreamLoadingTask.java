/*
 * Copies the content behind a Uri into a local file and checks that the copy decodes as an image.
 * This runs either synchronously through syncGo or on the io scheduler through goWithScheduler.
 * The background path wraps syncGo in an Observable that emits no items. Success or a PSException
 * is reported to the listener on the Android main thread.
 */
package com.elvotia.app.task.io;

import android.graphics.BitmapFactory;
import android.net.Uri;

import com.elvotia.app.PSApplication;
import com.elvotia.app.PSGlobal;
import com.elvotia.app.R;
import com.elvotia.app.util.PSException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.io.IOUtils;

import rx.Observable;
import rx.Observer;
import rx.Scheduler;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class PSStreamLoadingTask {

    private Uri uri;
    private File fileOut;
    private PSStreamLoadingTaskListenner listener;

    public PSStreamLoadingTask (Uri uri, File fileOut, PSStreamLoadingTaskListenner listener) {
        this.uri = uri;
        this.fileOut = fileOut;
        this.listener = listener;
    }

    public Subscription go() {
        // Uses the io scheduler, which is suited to blocking stream copying, rather than the
        // computation scheduler used by the other tasks.
        return goWithScheduler(Schedulers.io());
    }

    public Subscription goWithScheduler(Scheduler scheduler) {
        Observable<Void> myObservable = Observable.create(new Observable.OnSubscribe<Void>() {
            @Override
            public void call(Subscriber subscriber) {
                try {
                    syncGo(uri, fileOut);

                    subscriber.onCompleted();
                }
                catch (PSException ex) {
                    subscriber.onError(ex);
                }
            }
        });

        myObservable = myObservable.subscribeOn(scheduler);
        myObservable = myObservable.observeOn(AndroidSchedulers.mainThread());

        Observer<Void> myObserver = new Observer<Void>() {
            @Override
            public void onCompleted() {
                if (listener != null) listener.onSucceed();
            }

            @Override
            public void onError(Throwable e) {
                if (listener != null) listener.onFailed((PSException) e);
            }

            @Override
            public void onNext(Void aVoid) {}
        };

        Subscription mySubscription = myObservable.subscribe(myObserver);

        return mySubscription;
    }

    public static void syncGo(Uri uri, File fileOut) throws PSException {
        InputStream in = null;
        OutputStream out = null;
        // The Uri is opened through the app context's ContentResolver, which accepts content and
        // file Uris.
        try {
            in = PSApplication.getAppContext().getContentResolver().openInputStream(uri);
            out = new FileOutputStream(fileOut);
            IOUtils.copy(in, out);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Reads only the header of the copied file, so no pixel memory is allocated;
            // BitmapFactory sets outWidth and outHeight to -1 when the file cannot be decoded.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(fileOut.getAbsolutePath(), options);

            if (options.outWidth == -1 || options.outHeight == -1) {
                throw new PSException("Unsupported file type");
            }

        } catch (Exception ex) {

            // The unsupported-type error is rethrown unchanged; any other failure, such as an
            // unreadable Uri or a write error, is wrapped with the localized loading-failed
            // message.
            if (ex instanceof PSException) {
                throw (PSException) ex;
            }

            throw new PSException(PSGlobal.PSLocalizedString(R.string.IMAGE_LOADING_FAILED), ex);

        } finally {
            // Each stream is closed on its own, so a missing or failing input still lets the
            // output close; close errors are swallowed.
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    public interface PSStreamLoadingTaskListenner {
        void onSucceed();
        void onFailed(PSException ex);
    }
}
