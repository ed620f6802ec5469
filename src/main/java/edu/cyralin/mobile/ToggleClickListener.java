package edu.cyralin.mobile;

import android.view.View;

class ToggleClickListener implements View.OnClickListener {
    final UserProfile.AsyncProfileLoader profileHolder;

    ToggleClickListener(UserProfile.AsyncProfileLoader toggleProfile){
        profileHolder = toggleProfile;
    }

    @Override
    public void onClick(View view){
        if (profileHolder.userProfile.codeSwitch.isChecked()) {
            profileHolder.userProfile.barcodeView.setVisibility(View.VISIBLE);
            profileHolder.userProfile.qrcodeView.setVisibility(View.GONE);
        } else{
            profileHolder.userProfile.qrcodeView.setVisibility(View.VISIBLE);
            profileHolder.userProfile.barcodeView.setVisibility(View.GONE);
            profileHolder.userProfile.profileScrollView.post(new ToggleRunnable(ToggleClickListener.this));
        }
    }
}
