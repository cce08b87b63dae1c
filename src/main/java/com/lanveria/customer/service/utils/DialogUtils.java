package com.lanveria.customer.service.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;

/**
 * The chat's dialogs.
 */
public class DialogUtils {

    /** Asks to confirm the message; each button hands its view to its listener (cancel may be null). */
    public static void showConfirmDialog(Context context, String message, final View.OnClickListener ok,
            final View.OnClickListener cancel) {
        final AlertDialog dialog = new AlertDialog.Builder(context).setMessage(message)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(android.R.string.cancel, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            dialog.dismiss();
            ok.onClick(v);
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            if (cancel != null) {
                cancel.onClick(v);
            }
        });
    }
}
