/*
 * Runs a Runnable on AsyncTask's thread pool behind a loading spinner, then reports back on the UI
 * thread: success runs the done callback, and failure shows an error toast. The static
 * runWithLoading and runWithLoadingView differ mainly in their host, an Activity or a View, and
 * the View form also refreshes the view afterwards. LoadingTask is an instance variant with its
 * own ProgressDialog and a public running flag. All paths share the static dialog references and
 * isLoading, and loadImage is a preset of runWithLoading that decodes a picked image into
 * Dimensions.bmp.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.alreno.photoscannerpdfpro.ForDimensions.Dimensions;
import com.alreno.photoscannerpdfpro.GeneralView;
import com.alreno.photoscannerpdfpro.R;
import com.alreno.photoscannerpdfpro.export.BitmapLoader;

public class LoadingUtils {
    /**
     * Shared by every run. A run started before another finishes replaces this reference, so
     * whichever run ends first dismisses the most recent dialog.
     */
    private static ProgressDialog progressDialog;
    /**
     * The custom spinner built by showLoadingDialog. Like progressDialog, it holds only the latest
     * one shown, and every finishing run dismisses it.
     */
    public static AlertDialog dialog;


    public static int dpToPx(int dp) {
        // Uses the system display density and truncates toward zero: 110 dp at density 2.625 gives
        // 288.75, which becomes 288 px.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Set true on the UI thread before a run's background work and false when any run finishes or
     * is cancelled. With overlapping runs, the first to end clears it while others are still
     * working.
     */
    public static volatile boolean isLoading = false;
    /**
     * Decodes the picked image into Dimensions.bmp on a background thread, then runs onLoaded
     * there as well. The dialog is cancelable, and cancelling it only dismisses it.
     */
    public static void loadImage(Activity activity, Uri loadingUri, Runnable onLoaded, Runnable onDone, Runnable onRetry){
        runWithLoading(activity,
                new Runnable() {
                    @Override
                    public void run() {
                        // Runs on a pool thread, so Dimensions.bmp is assigned off the UI thread.
                        // onDone sees it later in onPostExecute.
                        Dimensions.bmp = BitmapLoader.loadOriented(FileUtils.getPathFromUri(activity, loadingUri));
                        if(onLoaded!=null)
                            onLoaded.run();
                    }
                },
                onDone,
                new RetryCallback() {
                    @Override
                    public void onRetry() {
                        if(onRetry!=null)
                            onRetry.run();
                    }
                },
                true,
                new Runnable() {
                    // Empty cancel action. Because cancelable is true, the cancel listeners call
                    // onCancel.run() without a null check, so passing null would throw when the
                    // user cancels.
                    @Override
                    public void run() {
                    }
                },
                R.string.loading,
                true);
    }

    /**
     * Runs task on a pool thread, and onDone on the UI thread only if task finished without a
     * failure. cancelable and onCancel go together: when cancelable is true, onCancel must be
     * non-null. messageId must be a string resource.
     */
    public static void runWithLoading(Activity activity, Runnable task, Runnable onDone, RetryCallback retryCallback, boolean cancelable, Runnable onCancel, int messageId, boolean showDialog) {
        // A new AsyncTask per call, so failed belongs to this run alone, while the dialogs and
        // isLoading are static and shared.
        AsyncTask<Void, Void, Void> asyncTask2 = new AsyncTask<Void, Void, Void>() {
            private boolean failed;

            @Override
            protected Void doInBackground(Void... voids) {
                // Up to three attempts; on OutOfMemoryError the retry callback may free memory first
                int countTickets = 3;
                boolean b = true;
                // Trace with a retry callback: an OutOfMemoryError leaves 2 tickets and calls
                // onRetry, the second try succeeds and sets b false, and the loop exits with
                // failed still false.
                while (b && countTickets > 0) {
                    try {
                        task.run();
                        b = false;
                    } catch (Exception ex) {
                        // Any ordinary exception ends the run at once as a failure, with no retry.
                        ex.printStackTrace();
                        failed = true;
                        return null;
                    } catch (OutOfMemoryError er) {
                        er.printStackTrace();
                        // Without a retry callback, one OutOfMemoryError is final; with one, the
                        // callback runs on this worker thread before the next attempt.
                        --countTickets;
                        if (retryCallback != null)
                            retryCallback.onRetry();
                        else {
                            failed = true;
                            return null;
                        }
                    }
                }
                // b is still true only when all three attempts hit OutOfMemoryError.
                if (b)
                    failed = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // onPostExecute runs on the UI thread, so dismissing dialogs, showing toasts and
                // running onDone are done there.
                finishLoading();
            }

            private void finishLoading() {
                if(showDialog) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
                isLoading = false;

                // Dialogs are dismissed and isLoading cleared before this check, so a failed run
                // leaves no spinner and skips onDone.
                if(failed) {
                    ToastHelper.showResToastOnUiWithDuration(activity, R.string.error, Toast.LENGTH_LONG);
                    return;
                }

                if(onDone!=null)
                    onDone.run();
            }

            @Override
            protected void onPreExecute() {
                if(showDialog) {
                    // Only configured here, never shown in this method. The dialog on screen comes
                    // from showLoadingDialogIfAlive, and the isShowing checks at finish handle
                    // both.
                    progressDialog = new ProgressDialog(activity);
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.setMessage(activity.getResources().getString(messageId));
                    if (cancelable) {
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onCancel.run();
                            }
                        });
                    }
                }

                // Runs on the UI thread before doInBackground starts, so a caller checking
                // isLoading right after this point sees true.
                isLoading = true;
                failed = false;

                if(showDialog) {
                    try {
                        // Any exception while showing the spinner is only printed, and the
                        // background work still runs.
                        showLoadingDialogIfAlive(activity, cancelable, onCancel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                // Called instead of onPostExecute when the task is cancelled: it clears the flag
                // and the dialogs but runs neither onDone nor the error toast.
                isLoading = false;

                if(showDialog) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }
        };
        // The pool executor lets these runs proceed alongside other AsyncTasks instead of queuing
        // on the default serial executor.
        asyncTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }



    /**
     * Must run on the UI thread. Replaces the static dialog reference with a new spinner holding
     * the raw GIF, drawn by Glide into the layout's image view.
     */
    public static void showLoadingDialog(Context context, boolean cancelable, Runnable onCancelRunnable) {
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View promptView = layoutInflater.inflate(R.layout.loadinglogolayout, null);

        ImageView imageView = promptView.findViewById(R.id.centralAnimation);
        Glide.with(context)
                .load(R.raw.loadinggif)
                .into(imageView);

        final ContextThemeWrapper alertDialogBuilder = new ContextThemeWrapper(context, null);
        dialog = new AlertDialog.Builder(alertDialogBuilder)
                .setView(promptView)
                .create();
        dialog.setCancelable(cancelable);
        if(cancelable) {
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Called without a null check, so a cancelable dialog needs a non-null
                    // onCancelRunnable.
                    onCancelRunnable.run();
                }
            });
        }
        // The transparent window background leaves only the inflated layout visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.show();

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        // The attributes are copied from the shown window, then gravity and size are overridden to
        // a centred 110 dp square, for example 220 px at density 2.0.
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.gravity = Gravity.CENTER;
        lp.width = dpToPx(110);
        lp.height  = dpToPx(110);
        dialog.getWindow().setAttributes(lp);
    }

    /**
     * Each overload fills in defaults: no retry callback, not cancelable, the loading string, and
     * a shown dialog unless stated otherwise.
     */
    public static void runWithLoadingView(View view, Runnable task, Runnable onDone, boolean showDialog) {
        runWithLoadingView(view, task, onDone, null, false, null, R.string.loading, showDialog);
    }

    public static void runWithLoadingView(View view, Runnable task, Runnable onDone) {
        runWithLoadingView(view, task, onDone, null, false, null, R.string.loading, true);
    }

    public static void runWithLoadingView(View view, Runnable task, Runnable onDone, boolean cancelable, Runnable onCancel) {
        runWithLoadingView(view, task, onDone, null, cancelable, onCancel, R.string.loading, true);
    }

    public static void runWithLoadingView(View view, Runnable task, Runnable onDone, int mesRes) {
        runWithLoadingView(view, task, onDone, null, false, null, mesRes, true);
    }

    public static void showLoadingDialogIfAlive(Context context, boolean cancelable, Runnable onCancelRunnable) {
        // The cast requires an Activity context: a non-Activity context throws ClassCastException,
        // and a null or finishing Activity shows nothing.
        if(context == null || ((Activity)context).isFinishing())
            return;

        showLoadingDialog(context, cancelable, onCancelRunnable);
    }

    /**
     * Invoked on the worker thread after an OutOfMemoryError, before the next of the three
     * attempts. It is the only hook for freeing memory before a retry.
     */
    public interface RetryCallback {
        void onRetry();
    }

    /**
     * Same retry and dialog logic as runWithLoading, but resources, toasts and the Activity check
     * go through view.getContext(), and success also updates the view.
     */
    public static void runWithLoadingView(View view, Runnable task, Runnable onDone, RetryCallback retryCallback,
                                          boolean cancelable, Runnable onCancel, int messageId, boolean showDialog) {

        AsyncTask<Void, Void, Void> asyncTask2 = new AsyncTask<Void, Void, Void>() {
            private boolean failed;

            @Override
            protected Void doInBackground(Void... voids) {
                // Up to three attempts; on OutOfMemoryError the retry callback may free memory first
                int countTickets = 3;
                boolean b = true;
                while(b && countTickets>0) {
                    try {
                        task.run();
                        b = false;
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        failed = true;
                        return null;
                    } catch (OutOfMemoryError er) {
                        er.printStackTrace();
                        --countTickets;
                        if (retryCallback != null)
                            retryCallback.onRetry();
                        else {
                            failed = true;
                            return null;
                        }
                    }
                }
                if(b)
                    failed = true;
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                finishLoading();
            }

            private void finishLoading() {
                if(showDialog) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
                isLoading = false;

                if(failed) {
                    ToastHelper.showResToastWithDuration(view.getContext(), R.string.error, Toast.LENGTH_LONG);
                    return;
                }

                // Resetting initiated on a GeneralView happens before onDone, so onDone sees the
                // flag cleared.
                if(view instanceof GeneralView)
                    ((GeneralView)view).initiated = false;

                // Only INVISIBLE is turned visible; a GONE view stays gone.
                if(view.getVisibility() == View.INVISIBLE)
                    view.setVisibility(View.VISIBLE);
                if(onDone != null)
                    onDone.run();
                // Invalidated after onDone, so any state onDone changes is included in the redraw.
                view.invalidate();
            }

            @Override
            protected void onPreExecute() {
                if(showDialog) {
                    progressDialog = new ProgressDialog(view.getContext());
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressDialog.setCancelable(cancelable);
                    progressDialog.setMessage(view.getResources().getString(messageId));
                    if (cancelable) {
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                onCancel.run();
                            }
                        });
                    }
                }

                isLoading = true;
                failed = false;

                if(showDialog) {
                    try {
                        // view.getContext() must be an Activity here, or the cast in
                        // showLoadingDialogIfAlive throws, and that exception is caught and
                        // printed.
                        showLoadingDialogIfAlive(view.getContext(), cancelable, onCancel);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            protected void onCancelled() {
                isLoading = false;

                if(showDialog) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                }
            }
        };
        asyncTask2.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * A non-static inner class, so an instance needs an enclosing LoadingUtils object.
     * startLoadingTask creates and starts one.
     */
    public class LoadingTask extends AsyncTask<Void, Void, Void> {
        public volatile boolean running;
        /**
         * Its own ProgressDialog, separate from the static one; this name shadows
         * LoadingUtils.dialog, so the shared dialog is reached by its qualified name.
         */
        private volatile ProgressDialog dialog;
        private boolean failed;
        private boolean showDialog;
        private boolean cancelable;
        private int messageId;
        private Runnable onCancel, task, onDone;
        private RetryCallback retryCallback;
        private View view;


        public LoadingTask(View view, Runnable task, Runnable onDone, RetryCallback retryCallback,
                           boolean cancelable, Runnable onCancel, int messageId, boolean showDialog){
            this.view = view;
            this.task = task;
            this.onDone = onDone;
            this.retryCallback = retryCallback;
            this.cancelable = cancelable;
            this.onCancel = onCancel;
            this.messageId = messageId;
            this.showDialog = showDialog;

            // running is true from construction until finish or cancel, so a caller can poll it
            // even before the task executes.
            running = true;

            // The ProgressDialog is built in the constructor, so view must already have a context
            // and resources when the task is created.
            if(this.showDialog) {
                dialog = new ProgressDialog(view.getContext());
                dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog.setCancelable(this.cancelable);
                dialog.setMessage(view.getResources().getString(this.messageId));
                if (this.cancelable) {
                    dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onCancel.run();
                        }
                    });
                }
            }
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Up to three attempts; on OutOfMemoryError the retry callback may free memory first
            int countTickets = 3;
            boolean b = true;
            while(b && countTickets>0) {
                try {
                    task.run();
                    b = false;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failed = true;
                    return null;
                } catch (OutOfMemoryError er) {
                    er.printStackTrace();
                    --countTickets;
                    if (retryCallback != null)
                        retryCallback.onRetry();
                    else {
                        failed = true;
                        return null;
                    }
                }
            }
            if(b)
                failed = true;
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            finishLoading();
        }

        private void finishLoading() {
            if(showDialog) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                // Qualified because the field dialog above hides the static LoadingUtils.dialog.
                if (LoadingUtils.dialog != null && LoadingUtils.dialog.isShowing())
                    LoadingUtils.dialog.dismiss();
            }
            running = false;

            if(failed) {
                ToastHelper.showResToastWithDuration(view.getContext(), R.string.error, Toast.LENGTH_LONG);
                return;
            }

            // Unlike the static variants, exceptions from onDone or the view update are caught
            // here, and the view's visibility is left alone.
            try {
                if (onDone != null)
                    onDone.run();
                if (view instanceof GeneralView)
                    ((GeneralView) view).initiated = false;
                view.invalidate();
            }
            catch(Exception e){e.printStackTrace();}
        }

        @Override
        protected void onPreExecute() {

            running = true;
            failed = false;

            if(showDialog) {
                // Shows both this task's ProgressDialog and the shared custom spinner. Neither
                // call is guarded, so an exception here reaches AsyncTask.
                dialog.show();
                showLoadingDialogIfAlive(view.getContext(), cancelable, onCancel);
            }
        }

        @Override
        protected void onCancelled() {
            running = false;

            if(showDialog) {
                if (dialog != null && dialog.isShowing())
                    dialog.dismiss();
                if (LoadingUtils.dialog != null && LoadingUtils.dialog.isShowing())
                    LoadingUtils.dialog.dismiss();
            }
        }
    }

    /**
     * Returns the started task so the caller can poll running or cancel it. Runs without a retry
     * callback and is not cancelable.
     */
    public LoadingTask startLoadingTask(View view, Runnable task, Runnable onDone, boolean showDialog) {
        LoadingTask loadingTask = new LoadingTask(view, task, onDone, null, false, null, R.string.loading, showDialog);
        loadingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        return loadingTask;
    }

}
