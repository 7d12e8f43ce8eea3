/*
 * Runs a task's work off the main thread and delivers the result back on it. execute calls
 * onPreExecute on the calling thread and queues doInBackground on one shared worker, so tasks run
 * one at a time in the order they were submitted. It then posts onPostExecute to the main looper
 * and marks the task finished. Each instance can be executed once.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one worker thread, one task after another, and hands its result to
 * onPostExecute on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum Status { PENDING, RUNNING, FINISHED }

    /**
     * Every task of every subclass shares this one thread, so a slow doInBackground delays all
     * tasks queued after it. The thread is a daemon, so it does not keep the process alive.
     */
    public static final Executor EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "BackgroundTask");
        thread.setDaemon(true);
        return thread;
    });

    public volatile Status status = Status.PENDING;
    public volatile boolean cancelled = false;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    public final Status getStatus() {
        return status;
    }

    /**
     * A task cancelled before its work starts skips doInBackground and onPostExecute.
     */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // This only sets the flag. Work that is already running is not interrupted, whatever
        // mayInterruptIfRunning says, but its result is dropped.
        cancelled = true;
        return true;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != Status.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = Status.RUNNING;
        onPreExecute();
        final Handler handler = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(() -> {
            // cancelled is checked here, before the work, and again on the main thread, so a
            // cancel made while the work runs still stops onPostExecute.
            final Result result = cancelled ? null : doInBackground(params);
            handler.post(() -> {
                if (!cancelled) {
                    onPostExecute(result);
                }
                // Set whether or not the task was cancelled, so status reaches FINISHED in both
                // cases.
                status = Status.FINISHED;
            });
        });
        return this;
    }
}
