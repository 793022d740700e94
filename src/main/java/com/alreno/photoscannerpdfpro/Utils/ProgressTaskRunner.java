/*
 * Runs a ProgressRunnable on a background thread while a non-cancelable horizontal progress dialog
 * shows its percentage, then reports to an OnFinishBoolListener. The steps follow AsyncTask order:
 * onPreExecute sets task.stopped to true and shows the dialog. doInBackground hooks the task's
 * progress listener to publishProgress and runs the task, and onProgressUpdate moves the bar.
 * onPostExecute closes both dialogs and calls the listener. The Cancel button and the back key
 * open a Yes/No confirmation, and confirming clears task.stopped, the flag the listener's result
 * is taken from.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnFinishBoolListener;
import com.alreno.photoscannerpdfpro.Utils.callbacks.OnProgressListener;

public class ProgressTaskRunner {
    /**
     * task must not be null, since onPreExecute and the dialog handlers read and write
     * task.stopped directly.
     */
    public void runWithProgress(final Activity activity, final OnFinishBoolListener listener, final ProgressRunnable task) {
        // Executed on the thread-pool executor, so it runs alongside other AsyncTasks rather than
        // queuing behind them.
        new AsyncTask<Void, Integer, Void>() {
            ProgressDialog progressDialog;
            AlertDialog cancelDialog;

            // Skips a dialog that was never created or is no longer showing. An exception from
            // cancelling the progress dialog is printed and ignored, so the listener is still
            // called.
            private void dismissDialogs() {
                if (cancelDialog != null && cancelDialog.isShowing())
                    cancelDialog.cancel();
                if (progressDialog != null && progressDialog.isShowing())
                    try {
                        progressDialog.cancel();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }

            @Override
            protected Void doInBackground(Void... voids) {
                if (task != null) {
                    // This listener runs on the worker thread; publishProgress hands each percent
                    // to onProgressUpdate on the UI thread.
                    task.setProgressListener(new OnProgressListener() {
                        @Override
                        public void onProgress(int percent) {
                            publishProgress(percent);
                        }
                    });
                    task.run();
                }
                return null;
            }

            public void showCancelConfirm() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                // Yes closes the progress dialog and clears stopped. The background work is not
                // interrupted here, and onPostExecute still runs when it returns.
                builder.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        progressDialog.dismiss();
                        task.stopped = false;
                    }
                });

                builder.setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                builder.setTitle(R.string.messageCancelLoadDocumentTitle);
                builder.setMessage(R.string.messageCancelLoadDocumentMessage);
                cancelDialog = builder.create();
                cancelDialog.show();
            }

            public void showProgressDialog(Activity activity, int messageId) {
                AppData.logError(AppData.logTag, "showAlertHorizontalProgressBar");
                progressDialog = new ProgressDialog(activity, R.style.MyAlertDialogStyle);
                progressDialog.setTitle(messageId);
                progressDialog.setMessage(activity.getString(R.string.please_wait));
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setProgress(0);
                progressDialog.setCancelable(false); // — отключить закрытие окошка по нажатию за границы окошка.
                // A null listener is set first so the button gets created; its real handler is
                // attached in onShow, once the button exists.
                progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.Cancel), (DialogInterface.OnClickListener) null);

                progressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        Button b = progressDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                        // Replacing the button's own click listener keeps the dialog open on
                        // click, which a DialogInterface listener would not. The confirmation only
                        // opens while stopped is still true, so it does not appear again after
                        // confirming.
                        b.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if (task.stopped)
                                    showCancelConfirm();
                            }
                        });
                    }
                });
                progressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            // Only the release of an uncanceled back press opens the confirmation,
                            // and returning true consumes it.
                            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
                                if (task.stopped)
                                    showCancelConfirm();
                                return true;
                            }
                        }
                        return false;
                    }
                });
                progressDialog.show();
            }

            @Override
            protected void onPreExecute() {
                AppData.logError(AppData.logTag, "start new CancellableTask");
                task.stopped = true;
                showProgressDialog(activity, R.string.loading);
            }


            @Override
            protected void onPostExecute(Void aVoid) {
                finishTask(aVoid);
            }

            protected void finishTask(Void aVoid) {
                dismissDialogs();
                // Passes the inverse of stopped as it stands when the work ends. That is false if
                // stopped is still true from onPreExecute, and true once it was cleared, for
                // example by confirming the cancel.
                if (listener != null) listener.onFinish(!task.stopped);
            }

            protected void updateProgress(Integer... percent) {
                AppData.logError(AppData.logTag, "onProgressUpdate: " + percent[0]);
                super.onProgressUpdate(percent);
                // The bar takes the value published from doInBackground, out of the ProgressDialog
                // default maximum of 100.
                progressDialog.setProgress(percent[0]);
            }
            protected void onProgressUpdate(Integer ... percent) {
                updateProgress(percent);
            }
            @Override
            protected void onCancelled() {
                dismissDialogs();
                task.stopped = false;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
