package com.velverel.lib;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

/**
 * The loading spinner: a ProgressDialog on a see-through background.
 */
public class AlphaProgressDialog extends ProgressDialog {
    /**
     * Clearing the window background leaves only the spinner over the game, with no dialog frame
     * around it.
     */
    public AlphaProgressDialog(Context context) {
        super(context);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }
}
