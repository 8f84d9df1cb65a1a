/*
 * Each execute call starts a new plain Thread, so calling it twice runs doInBackground twice at
 * once. The Handler is bound to the main looper before the thread starts, so the posted block
 * always runs on the main thread. The volatile flag is read only inside that posted block, after
 * the work has finished.
 */
package com.mycompany.app.async;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a background thread, then hands its result to onPostExecute on the main
 * looper, or to onCancelled when isCancelled was set meanwhile.
 */
public abstract class MyAsyncTask {
    /**
     * Setting this does not interrupt doInBackground. It only decides which callback receives the
     * result once the work is done.
     */
    public volatile boolean isCancelled;

    public abstract Object doInBackground(Object[] params);

    public abstract void onPostExecute(Object result);

    public abstract void onCancelled(Object result);

    public final void execute(Object... params) {
        Handler handler = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Object result = doInBackground(params);
            handler.post(() -> {
                if (isCancelled) {
                    onCancelled(result);
                } else {
                    onPostExecute(result);
                }
            });
        }).start();
    }
}
