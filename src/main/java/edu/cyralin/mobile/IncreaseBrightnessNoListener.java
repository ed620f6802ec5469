/*
 * Handles the declining button of the brightness prompt: it only closes the dialog, opening no
 * settings screen and changing nothing on the profile activity.
 */
package edu.cyralin.mobile;

import android.content.DialogInterface;

class IncreaseBrightnessNoListener implements DialogInterface.OnClickListener {
    final UserProfile userProfile;

    IncreaseBrightnessNoListener(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
