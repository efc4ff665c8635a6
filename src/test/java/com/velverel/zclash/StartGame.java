/*
 * Walkthrough with no assertions: it launches the game under Robolectric and sends Android log
 * output to the console. It then prints the view the engine put on screen, the exit dialog's text
 * and buttons, and the dialog and finishing state as the player presses Back, Cancel, Back and OK.
 */
package com.velverel.zclash;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Robolectric plays the Android host, launches the game and prints what a player sees.
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {
    @Test
    public void play() {
        // Log output goes to the console for this run; it is reset to null at the end so later
        // tests do not print theirs.
        ShadowLog.stream = System.out;
        ActivityController<NozomiActivity> game = Robolectric.buildActivity(NozomiActivity.class).setup();
        NozomiActivity activity = game.get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The first child of the content frame is the view the activity set as its content.
        System.out.println("== " + activity.getString(R.string.app_name) + " is running; the screen holds the engine's "
                + content.getChildAt(0).getClass().getSimpleName());

        System.out.println("== the player presses Back");
        activity.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("== dialog \"" + shadowOf(dialog).getTitle() + "\": " + shadowOf(dialog).getMessage()
                + " [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");
        System.out.println("== the player presses " + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling the main looper runs the dismissal the click posted, so the printed showing state
        // reflects the click.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== dialog showing: " + dialog.isShowing() + "; game finishing: " + activity.isFinishing());

        System.out.println("== the player presses Back, then OK");
        activity.onBackPressed();
        // Back shows a new dialog, so the latest one is looked up again instead of reusing dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== game finishing: " + activity.isFinishing());
        // Torn down here because this class has no @After method.
        game.pause().stop().destroy();
        ShadowLog.stream = null;
    }
}
