package edu.cyralin.mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class HomeWebViewClient extends WebViewClient {
    final APP_HomeWebView activity;

    HomeWebViewClient(APP_HomeWebView activity) {
        this.activity = activity;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        CookieSyncManager.getInstance().sync();
        activity.progressBar.setVisibility(View.GONE);
        if (url.contains(activity.siteUrl)) {
            activity.customUrlLayout.setVisibility(View.GONE);
            activity.historyStep = 1;
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        if (!url.contains(activity.siteUrl)) {
            activity.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        Toast.makeText(activity, "The site you are trying to visit is not properly secured.", Toast.LENGTH_LONG).show();
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        if (url.startsWith("tel:") || url.startsWith("mailto:")) {
            Intent handleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(handleIntent);
            return true;
        } else if (url.contains("app/dashboard")) {
            String netid = activity.getCookieValue(url, "SignOnDefault");
            activity.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).apply();
            activity.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).edit().putString("netid", netid).apply();
            return false;
        } else if (url.contains("canvas.campus.example")) {

            if (url.contains("https://canvas.campus.example/login/saml") || url.contains("https://sso.canvaslms.com/") || url.contains("https://canvas.campus.example/login?authentication_provider=saml")
                    || url.contains("idp.campus.example") || url.contains("https://canvas.campus.example/login/oauth2/")) {
                return false;
            } else {
                boolean isCanvasAppInstalled = activity.getPackageManager().getLaunchIntentForPackage("com.instructure.candroid") != null;

                if (isCanvasAppInstalled) {
                    Intent handleIntent = new Intent(Intent.ACTION_VIEW);
                    String canvasURI = url.replace("https://", "canvas-courses://");
                    canvasURI = canvasURI.replace("canvas.campus.example", "campus.lms.example");
                    canvasURI = canvasURI.replace("/login/cas", "");

                    handleIntent.setData(Uri.parse(canvasURI));
                    activity.startActivity(handleIntent);
                } else {
                    Intent handleIntent = new Intent(Intent.ACTION_VIEW);
                    String canvasURI = "https://play.google.com/store/apps/details?id=com.instructure.candroid";

                    handleIntent.setData(Uri.parse(canvasURI));
                    activity.startActivity(handleIntent);
                }
                return true;
            }
        } else if (url.contains("app/apu/welcome/vCard")) {
            SharedPreferences prefs_login_status = activity.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE);
            boolean hasLoggedIn = prefs_login_status.getBoolean("loggedIn", false);
            if (hasLoggedIn) {
                Intent launchProfileIntent = new Intent(activity, UserProfile.class);
                activity.startActivity(launchProfileIntent);
                activity.shakeDetector.stop();
            } else {
                Toast.makeText(activity, "Sign In to View Your ID", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        if (url.contains(activity.siteUrl)) {
            activity.historyStep = 1;
            activity.customUrlLayout.setVisibility(View.GONE);
            activity.webView.setVisibility(View.VISIBLE);
            activity.webView.getSettings().setLoadsImagesAutomatically(true);
            activity.webView.getSettings().setBuiltInZoomControls(false);
            activity.webView.getSettings().setDisplayZoomControls(false);

            return false;
        } else {
            activity.historyStep++;
            activity.customUrlLayout.setVisibility(View.VISIBLE);
            activity.customUrlView.setText(url);

            activity.webView.getSettings().setLoadsImagesAutomatically(true);
            activity.webView.getSettings().setBuiltInZoomControls(true);
            activity.webView.getSettings().setDisplayZoomControls(true);

            return false;
        }
    }
}
