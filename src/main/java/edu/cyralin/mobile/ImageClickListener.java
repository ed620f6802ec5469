/*
 * When clicked, makes the activity's pin entry layout visible so the four digit fields can be
 * used; nothing here hides it again.
 */
package edu.cyralin.mobile;

import android.view.View;

class ImageClickListener implements View.OnClickListener {
    final SplashSecurityCheck activity;

    ImageClickListener(SplashSecurityCheck activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.pincodeLayout.setVisibility(View.VISIBLE);
    }
}
