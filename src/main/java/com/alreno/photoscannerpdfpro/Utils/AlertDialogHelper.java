/*
 * Builds and shows themed AlertDialogs from resource ids or plain strings, each wrapped with the
 * AlertDialogRenameStyle theme through a ContextThemeWrapper. Every show method stores a weak
 * reference to the dialog it creates in one shared static field, replacing any earlier one. So
 * dismissDialog can only close the dialog shown most recently, and only while that dialog has not
 * been garbage collected. The choice dialogs take their button and dismiss listeners from the
 * caller, while the message and no-internet dialogs install empty click handlers.
 */
package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import com.alreno.photoscannerpdfpro.R;

import java.lang.ref.WeakReference;

public class AlertDialogHelper {
    /**
     * Shows a title and message with a single Cancel button. The empty handler is enough because
     * an AlertDialog button closes the dialog after its listener returns.
     */
    public static void showMessageDialog(final Activity activity, int title_id, int message_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogRenameStyle));
        builder.setTitle(title_id)
                .setMessage(message_id)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog created = builder.create();
        // Weak, so this static field does not keep the dialog or its activity alive after it
        // closes.
        dialog = new WeakReference<AlertDialog>(created);
        created.show();
    }

    /**
     * Like showMessageDialog but with two buttons whose labels and listeners come from the caller.
     * A null listener still closes the dialog on click, and dismissListener runs however the
     * dialog goes away.
     */
    public static void showChoiceDialog(final Activity activity, int title_id, int message_id,
                                        int positive_button_name_id, int negative_button_name_id,
                                        DialogInterface.OnClickListener positivePopupMenuListener,
                                        DialogInterface.OnClickListener negativePopupMenuListener,
                                        DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogRenameStyle));
        builder.setTitle(title_id)
                .setMessage(message_id)
                .setNegativeButton(negative_button_name_id, negativePopupMenuListener)
                .setPositiveButton(positive_button_name_id, positivePopupMenuListener)
                .setOnDismissListener(dismissListener);
        AlertDialog created = builder.create();
        dialog = new WeakReference<AlertDialog>(created);
        created.show();
    }



    private static WeakReference<AlertDialog> dialog;

    /**
     * Does nothing when no dialog has been shown yet, when the last one was collected, or when it
     * is no longer showing. Earlier dialogs that were replaced in the field cannot be reached
     * here.
     */
    public static void dismissDialog() {
        AlertDialog current = dialog != null ? dialog.get() : null;
        if (current != null && current.isShowing()) current.dismiss();
    }

    /**
     * Takes the title and message as strings instead of resource ids; the button labels are still
     * resource ids.
     */
    public static void showTextChoiceDialog(final Activity activity, String title, String message,
                                            int positive_button_name_id, int negative_button_name_id,
                                            DialogInterface.OnClickListener positivePopupMenuListener,
                                            DialogInterface.OnClickListener negativePopupMenuListener,
                                            DialogInterface.OnDismissListener dismissListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogRenameStyle));
        builder.setTitle(title)
                .setMessage(message)
                .setNegativeButton(negative_button_name_id, negativePopupMenuListener)
                .setPositiveButton(positive_button_name_id, positivePopupMenuListener)
                .setOnDismissListener(dismissListener);
        AlertDialog created = builder.create();
        dialog = new WeakReference<AlertDialog>(created);
        created.show();
    }

    /**
     * Takes any Context rather than an Activity, but the context must be able to host a window, as
     * an activity does. Shows a title-only dialog whose OK button just closes it.
     */
    static public void showNoInternetDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogRenameStyle));
        builder.setTitle(R.string.pleaseConnectToInternet)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        AlertDialog created = builder.create();
        dialog = new WeakReference<AlertDialog>(created);
        created.show();
    }
}
