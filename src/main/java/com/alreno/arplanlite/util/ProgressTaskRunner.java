/*
 * Runs a Runnable on the thread pool behind an optional spinner dialog, retrying after an
 * OutOfMemoryError when a Retryable can free memory. Afterwards, on the UI thread, it either shows
 * an error toast or runs the success callback. The static running flag and dialog field are shared
 * by every run: each run sets running true before the work and false when it ends or is cancelled.
 */
package com.alreno.arplanlite.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alreno.arplanlite.R;

/**
 * Runs a task with a progress indicator, optional retry on OOM,
 * and optional on-success callback.
 */
public class ProgressTaskRunner {

    /**
     * Volatile so other threads see the value written by the UI-thread callbacks.
     */
    public volatile static boolean running = false;

    /**
     * Shared by all runs; each run that shows progress replaces it in onPreExecute.
     */
    private static ProgressDialog pd;

    /**
     * Interface for tasks that support memory release and retry on OutOfMemoryError.
     */
    public interface Retryable {
        void releaseMemory();
    }

    /**
     * Shorthand with no retry, a non-cancelable dialog, the loading string and the spinner shown.
     */
    public static void runWithProgress(Activity activity, Runnable task, final Runnable onSuccess) {
        runWithProgressAndRetry(activity, task, onSuccess, null, false, null, R.string.loading, true);
    }

    public static void runWithProgressAndRetry(final Activity activity, final Runnable task, final Runnable onSuccess, final Retryable retryable, final boolean cancelable, final Runnable onCancel, int loadingString, boolean showProgress) {
        new AsyncTask<Void, Void, Void>() {

            private boolean failed;

            @Override
            protected void onPreExecute() {
                if (showProgress) {
                    pd = new ProgressDialog(activity, R.style.AlertDialogStyle);
                    pd.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    pd.setCancelable(cancelable);
                    pd.setMessage(activity.getResources().getString(loadingString));
                    if (cancelable)
                        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Runs when the user cancels the dialog; nothing here stops the
                                // background work.
                                onCancel.run();
                            }
                        });
                }
                running = true;
                failed = false;
                if (showProgress)
                    try {
                        // A failure while showing the dialog is printed and ignored, and the work
                        // still runs.
                        Dialogs.showFullscreenProgress(pd, activity);
                    } catch (Exception e) {e.printStackTrace();}
            }

            @Override
            protected Void doInBackground(Void... voids) {
                // Up to three attempts, and only for OutOfMemoryError with a Retryable: OOM,
                // release, OOM, release, OOM, release ends the loop with failed set. Without a
                // Retryable an OOM fails at once, and any Exception fails without a retry.
                int retriesLeft = 3;
                while (retriesLeft > 0) {
                    try {
                        task.run();
                        return null;
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        retriesLeft--;
                        if (retryable != null)
                            retryable.releaseMemory();
                        else {
                            failed = true;
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        failed = true;
                        return null;
                    }
                }
                failed = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                onWorkFinished(result);
            }

            @Override
            protected void onCancelled() {
                running = false;
                if (showProgress)
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
            }

            private void onWorkFinished(Void result) {
                if (showProgress)
                    if (pd != null && pd.isShowing())
                        pd.dismiss();
                running = false;
                // The error toast replaces onSuccess, so onSuccess runs only after a run that did
                // not fail.
                if (failed) {
                    Toasts.showToastWithDuration(activity, R.string.error, Toast.LENGTH_LONG);
                } else if (onSuccess != null) {
                    onSuccess.run();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
