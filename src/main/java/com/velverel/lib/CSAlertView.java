package com.velverel.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * Shows a two-button dialog as soon as it is made. The number given before each label is what
 * that button does: 1 closes the dialog, 2 ends the game.
 */
public class CSAlertView {
    public static final int ACTION_EXIT = 2;

    public CSAlertView(final Context context, String title, String text,
                       int n1, String label1, int n2, String label2) {
        // Not cancelable, so back or a tap outside can't close it; only the two buttons can. The
        // dialog shows here at construction, so the object needs no keeping.
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(text)
                .setCancelable(false)
                .setPositiveButton(label1, listener(context, n1))
                .setNegativeButton(label2, listener(context, n2))
                .show();
    }

    private static DialogInterface.OnClickListener listener(final Context context, final int action) {
        return new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Any number other than 2 only dismisses the dialog. With 2 the context must be an
                // Activity, or the cast throws.
                if (action == ACTION_EXIT) {
                    ((Activity) context).finish();
                }
            }
        };
    }
}
