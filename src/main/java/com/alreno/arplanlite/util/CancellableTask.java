/*
 * Shows a horizontal progress dialog while a ProgressRunnable runs on the thread pool, and feeds
 * each progress value it reports into that dialog through publishProgress. The task's running flag
 * is the shared state between the two threads. It is set true before the work starts. The Cancel
 * button and the Back key only open a confirmation, and its Yes closes the progress dialog and
 * clears the flag. When run returns, both dialogs are dismissed and onFinished receives true if
 * the flag is false at that moment.
 */
package com.alreno.arplanlite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;

import com.alreno.arplanlite.R;
import com.alreno.arplanlite.callbacks.BooleanCallback;
import com.alreno.arplanlite.callbacks.IntCallback;
import com.alreno.arplanlite.settings.AppSettings;

/**
 * Runs a background task with a cancellable progress dialog.
 */
public class CancellableTask {

    /**
     * String resource id used as the progress dialog title; messageRes is resolved with getString
     * for its message.
     */
    int titleRes;
    int messageRes;

    public CancellableTask(int titleRes, int messageRes) {
        this.titleRes = titleRes;
        this.messageRes = messageRes;
    }

    /**
     * Returns at once. The work runs on AsyncTask.THREAD_POOL_EXECUTOR, so it can overlap other
     * AsyncTasks instead of waiting in the default serial queue. onFinished may be null.
     */
    public void runCancellable(final Activity activity, final BooleanCallback onFinished, final ProgressRunnable task) {
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;
            AlertDialog dialog;

            @Override
            protected void onPreExecute() {
                AppSettings.logDebug("TEST", "start new CancellableTask");
                task.running = true;
                showProgressDialog(activity);
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (task != null) {
                    // The listener is called from run on the background thread, and
                    // publishProgress hands each value to onProgressUpdate on the UI thread.
                    task.setListener(new IntCallback() {
                        @Override
                        public void accept(int progress) {
                            publishProgress(progress);
                        }
                    });
                    task.run();
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                onProgress(values);
            }

            @Override
            protected void onPostExecute(Void result) {
                onWorkFinished(result);
            }

            @Override
            protected void onCancelled() {
                // Reached only if this AsyncTask is cancelled; it closes the dialogs and clears
                // the flag but does not call onFinished.
                dismissDialogs();
                task.running = false;
            }

            private void onWorkFinished(Void result) {
                dismissDialogs();
                // For example, after the user confirms with Yes the flag is false, so onFinished
                // receives true; a run that leaves the flag true gives false.
                if (onFinished != null)
                    onFinished.accept(!task.running);
            }

            private void dismissDialogs() {
                if (dialog != null && dialog.isShowing())
                    dialog.cancel();
                // A failure while cancelling the progress dialog is printed and swallowed, so
                // onFinished still runs.
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {e.printStackTrace();}
                }
            }

            private void onProgress(Integer[] values) {
                AppSettings.logDebug("TEST", "onProgressUpdate: "+values[0]);
                super.onProgressUpdate(values);
                // Only the first published value is used, as the bar position against the dialog's
                // max, which is not set here.
                progressDialog.setProgress(values[0]);
            }

            public void showProgressDialog(final Activity activity) {
                AppSettings.logDebug("TEST", "showAlertHorizontalProgressBar");
                progressDialog = new ProgressDialog(activity, R.style.AlertDialogStyle);
                progressDialog.setTitle(titleRes);
                progressDialog.setMessage(activity.getString(messageRes));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                // Not cancelable, so Back cannot close it directly; Back is routed through the key
                // listener below instead.
                progressDialog.setCancelable(false);
                // The null listener only creates the button; its real handler is attached in
                // onShow.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.Cancel), (DialogInterface.OnClickListener) null);
                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        // Replacing the button's click listener after show stops a click from
                        // closing the dialog, so it stays open until the user confirms. Clicks
                        // after the flag is cleared do nothing.
                        progressDialog.getButton(ProgressDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(task.running)
                                    showCancelConfirm();
                            }
                        });
                    }
                });
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        // the dialog receives both a press and a release event; react only to the release
                        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                            if(task.running)
                                showCancelConfirm();
                            // The Back release is consumed even when nothing is running, so it
                            // does not reach the activity.
                            return true;
                        }

                        return false;
                    }
                });
                progressDialog.show();
            }

            public void showCancelConfirm(){
                AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AlertDialogStyle);
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // This stops only the UI; the background run is not interrupted, and
                        // onFinished still waits for run to return.
                        progressDialog.dismiss();
                        task.running = false;
                    }
                });
                builder.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // just do nothing
                    }
                });
                builder.setMessage(R.string.messageCancelLoadDocumentMessage);
                dialog = builder.create();
                dialog.show();
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
