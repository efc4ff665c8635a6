// Stand-in for Google Play services' com.google.android.gms.tasks.Task: a result that comes later.
// The stand-ins that start the work end it with setResult or setException; listeners run on the main thread.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Runnable> waiting = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public void setResult(T value) {
        finish(value, null);
    }

    public void setException(Exception e) {
        finish(null, e);
    }

    private void finish(T value, Exception e) {
        List<Runnable> run;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true;
            result = value;
            exception = e;
            run = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Runnable r : run) main.post(r);
    }

    private Task<T> whenDone(Runnable r) {
        synchronized (this) {
            if (!complete) {
                waiting.add(r);
                return this;
            }
        }
        main.post(r);
        return this;
    }

    /**
     * The activity is ignored. The real activity-scoped listener is removed when that activity
     * stops.
     */
    public Task<T> addOnCompleteListener(Activity activity, final OnCompleteListener<T> listener) {
        return whenDone(new Runnable() {public void run() {
            listener.onComplete(Task.this);
        }});
    }

    public Task<T> addOnSuccessListener(Activity activity, final OnSuccessListener<? super T> listener) {
        return whenDone(new Runnable() {public void run() {
            if (exception == null) listener.onSuccess(result);
        }});
    }

    public Task<T> addOnFailureListener(Activity activity, final OnFailureListener listener) {
        return whenDone(new Runnable() {public void run() {
            if (exception != null) listener.onFailure(exception);
        }});
    }

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized <X extends Throwable> T getResult(Class<X> exceptionType) throws X {
        if (!complete) throw new IllegalStateException("Task is not yet complete");
        if (exceptionType.isInstance(exception)) throw exceptionType.cast(exception);
        if (exception != null) throw new RuntimeException(exception);
        return result;
    }
}
