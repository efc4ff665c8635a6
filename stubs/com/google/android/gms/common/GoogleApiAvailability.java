// Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability: Play services count as
// available when the package com.google.android.gms is installed; if it is missing, the error dialog offers to
// install it from the store, started for the caller's request code.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class GoogleApiAvailability {
    private static final String PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability sInstance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return sInstance;
    }

    /**
     * Only checks that the package is installed, so it answers SUCCESS or SERVICE_MISSING. The
     * real check can also answer codes such as SERVICE_VERSION_UPDATE_REQUIRED or
     * SERVICE_DISABLED.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo(PACKAGE, 0);
            return ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING;
    }

    public Dialog getErrorDialog(final Activity activity, int errorCode, final int requestCode) {
        if (!isUserResolvableError(errorCode)) {
            return null;
        }
        return new AlertDialog.Builder(activity)
                .setMessage("This game needs Google Play services, which is missing from your phone.")
                .setPositiveButton("Get Google Play services", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PACKAGE)), requestCode);
                    }
                })
                .create();
    }
}
