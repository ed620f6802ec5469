/*
 * Receives WebView download requests and hands them to the system DownloadManager. The file is
 * saved under the public Downloads directory, with a name guessed from the URL,
 * Content-Disposition and MIME type. A toast names the file first, and the notification stays
 * visible after the download completes.
 */
package edu.cyralin.mobile;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.widget.Toast;

class DownloadHandler implements DownloadListener {
    final APP_HomeWebView webView;

    DownloadHandler(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        Toast.makeText(webView.getApplicationContext(), "Downloading " + URLUtil.guessFileName(url, contentDisposition, mimeType), Toast.LENGTH_LONG).show();
        DownloadManager.Request downloadRequest = new DownloadManager.Request(Uri.parse(url));
        downloadRequest.setMimeType(mimeType);
        // The page's cookies for this URL and the WebView's user agent are copied onto the
        // request, so the download manager fetches the file with the same session the page used.
        String cookies = CookieManager.getInstance().getCookie(url);
        downloadRequest.addRequestHeader("cookie", cookies);
        downloadRequest.addRequestHeader("User-Agent", userAgent);
        downloadRequest.setDescription("Downloading file...");
        downloadRequest.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
        downloadRequest.allowScanningByMediaScanner();
        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        // The file name is guessed the same way as for the toast and the title, so all three
        // match.
        downloadRequest.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
        DownloadManager downloadManager = (DownloadManager) webView.getSystemService(Context.DOWNLOAD_SERVICE);

        // With no download service, nothing is enqueued, even though the toast has already been
        // shown.
        if(downloadManager != null){
            downloadManager.enqueue(downloadRequest);
        }

        downloadRequest.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_ONLY_COMPLETION);

    }
}
