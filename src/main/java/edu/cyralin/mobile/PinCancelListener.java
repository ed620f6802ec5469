/*
 * Cancel button for the new-pin dialog: it dismisses the dialog passed in at construction rather
 * than the clicked one, and stores nothing that was typed.
 */
package edu.cyralin.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;

class PinCancelListener implements DialogInterface.OnClickListener {
    final SplashSecurityCheck activity;
    final AlertDialog pinDialog;

    PinCancelListener(SplashSecurityCheck activity, AlertDialog pinDialog) {
        this.activity = activity;
        this.pinDialog = pinDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        pinDialog.dismiss();
    }
}
