package edu.cyralin.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

class CopyUrlListener implements View.OnLongClickListener {
    final APP_HomeWebView activity;

    CopyUrlListener(APP_HomeWebView activity) {
        this.activity = activity;
    }

    @Override
    public boolean onLongClick(View v) {
        String text = activity.customUrlView.getText().toString();
        ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clipData = ClipData.newPlainText("Copied Text", text);
        if (clipboardManager != null) {
            clipboardManager.setPrimaryClip(clipData);
        }
        Toast.makeText(activity, "URL Copied!", Toast.LENGTH_SHORT).show();
        return false;
    }
}
