/*
 * Declining the offer to set up a pin only closes the dialog, so the splash screen stays and no
 * activity is started.
 */
package edu.cyralin.mobile;

import android.content.DialogInterface;

class NotNowListener implements DialogInterface.OnClickListener {
    final SplashSecurityCheck activity;

    NotNowListener(SplashSecurityCheck activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
