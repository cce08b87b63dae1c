package com.lanveria.customer.service.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

/**
 * The chat's dialogs.
 */
public class DialogUtils {

    /**
     * Asks for a line of text; ok gets the button with the text as its tag, and only when some was
     * typed (cancel may be null).
     */
    public static void showInputDialog(Context context, String okLabel, String cancelLabel, final View.OnClickListener ok,
            final View.OnClickListener cancel) {
        final EditText input = new EditText(context);
        input.setId(android.R.id.edit);
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(input).setPositiveButton(okLabel, null)
                .setNegativeButton(cancelLabel, null).create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (TextUtils.isEmpty(text)) {
                return;
            }
            dialog.dismiss();
            v.setTag(text);
            ok.onClick(v);
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(v -> {
            dialog.dismiss();
            if (cancel != null) {
                cancel.onClick(v);
            }
        });
    }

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
