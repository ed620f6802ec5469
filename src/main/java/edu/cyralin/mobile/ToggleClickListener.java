/*
 * Switches the profile screen between its barcode and QR code images by the code switch's state,
 * reaching every view through the loader's userProfile.
 */
package edu.cyralin.mobile;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final UserProfile.AsyncProfileLoader profileLoader;

    ToggleClickListener(UserProfile.AsyncProfileLoader profileLoader){
        this.profileLoader = profileLoader;
    }

    @Override
    public void onClick(View view){
        if (profileLoader.userProfile.codeSwitch.isChecked()) {
            profileLoader.userProfile.barcodeView.setVisibility(View.VISIBLE);
            profileLoader.userProfile.qrcodeView.setVisibility(View.GONE);
        } else{
            profileLoader.userProfile.qrcodeView.setVisibility(View.VISIBLE);
            profileLoader.userProfile.barcodeView.setVisibility(View.GONE);
            // Only the QR branch posts a ToggleRunnable, which runs on the scroll view after the
            // current click has been handled.
            profileLoader.userProfile.profileScrollView.post(new ToggleRunnable(ToggleClickListener.this));
        }
    }
}
