/*
 * Click handler that moves the shared WebView forward one history entry, and does nothing when
 * there is no later entry.
 */
package edu.cyralin.mobile;

import android.view.View;

class ForwardClickListener implements View.OnClickListener {
    final APP_HomeWebView webView;

    ForwardClickListener(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onClick(View v) {
        if(webView.webView.canGoForward()){
            webView.webView.goForward();
        }
    }
}
