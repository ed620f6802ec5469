/*
 * Click handler that moves the shared WebView back one history entry, and does nothing when there
 * is no earlier entry.
 */
package edu.cyralin.mobile;

import android.view.View;

class BackClickListener implements View.OnClickListener {
    final APP_HomeWebView webView;

    BackClickListener(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onClick(View v) {
        if(webView.webView.canGoBack()){
            webView.webView.goBack();
        }
    }
}
