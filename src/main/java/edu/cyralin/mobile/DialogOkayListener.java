/*
 * Closes the clicked dialog and does nothing more, so pressing this button leaves the profile
 * screen and its settings as they are.
 */
package edu.cyralin.mobile;

import android.content.DialogInterface;

class DialogOkayListener implements DialogInterface.OnClickListener {
    final UserProfile userProfile;

    DialogOkayListener(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
}
