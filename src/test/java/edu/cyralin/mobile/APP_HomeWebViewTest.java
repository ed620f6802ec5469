/*
 * Robolectric tests for the web home activity. They drive its browser client, chrome client,
 * download listener and shake detector directly through shadows. They then check the loaded URLs,
 * started activities, toasts, preferences and clipboard that result. Each test starts a fresh
 * activity with launch(), which also drains the intent the activity starts on creation. Later
 * getNextStartedActivity calls therefore see only what the test caused. Static helpers add an
 * accelerometer and simulate a shake so the profile tests can reuse them.
 */
package edu.cyralin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebViewClient;

import com.squareup.seismic.ShakeDetector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class APP_HomeWebViewTest {
    final Context app = RuntimeEnvironment.getApplication();
    final String siteUrl = app.getString(R.string.site_url);
    /**
     * A host outside the site, used for the off-site address bar and history tests.
     */
    final String offSite = "https://news.example/story";

    APP_HomeWebView launch() {
        APP_HomeWebView activity = Robolectric.buildActivity(APP_HomeWebView.class).setup().get();
        shadowOf(activity).getNextStartedActivity();  // the permission request
        return activity;
    }

    /**
     * Called before the activity is built in the tests that shake, so the activity finds an
     * accelerometer when it starts.
     */
    static void addAccelerometer(Context context) {
        SensorManager sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** One shake as the accelerometer reports it: six strong readings 50 ms apart. */
    static void shake(ShakeDetector detector) {
        // Each reading has magnitude √(3 × 20²) ≈ 34.6 m/s², far above resting gravity of about
        // 9.8. The timestamps i × 50,000,000 ns run from 0 to 250 ms.
        for (int i = 0; i < 6; i++) {
            detector.onSensorChanged(SensorEventBuilder.newBuilder()
                    .setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                    .setValues(new float[]{20f, 20f, 20f}).setTimestamp(i * 50_000_000L).build());
        }
    }

    /**
     * Asserts that the client took over the URL by returning true, then gives the next started
     * intent. That is null when the client handled the URL without starting anything, as for the
     * signed-out ID link.
     */
    Intent openedUrl(APP_HomeWebView activity, String url) {
        assertTrue(shadowOf(activity.webView).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url));
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void loadsSiteWithItsSettingsOrSaysOffline() {
        APP_HomeWebView activity = launch();
        assertEquals(siteUrl, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.webView.getSettings().getDomStorageEnabled());
        assertTrue(shadowOf(activity.webView).getWebChromeClient() instanceof ChromeClient);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertTrue(List.of(asked.requestedPermissions).contains(Manifest.permission.CAMERA));
        // An empty grant array, as for a cancelled request, must still produce the warning toast.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[0]);
        assertEquals("Permissions were not enabled", ShadowToast.getTextOfLatestToast());

        // With no active network the activity loads nothing and shows a toast instead; the second
        // launch sees this shadow setting.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        activity = launch();
        assertNull(shadowOf(activity.webView).getLastLoadedUrl());
        assertEquals("Internet Unavailable", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void offSiteBarStepsClosesAndCopies() {
        APP_HomeWebView activity = launch();
        ShadowWebView webView = shadowOf(activity.webView);
        WebViewClient client = webView.getWebViewClient();
        // History entries are pushed by hand because the shadow web view does not navigate by
        // itself; every URL step below is simulated this way.
        webView.pushEntryToHistory(siteUrl);
        // Off-site https links are not taken over, so the web view keeps loading them itself.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, offSite));
        webView.pushEntryToHistory(offSite);
        // Starting an off-site page shows the progress bar and the bar holding that page's
        // address.
        client.onPageStarted(activity.webView, offSite, null);
        assertEquals(View.VISIBLE, activity.progressBar.getVisibility());
        assertEquals(View.VISIBLE, activity.customUrlLayout.getVisibility());
        assertEquals(offSite, activity.customUrlView.getText().toString());
        client.shouldOverrideUrlLoading(activity.webView, offSite + "/2");
        webView.pushEntryToHistory(offSite + "/2");

        // The back and forward buttons each move the web view one history entry.
        activity.backButton.performClick();
        assertEquals(offSite, activity.webView.getUrl());
        activity.forwardButton.performClick();
        assertEquals(offSite + "/2", activity.webView.getUrl());
        // A long press on the address copies the current URL, here the newest entry, to the
        // clipboard.
        activity.customUrlView.performLongClick();
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(offSite + "/2", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Close jumps back through history to the site page, here the first entry.
        activity.closeButton.performClick();
        assertEquals(siteUrl, activity.webView.getUrl());

        activity.webView.goForward();
        activity.webView.goForward();
        // From the newest entry at index 2, one back press lands on the site page at index 0
        // rather than on the off-site page at index 1.
        activity.onBackPressed();
        assertEquals(siteUrl, activity.webView.getUrl());
        // Finishing a site page hides both the address bar and the progress bar.
        client.onPageFinished(activity.webView, siteUrl);
        assertEquals(View.GONE, activity.customUrlLayout.getVisibility());
        assertEquals(View.GONE, activity.progressBar.getVisibility());
    }

    @Test
    public void closeWithNoSitePageInHistoryStaysPut() {
        APP_HomeWebView activity = launch();
        shadowOf(activity.webView).pushEntryToHistory(offSite);
        // With no site page in history, close leaves the current off-site page loaded.
        activity.closeButton.performClick();
        assertEquals(offSite, activity.webView.getUrl());
    }

    @Test
    public void linksOpenOutsideOrRecordSignIn() {
        APP_HomeWebView activity = launch();
        // tel: and mailto: links are handed to another app with the URL unchanged as intent data.
        assertEquals("tel:5550142", openedUrl(activity, "tel:5550142").getDataString());
        assertEquals("mailto:help@campus.example", openedUrl(activity, "mailto:help@campus.example").getDataString());

        // With a sign-on cookie present, a site link records the signed-in flag and takes the
        // cookie's value as the netid, while the page still loads in the web view.
        CookieManager.getInstance().setCookie(siteUrl, "SignOnDefault=jdoe");
        assertFalse(activity.webView.getWebViewClient().shouldOverrideUrlLoading(activity.webView, siteUrl + "/app/dashboard"));
        assertTrue(activity.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).getBoolean("loggedIn", false));
        assertEquals("jdoe", activity.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).getString("netid", ""));
        // The ID card path opens the profile activity instead of loading in the web view.
        assertEquals(UserProfile.class.getName(),
                openedUrl(activity, siteUrl + "/app/apu/welcome/vCard").getComponent().getClassName());

        // While the matching course app is not installed, a course link goes to the app's store
        // details page. Once a launcher activity for that package exists, the same link is
        // rewritten to the app's own scheme, keeping the /courses/7 path.
        String course = "https://canvas.campus.example/courses/7";
        assertTrue(openedUrl(activity, course).getDataString().contains("details?id=com.instructure.candroid"));
        ComponentName canvas = new ComponentName("com.instructure.candroid", "com.instructure.candroid.Launcher");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(canvas);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(canvas, launcher);
        assertEquals("canvas-courses://campus.lms.example/courses/7", openedUrl(activity, course).getDataString());
    }

    @Test
    public void signedOutVCardAndBadCertificatesAreRefused() {
        APP_HomeWebView activity = launch();
        // Signed out, the ID link is still taken over, but it starts nothing and shows a toast
        // instead.
        assertNull(openedUrl(activity, siteUrl + "/app/apu/welcome/vCard"));
        assertEquals("Sign In to View Your ID", ShadowToast.getTextOfLatestToast());

        boolean[] cancelled = {false};
        // Only cancel is overridden, to see whether the client refused the certificate; the error
        // is passed as null, so the refusal cannot depend on its details.
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        };
        activity.webView.getWebViewClient().onReceivedSslError(activity.webView, handler, null);
        assertTrue(cancelled[0]);
    }

    @Test
    public void downloadIsEnqueuedWithCookies() {
        APP_HomeWebView activity = launch();
        CookieManager.getInstance().setCookie(siteUrl, "SignOnDefault=jdoe");
        // The queued download request must carry the site cookie, and the toast uses the file name
        // from the content-disposition header.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(siteUrl + "/files/report.pdf", "agent",
                "attachment; filename=report.pdf", "application/pdf", 100);
        DownloadManager downloads = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertTrue(shadowOf(shadowOf(downloads).getRequest(0)).getRequestHeaders().toString().contains("SignOnDefault=jdoe"));
        assertEquals("Downloading report.pdf", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void locationPromptAnswersAllowOrDeny() {
        WebChromeClient chrome = shadowOf(launch().webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        // Each round shows a fresh dialog and presses one button, then idles the main looper so
        // any queued work runs. Allow and then deny must report the origin with true and then
        // false.
        for (int button : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            chrome.onGeolocationPermissionsShowPrompt(siteUrl, (origin, allow, retain) -> answers.add(origin + " " + allow));
            ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(List.of(siteUrl + " true", siteUrl + " false"), answers);
    }

    @Test
    public void fileChooserReturnsPickedFilePhotoOrNothing() {
        APP_HomeWebView activity = launch();
        WebChromeClient chrome = shadowOf(activity.webView).getWebChromeClient();
        List<Uri> chosen = new ArrayList<>();
        assertTrue(chrome.onShowFileChooser(activity.webView, uris -> chosen.add(uris[0]), null));
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(5050, chooser.requestCode);
        Uri picked = Uri.parse("content://documents/doc.pdf");
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(picked));

        chrome.onShowFileChooser(activity.webView, uris -> chosen.add(uris[0]), null);
        chooser = shadowOf(activity).getNextStartedActivityForResult();
        Intent camera = (Intent) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(app.getString(R.string.media_provider), photo.getAuthority());
        shadowOf(activity).receiveResult(chooser.intent, Activity.RESULT_OK, null);

        // This callback accepts a null array, because the cancelled round passes null instead of
        // an array.
        chrome.onShowFileChooser(activity.webView, uris -> chosen.add(uris == null ? null : uris[0]), null);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(picked, photo, null), chosen);
    }

    @Test
    public void shakeOpensIdOnlyWhenSignedIn() {
        addAccelerometer(app);
        APP_HomeWebView activity = launch();
        shake(activity.shakeDetector);
        assertEquals("Sign In to View Your ID", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE).edit().putBoolean("loggedIn", true).apply();
        shake(activity.shakeDetector);
        assertEquals(UserProfile.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
