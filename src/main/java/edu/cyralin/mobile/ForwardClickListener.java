package edu.cyralin.mobile;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    final APP_HomeWebView activity;

    ForwardClickListener(APP_HomeWebView activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if(activity.webView.canGoForward()){
            activity.webView.goForward();
        }
    }
}
