/*
 * Long-press handler that copies the text shown in the custom URL field to the system clipboard
 * and confirms with a toast. The toast appears even when no clipboard service is returned and
 * nothing was copied.
 */
package edu.cyralin.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class CopyUrlListener implements View.OnLongClickListener {
    final APP_HomeWebView webView;

    CopyUrlListener(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public boolean onLongClick(View v) {
        String text = webView.customUrlView.getText().toString();
        ClipboardManager clipboardManager = (ClipboardManager) webView.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Copied Text", text);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
        Toast.makeText(webView, "URL Copied!", Toast.LENGTH_SHORT).show();
        // Returning false reports the long click as not consumed, so other handlers on the view
        // may still react to it.
        return false;
    }
}
