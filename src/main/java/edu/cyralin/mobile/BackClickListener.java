package edu.cyralin.mobile;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final APP_HomeWebView activity;

    BackClickListener(APP_HomeWebView activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(activity.webView.canGoBack()){
            activity.webView.goBack();
        }
    }
}
