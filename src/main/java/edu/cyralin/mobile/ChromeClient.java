/*
 * Turns two requests from the embedded browser into native UI on the hosting activity. A location
 * request becomes an Allow/Deny dialog whose listeners answer the page's callback. A file upload
 * becomes a system chooser for any openable file, with a camera capture offered beside it. The
 * chooser is started for a result, so the page's callback and the photo path are left on the
 * activity until that result arrives.
 */
package edu.cyralin.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.io.IOException;

class ChromeClient extends WebChromeClient {
    /**
     * The hosting activity supplies the dialog context, the media provider authority and the photo
     * file, and holds the fields the chooser result is read back from.
     */
    final APP_HomeWebView webView;

    ChromeClient(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        AlertDialog locationDialog = new AlertDialog.Builder(webView).create();
        locationDialog.setTitle("Location Request");
        locationDialog.setMessage(origin + " would like to use your current location.");
        locationDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Allow", new AllowGeolocationListener(ChromeClient.this, callback, origin));
        locationDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Deny", new DenyGeolocationListener(ChromeClient.this, callback, origin));
        locationDialog.show();
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        Intent takePhoto = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        try {
            Uri photoUri = FileProvider.getUriForFile(webView, webView.mediaProvider, webView.createImageFile());
            webView.lastMediaPath = photoUri.getPath();
            takePhoto.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            takePhoto.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (IOException e) {
            // If the photo file cannot be created, returning false leaves the stored callback
            // untouched and the upload request unhandled.
            return false;
        }
        // This is stored only after the photo setup succeeded, so a failed request never replaces
        // an earlier callback.
        webView.filePathCallback = filePathCallback;

        Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
        pickFile.addCategory(Intent.CATEGORY_OPENABLE);
        pickFile.setType("*/*");
        Intent chooser = Intent.createChooser(pickFile, "Upload a file");
        // Lists the camera capture as an extra choice inside the same chooser as the file pickers.
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{takePhoto});
        webView.startActivityForResult(chooser, 5050);
        return true;
    }
}
