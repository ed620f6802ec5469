/*
 * Hosts the app's web content in one WebView. onCreate wires the URL bar buttons and cookies, then
 * loads the launch intent's "urlToLoad" extra or, without one, the site URL from resources.
 * loadPage decides per URL whether the custom URL bar is shown. Only when a network is connected
 * does it apply the WebView settings, attach the download, page and chrome clients, and start the
 * load. historyStep, shared by loadPage and onBackPressed, sets how far Back jumps. A shake
 * detector runs while the activity is in the foreground and opens the user profile for signed-in
 * users.
 */
package edu.cyralin.mobile;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import com.squareup.seismic.ShakeDetector;

/**
 * ShakeDetector calls hearShake on this activity once the detector has been started with the
 * sensor manager.
 */
public class APP_HomeWebView extends Activity implements ShakeDetector.Listener{
    WebView webView;
    ProgressBar progressBar;
    LinearLayout customUrlLayout;
    TextView customUrlView;
    ImageButton backButton, forwardButton, closeButton;
    /**
     * How many history entries onBackPressed steps back at once. loadPage resets it to 1 for a
     * site page and adds 1 for each outside page. So site page, outside page, outside page leaves
     * it at 3.
     */
    int historyStep = 1;
    CookieManager cookieManager;
    /**
     * Filled from string resources in onCreate. siteUrl is the substring loadPage looks for to
     * tell site pages from outside ones.
     */
    String appName, siteUrl, mediaProvider;
    SensorManager sensorManager;
    ShakeDetector shakeDetector;

    Intent launchIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_app_home_web_view);

        // requestCode is a field declared further down. It already holds 1899 here because field
        // initializers run when the activity is constructed, before onCreate. The reply comes back
        // in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(APP_HomeWebView.this,
                new String[]{
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                }, requestCode
        );

        webView = findViewById(R.id.consoleBrowser);
        customUrlLayout = findViewById(R.id.customUrlLL);
        customUrlView = findViewById(R.id.customUrlTV);
        // Each listener gets the activity so it can reach the WebView and the fields here.
        customUrlView.setOnLongClickListener(new CopyUrlListener(APP_HomeWebView.this));
        backButton = findViewById(R.id.customUrlBackBtn);
        backButton.setOnClickListener(new BackClickListener(APP_HomeWebView.this));
        forwardButton = findViewById(R.id.customUrlForwardBtn);
        forwardButton.setOnClickListener(new ForwardClickListener(APP_HomeWebView.this));
        closeButton = findViewById(R.id.customUrlCloseBtn);
        closeButton.setOnClickListener(new HomeRestoreClickListener(APP_HomeWebView.this));
        CookieSyncManager.createInstance(APP_HomeWebView.this);
        cookieManager = CookieManager.getInstance();
        // Third-party cookies can only be allowed per WebView from Lollipop on. Older versions get
        // only the global accept flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.setAcceptCookie(true);
            cookieManager.setAcceptThirdPartyCookies(webView, true);
        } else {
            cookieManager.setAcceptCookie(true);
        }
        progressBar = findViewById(R.id.urlPB);
        appName = getResources().getString(R.string.app_name);
        siteUrl = getResources().getString(R.string.site_url);
        mediaProvider = getResources().getString(R.string.media_provider);

        // SplashSecurityCheck passes its dashboard URL in "urlToLoad". A launch without the extra
        // falls back to siteUrl.
        launchIntent = getIntent();
        String intentUrl = launchIntent.getStringExtra("urlToLoad");
        if (intentUrl == null) {
            loadPage(siteUrl);
        } else {
            loadPage(intentUrl);
        }
        // onPause and onDestroy stop this detector, and onResume starts it again. Shakes are
        // therefore only heard while the activity is in the foreground.
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(this);
        shakeDetector.start(sensorManager);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        // Only this activity's own request is checked. The toast appears only when grantResults is
        // empty; single denied permissions are not inspected.
        if (requestCode == this.requestCode){
            if (grantResults.length <= 0){
                Toast.makeText(APP_HomeWebView.this, "Permissions were not enabled", Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * State for the file-chooser flow. onActivityResult reads lastMediaPath when the result has no
     * data URI, answers through filePathCallback, and then clears it.
     */
    String lastMediaPath;
    ValueCallback<Uri[]> filePathCallback;
    final int requestCode = 1899;

    /**
     * Names the file "img_" plus a yyyyMMdd_HHmmss timestamp. createTempFile adds its own random
     * part, so two calls in the same second still get distinct PNG files in the app's external
     * Pictures directory. A media-scan broadcast is sent for the new, still empty file before it
     * is returned.
     */
    File createImageFile() throws IOException{
        String imageFileName = "img_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File storageDir = APP_HomeWebView.this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File imageFile = File.createTempFile(imageFileName, ".png", storageDir);
        Intent mediaScan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        mediaScan.setData(Uri.fromFile(imageFile.getAbsoluteFile()));
        APP_HomeWebView.this.sendBroadcast(mediaScan);
        return imageFile;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == 5050){
            Uri[] uris;
            String dataString = data == null ? null : data.getDataString();
            if (dataString != null) {
                uris = new Uri[]{Uri.parse(dataString)};
            } else{
                uris = new Uri[]{Uri.parse("content://" + mediaProvider + "/" + lastMediaPath.substring(1))};
            }
            filePathCallback.onReceiveValue(uris);
            filePathCallback = null;
        } else if (requestCode == 5050){
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
        }
    }

    /**
     * Returns an empty string when the site has no cookies or none match. The cookie header is
     * split on ';' and each entry is trimmed for the name test. For "a=1; token=xyz" with
     * cookieName "token", the result is "xyz".
     */
    public String getCookieValue(String siteName, String cookieName){
        String cookieVal = "";
        CookieManager cookieManager = CookieManager.getInstance();
        String cookies = cookieManager.getCookie(siteName);
        if (cookies == null) {
            return cookieVal;
        }
        String[] cookiesArr = cookies.split(";");

        for(String cookie : cookiesArr){
            // Appending '=' keeps "token" from matching a cookie named "tokenX". split with limit
            // 2 keeps any later '=' inside the value.
            if(cookie.trim().startsWith(cookieName + "=")){
                cookieVal = cookie.split("=", 2)[1];
                break;
            }
        }
        return cookieVal;
    }

    @Override
    public void hearShake() {
        // Sign-in state comes from the "APUUserProfile" preferences and counts as signed out when
        // the key is absent.
        SharedPreferences prefs = getSharedPreferences("APUUserProfile", MODE_PRIVATE);
        boolean loggedIn = prefs.getBoolean("loggedIn", false);
        if (loggedIn) {
            Intent viewProfile = new Intent(APP_HomeWebView.this, UserProfile.class);
            startActivity(viewProfile);
            shakeDetector.stop();  // Suspends the sensor listening when viewing the profile
        } else{
            Toast.makeText(APP_HomeWebView.this,"Sign In to View Your ID",
                    Toast.LENGTH_SHORT).show();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    protected void loadPage(String url){
        if(url.contains(siteUrl)){  // runs through if page is contained in endpoint
            // contains matches siteUrl anywhere in the URL, so siteUrl + "/app/dashboard" counts
            // as a site page. It resets Back to a single step and hides the URL bar.
            historyStep = 1;
            customUrlLayout.setVisibility(View.GONE);
            webView.setVisibility(View.VISIBLE);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);
        } else{ // page outside the site: shows the custom url bar
            // Every outside page loaded through here adds one more step for Back.
            historyStep++;
            customUrlLayout.setVisibility(View.VISIBLE);
            customUrlView.setText(url);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(true);
        }

        // Proceed if internet connection is available
        if(isNetworkAvailable()) {
            // Restores the web view to make sure it's displaying and assigns necessary settings
            webView.setVisibility(View.VISIBLE);

            //Enable Javascript
            webView.getSettings().setJavaScriptEnabled(true);

            // Lets page scripts open windows without a user gesture.
            webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
            webView.getSettings().setSaveFormData(true);
            webView.getSettings().setDatabaseEnabled(true);

            webView.getSettings().setDomStorageEnabled(true);
            // Pairs with the location permissions requested in onCreate.
            webView.getSettings().setGeolocationEnabled(true);
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBuiltInZoomControls(false);
            webView.getSettings().setDisplayZoomControls(false);

            // The download, page and chrome handlers are attached again on every load, each
            // holding this activity.
            webView.setDownloadListener(new DownloadHandler(APP_HomeWebView.this));
            webView.setWebViewClient(new HomeWebViewClient(APP_HomeWebView.this));
            webView.setWebChromeClient(new ChromeClient(APP_HomeWebView.this));

            // Nothing is loaded offline; the toast below is shown and whatever page was already
            // displayed stays.
            webView.loadUrl(url);

        } else{ // Alerts "Internet Unavailable" if there is no connection
            Toast.makeText(APP_HomeWebView.this, "Internet Unavailable", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns false when the connectivity service is unavailable, there is no active network, or
     * that network is not connected.
     */
    public boolean isNetworkAvailable(){
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if(connectivityManager == null){
            return false;
        }
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();
    }

    @Override
    public void onBackPressed(){
        if (webView.canGoBack()){
            // Moves back historyStep entries, so with historyStep 3 one press skips two outside
            // pages and lands on the site page before them.
            webView.goBackOrForward(-historyStep);
        } else {
            // With no WebView history the default Back handling runs, and finish ends the
            // activity.
            super.onBackPressed();
            finish();
        }
    }

    @Override
    public void onDestroy(){
        // hearShake also stops the detector while the profile is open; onResume restarts it when
        // the user returns.
        shakeDetector.stop();
        super.onDestroy();
    }

    @Override
    public void onResume(){
        shakeDetector.start(sensorManager);
        super.onResume();
    }

    @Override
    public void onPause(){
        shakeDetector.stop();
        super.onPause();
    }

}
