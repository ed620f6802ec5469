/*
 * Routes the home WebView's navigation. Pages on the app's own site load in place with zoom turned
 * off and the custom URL bar hidden. Other pages load in place with zoom turned on and their URL
 * shown in that bar. tel: and mailto: links, course links on the LMS host and the ID card link are
 * handed to other activities instead. The class shares state with APP_HomeWebView through its
 * fields: historyStep counts off-site steps and goes back to 1 whenever a site page is reached,
 * and the login branch writes the preferences that UserProfile reads.
 */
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
    final APP_HomeWebView webView;

    HomeWebViewClient(APP_HomeWebView webView) {
        this.webView = webView;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // Flushes cookies set during the page load to persistent storage, so they outlast the app
        // process.
        CookieSyncManager.getInstance().sync();
        // The progress bar is hidden after every page, but onPageStarted only shows it for
        // off-site pages, so site pages never show it.
        webView.progressBar.setVisibility(View.GONE);
        if (url.contains(webView.siteUrl)) {
            webView.customUrlLayout.setVisibility(View.GONE);
            webView.historyStep = 1;
        }
        super.onPageFinished(view, url);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Site pages load without the progress bar.
        if (!url.contains(webView.siteUrl)) {
            webView.progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onReceivedSslError(final WebView view, final SslErrorHandler handler, SslError error) {
        Toast.makeText(webView, "The site you are trying to visit is not properly secured.", Toast.LENGTH_LONG).show();
        // Cancelling makes the WebView abandon the load rather than continue past the certificate
        // error.
        handler.cancel();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true keeps the WebView from loading the link itself; the system chooses the
        // dialer or mail app for the intent.
        if (url.startsWith("tel:") || url.startsWith("mailto:")) {
            Intent handleIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            webView.startActivity(handleIntent);
            return true;
        } else if (url.contains("app/dashboard")) {
            // Reaching the dashboard path marks the user as logged in. The netid is taken from the
            // SignOnDefault cookie through getCookieValue and saved beside loggedIn in
            // "APUUserProfile", where UserProfile's onCreate reads it. Returning false still lets
            // the dashboard load in place.
            String netid = webView.getCookieValue(url, "SignOnDefault");
            webView.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).apply();
            webView.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).edit().putString("netid", netid).apply();
            return false;
        } else if (url.contains("canvas.campus.example")) {

            // Sign-in and single-sign-on URLs stay in the WebView so the login round trip can
            // complete; every other link on this host leaves the WebView.
            if (url.contains("https://canvas.campus.example/login/saml") || url.contains("https://sso.canvaslms.com/") || url.contains("https://canvas.campus.example/login?authentication_provider=saml")
                    || url.contains("idp.campus.example") || url.contains("https://canvas.campus.example/login/oauth2/")) {
                return false;
            } else {
                // A launch intent exists only when the package com.instructure.candroid is
                // installed.
                boolean isCanvasAppInstalled = webView.getPackageManager().getLaunchIntentForPackage("com.instructure.candroid") != null;

                if (isCanvasAppInstalled) {
                    Intent handleIntent = new Intent(Intent.ACTION_VIEW);
                    String canvasURI = url.replace("https://", "canvas-courses://");
                    canvasURI = canvasURI.replace("canvas.campus.example", "campus.lms.example");
                    canvasURI = canvasURI.replace("/login/cas", "");

                    handleIntent.setData(Uri.parse(canvasURI));
                    webView.startActivity(handleIntent);
                } else {
                    Intent handleIntent = new Intent(Intent.ACTION_VIEW);
                    // Without that package installed, the user is sent to its store listing
                    // instead.
                    String canvasURI = "https://play.google.com/store/apps/details?id=com.instructure.candroid";

                    handleIntent.setData(Uri.parse(canvasURI));
                    webView.startActivity(handleIntent);
                }
                return true;
            }
        } else if (url.contains("app/apu/welcome/vCard")) {
            SharedPreferences prefs_login_status = webView.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE);
            boolean hasLoggedIn = prefs_login_status.getBoolean("loggedIn", false);
            if (hasLoggedIn) {
                Intent launchProfileIntent = new Intent(webView, UserProfile.class);
                webView.startActivity(launchProfileIntent);
                webView.shakeDetector.stop();
            } else {
                Toast.makeText(webView, "Sign In to View Your ID", Toast.LENGTH_SHORT).show();
            }
            return true;
        }
        // Site pages reset historyStep to 1 and hide the URL bar, the same as onPageFinished does,
        // and have zoom controls turned off.
        if (url.contains(webView.siteUrl)) {
            webView.historyStep = 1;
            webView.customUrlLayout.setVisibility(View.GONE);
            webView.webView.setVisibility(View.VISIBLE);
            webView.webView.getSettings().setLoadsImagesAutomatically(true);
            webView.webView.getSettings().setBuiltInZoomControls(false);
            webView.webView.getSettings().setDisplayZoomControls(false);

            return false;
        } else {
            // Each off-site navigation adds one to historyStep and shows its URL in the custom
            // bar; zoom controls are turned on for these pages.
            webView.historyStep++;
            webView.customUrlLayout.setVisibility(View.VISIBLE);
            webView.customUrlView.setText(url);

            webView.webView.getSettings().setLoadsImagesAutomatically(true);
            webView.webView.getSettings().setBuiltInZoomControls(true);
            webView.webView.getSettings().setDisplayZoomControls(true);

            return false;
        }
    }
}
