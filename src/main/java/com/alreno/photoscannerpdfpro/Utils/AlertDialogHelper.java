package com.alreno.photoscannerpdfpro.Utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;

import com.alreno.photoscannerpdfpro.R;

public class AlertDialogHelper {
    public static void showMessageDialog(final Activity activity, int title_id, int message_id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.AlertDialogRenameStyle));
        builder.setTitle(title_id)
                .setMessage(message_id)
                .setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Either listener may be null; dismissListener runs however the dialog closes.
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
        dialog = builder.create();
        dialog.show();
    }



    /**
     * A single shared dialog handle: each show call replaces it, so dismissDialog closes only the
     * most recently shown one.
     */
    private static AlertDialog dialog;

    public static void dismissDialog() {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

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
        dialog = builder.create();
        dialog.show();
    }

    /**
     * Takes any Context, unlike the other methods, so the theme wrapper is built on whatever
     * context is passed.
     */
    static public void showNoInternetDialog(Context context){
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, R.style.AlertDialogRenameStyle));
        builder.setTitle(R.string.pleaseConnectToInternet)
                .setPositiveButton(R.string.Ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
        dialog = builder.create();
        dialog.show();
    }
}
