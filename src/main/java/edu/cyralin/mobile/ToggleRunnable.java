/*
 * Scrolls the profile view down to the QR code's top edge. That position is read when this runs,
 * so it must run after layout.
 */
package edu.cyralin.mobile;

class ToggleRunnable implements Runnable {
    final ToggleClickListener toggleListener;

    ToggleRunnable(ToggleClickListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    @Override
    public void run() {
        UserProfile userProfile = toggleListener.profileLoader.userProfile;
        userProfile.profileScrollView.scrollTo(0, userProfile.qrcodeView.getTop());
    }
}
