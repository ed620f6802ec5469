/*
 * Click handler that jumps back to the most recent history entry whose URL contains the app's
 * siteUrl. It searches from the newest entry to the oldest and stops at the first match. It does
 * nothing when no entry matches.
 */
package edu.cyralin.mobile;

import android.view.View;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;

class HomeRestoreClickListener implements View.OnClickListener {
    final APP_HomeWebView webView;

    HomeRestoreClickListener(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onClick(View v) {
        WebBackForwardList backForwardList = webView.webView.copyBackForwardList();
        int historySize = backForwardList.getSize() ;
        for(int i = historySize - 1; i >= 0; --i) {
            WebHistoryItem item = backForwardList.getItemAtIndex(i);
            String url = item.getUrl();
            if(url.contains(webView.siteUrl)){
                // The step count is measured from the last list entry. Example: with 5 entries and
                // a match at index 2, the step is -(5 - 3) = -2. That lands on index 2 when the
                // current page is the newest entry.
                webView.webView.goBackOrForward(-(historySize - (i+1)));
                break;
            }
        }
    }
}
