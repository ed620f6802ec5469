/*
 * Accepting the pin offer closes that dialog first and then opens the new-pin dialog, so only one
 * of them is up at a time.
 */
package edu.cyralin.mobile;

import android.content.DialogInterface;

class SureListener implements DialogInterface.OnClickListener {
    final SplashSecurityCheck activity;

    SureListener(SplashSecurityCheck activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.showNewPinDialog();
    }
}
