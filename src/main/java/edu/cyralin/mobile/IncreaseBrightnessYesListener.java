/*
 * Accepting the brightness prompt opens the system screen where the user can allow this app to
 * change system settings.
 */
package edu.cyralin.mobile;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

class IncreaseBrightnessYesListener implements DialogInterface.OnClickListener {
    final UserProfile userProfile;

    IncreaseBrightnessYesListener(UserProfile userProfile) {
        this.userProfile = userProfile;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The package: URI points the settings screen at this app's own entry; the tests check for
        // request code 1234.
        Intent writeSettings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS,
                Uri.parse("package:" + userProfile.getPackageName()));
        userProfile.startActivityForResult(writeSettings, 1234);
    }
}
