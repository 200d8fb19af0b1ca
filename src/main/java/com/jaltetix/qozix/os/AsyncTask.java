package com.jaltetix.qozix.os;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Background work with its result handed to the main thread, in the form of Android's AsyncTask:
 * {@link #execute} runs {@link #doInBackground} on a background thread (tasks one after another,
 * in the order they were started) and then {@link #onPostExecute} on the main thread.
 *
 * @param <Params>   the type of the values given to execute
 * @param <Progress> the type of progress values (unused by the app's tasks)
 * @param <Result>   the type of the background result
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private static final Executor SERIAL_EXECUTOR = Executors.newSingleThreadExecutor(new ThreadFactory() {
        private int mCount;

        @Override
        public synchronized Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "qozix-AsyncTask #" + (++mCount));
            thread.setDaemon(true);
            return thread;
        }
    });

    private boolean mExecuted;

    protected abstract Result doInBackground(Params... params);

    /** Runs on the main thread with the background result. */
    protected void onPostExecute(Result result) {
        // Nothing by default: a task with a result to hand on overrides this.
    }

    /**
     * Starts the task. A task runs once; a second call throws IllegalStateException.
     *
     * @return this task
     */
    @SafeVarargs
    public final synchronized AsyncTask<Params, Progress, Result> execute(final Params... params) {
        if (mExecuted) {
            throw new IllegalStateException("Cannot execute task: a task can be executed only once");
        }
        mExecuted = true;
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        SERIAL_EXECUTOR.execute(() -> {
            final Result result = doInBackground(params);
            mainHandler.post(() -> onPostExecute(result));
        });
        return this;
    }
}
