/*
 * Shows toasts while keeping only the most recent one alive. Every method cancels the toast held
 * in the static currentToast before making and showing a new one, so rapid calls replace messages
 * rather than queue them. The OnUi methods post that work to the activity's UI thread and can
 * therefore be called from worker threads; the others run on the calling thread. All direct
 * methods except showErrorToast catch and print any exception from building or showing the toast;
 * showErrorToast lets it propagate.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import com.alreno.photoscannerpdfpro.ForStartScreen.AppData;
import com.alreno.photoscannerpdfpro.R;

public class ToastHelper extends Toast {
    /**
     * The direct methods read and write this on the caller's thread, the OnUi ones on the UI
     * thread.
     */
    static private Toast currentToast;

    /**
     * Only satisfies the Toast constructor. The class is used through its static methods, and the
     * inherited Toast.makeText builds the actual instances.
     */
    protected ToastHelper() {
        super(null);
    }

    public static void showResToastOnUi(final Activity activity, final int str_id) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, activity.getString(str_id), Toast.LENGTH_SHORT);
                currentToast.show();
            }
        });
    }

    /**
     * duration goes straight to makeText, so it should be Toast.LENGTH_SHORT or Toast.LENGTH_LONG.
     */
    public static void showResToastOnUiWithDuration(final Activity activity, final int str_id, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, str_id, duration);
                currentToast.show();
            }
        });
    }

    public static void showTextToastOnUi(final Activity activity, final CharSequence charSequence) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, charSequence, Toast.LENGTH_SHORT);
                currentToast.show();
                AppData.logError(AppData.logTag, "show new toast");
            }
        });
    }

    public static void showTextToastOnUiWithGravity(final Activity activity, final CharSequence charSequence, final int gravity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, charSequence, Toast.LENGTH_SHORT);
                // Gravity with zero x and y offsets places the toast right against the given edge
                // or center.
                currentToast.setGravity(gravity, 0, 0);
                currentToast.show();
                AppData.logError(AppData.logTag, "show new toast");
            }
        });
    }

    public static void showTextToastOnUiWithDurationAndGravity(final Activity activity, final CharSequence charSequence, final int duration, final int gravity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, charSequence, duration);
                currentToast.setGravity(gravity, 0, 0);
                currentToast.show();
                AppData.logError(AppData.logTag, "show new toast");
            }
        });
    }

    /**
     * Runs on the calling thread with no exception handling, unlike the other direct methods.
     */
    public static void showErrorToast(Context context) {
        if (currentToast != null) currentToast.cancel();
        currentToast = makeText(context, R.string.error, Toast.LENGTH_SHORT);
        currentToast.show();
    }

    public static void showResToast(Context context, int res_id) {
        // Exceptions, such as from calling on a thread without a Looper, are printed and
        // swallowed, so the caller gets no sign that the toast failed.
        try {
            if (currentToast != null) currentToast.cancel();
            currentToast = makeText(context, res_id, Toast.LENGTH_SHORT);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showResToastWithDuration(Context context, int res_id, int duration) {
        try {
            if (currentToast != null) currentToast.cancel();
            currentToast = makeText(context, res_id, duration);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showTextToast(Context context, CharSequence charSequence) {
        try {
            if (currentToast != null) currentToast.cancel();
            currentToast = makeText(context, charSequence, Toast.LENGTH_SHORT);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showTextToastWithDuration(Context context, CharSequence charSequence, int duration) {
        try {
            if (currentToast != null) currentToast.cancel();
            currentToast = makeText(context, charSequence, duration);
            currentToast.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as showTextToastOnUi, but with a caller-chosen duration.
     */
    public static void showTextToastOnUiWithDuration(final Activity activity, final CharSequence charSequence, final int duration) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (currentToast != null) currentToast.cancel();
                currentToast = makeText(activity, charSequence, duration);
                currentToast.show();
            }
        });
    }
}
