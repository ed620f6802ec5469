/*
 * Robolectric tests for the ID card activity, run against a local profile server that starts
 * before each test. They cover the signed-out close, fetching a token and a profile with photo,
 * barcode and QR code, and the error dialogs for an unknown user or a stopped server. They also
 * cover the barcode/QR switch, full brightness while shown, and the write-settings prompt. Loads
 * finish off the main thread, so waitFor polls while pumping the main looper.
 */
package edu.cyralin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.View;

import com.bumptech.glide.Glide;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import profile.ProfileServer;

@RunWith(RobolectricTestRunner.class)
public class UserProfileTest {
    final Context app = RuntimeEnvironment.getApplication();
    final SharedPreferences prefs = app.getSharedPreferences("APUUserProfile", Context.MODE_PRIVATE);
    final ContentResolver resolver = app.getContentResolver();
    HttpServer server;

    @Before
    public void startServer() throws Exception {
        // The server listens on the port taken from the site_url resource, so the app's own URL
        // reaches it unchanged.
        server = ProfileServer.start(Uri.parse(app.getString(R.string.site_url)).getPort());
    }

    @After
    public void stopServer() {
        // Glide is torn down so its loads and caches do not carry over into the next test; the
        // server then stops with no grace period.
        Glide.tearDown();
        server.stop(0);
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Polls for up to 10,000 ms. Each round idles the main looper so queued UI updates land,
        // then sleeps 10 ms so background loads can progress. The final assert fails the test on
        // timeout.
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    ActivityController<UserProfile> open(String netid) {
        // The netid must be stored before setup; the signed-out test shows the activity closing at
        // startup without one.
        prefs.edit().putString("netid", netid).apply();
        return Robolectric.buildActivity(UserProfile.class).setup();
    }

    UserProfile loaded() throws InterruptedException {
        UserProfile profile = open("jdoe").get();
        // The profile counts as ready only when both the photo and the QR code have been drawn.
        waitFor(() -> profile.photoView.getDrawable() != null && profile.qrcodeView.getDrawable() != null);
        return profile;
    }

    @Test
    public void withoutSignInTheIdCloses() {
        UserProfile profile = Robolectric.buildActivity(UserProfile.class).setup().get();
        // With no netid stored, the activity shows a toast and finishes at once.
        assertEquals("Sign In to View Your ID", ShadowToast.getTextOfLatestToast());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void signedInUserGetsTokenProfileAndCodes() throws Exception {
        UserProfile profile = loaded();
        // A successful load leaves both the token and its flag in preferences.
        assertTrue(prefs.getBoolean("hasProdToken", false));
        assertFalse(prefs.getString("token", "").isEmpty());
        assertEquals("Jordan Doe", profile.nameView.getText().toString());
        assertEquals("100234567", profile.emplidView.getText().toString());
        // The career text is shown in parentheses with a leading space.
        assertEquals(" (UGRD)", profile.careerView.getText().toString());
        assertTrue(profile.programsView.getText().toString().startsWith("BS Computer Science\nMinor Mathematics"));
        assertEquals("Student", profile.personasView.getText().toString());
        assertNotNull(profile.barcodeView.getDrawable());
    }

    @Test
    public void profileWithoutPersonasStillShowsCodes() throws Exception {
        UserProfile profile = open("guest").get();
        // A profile with no personas leaves the personas text empty but still renders the QR code.
        waitFor(() -> profile.qrcodeView.getDrawable() != null);
        assertEquals("Casey Guest", profile.nameView.getText().toString());
        assertEquals("", profile.personasView.getText().toString());
    }

    @Test
    public void unknownUserOrUnreachableServerIsReported() throws Exception {
        // An unknown account gets the not-found message and no token flag. After the neutral
        // button closes that dialog, stopping the server turns the next open into the load-failure
        // message.
        open("nobody");
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("No ID card was found for this account.", shadowOf(alert).getMessage().toString());
        assertFalse(prefs.getBoolean("hasProdToken", false));
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(alert.isShowing());

        server.stop(0);
        open("jdoe");
        // Waits for a different dialog, because the latest one is still the earlier, non-null
        // not-found dialog.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != alert);
        assertEquals("Your ID could not be loaded. Please try again later.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void switchTogglesBarcodeAndQrCode() throws Exception {
        UserProfile profile = loaded();
        // Switching to the QR code hides the barcode. Once the looper runs the queued scroll, the
        // view is scrolled down. Switching back shows the barcode again.
        profile.codeSwitch.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, profile.qrcodeView.getVisibility());
        assertEquals(View.GONE, profile.barcodeView.getVisibility());
        assertTrue(profile.profileScrollView.getScrollY() > 0);
        profile.codeSwitch.performClick();
        assertEquals(View.VISIBLE, profile.barcodeView.getVisibility());
        assertEquals(View.GONE, profile.qrcodeView.getVisibility());
    }

    @Test
    public void brightnessIsFullWhileShownAndShakeClosesId() throws Exception {
        // A brightness of 100 is raised to the maximum 255 while the card is shown and restored to
        // 100 on pause.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        ActivityController<UserProfile> shown = open("jdoe");
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        shown.pause();
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));

        // The accelerometer is added before the second open so that activity's shake detector has
        // a sensor; the shake then finishes it and restores 100.
        APP_HomeWebViewTest.addAccelerometer(app);
        UserProfile profile = open("jdoe").get();
        assertEquals(255, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        APP_HomeWebViewTest.shake(profile.shakeDetector);
        assertTrue(profile.isFinishing());
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }

    @Test
    public void withoutWriteSettingsTheUserIsAskedForIt() throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 100);
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        UserProfile profile = open("jdoe").get();
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Increase Brightness", shadowOf(ask).getTitle().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(profile).getNextStartedActivityForResult();
        assertEquals(1234, started.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, started.intent.getAction());
        assertEquals("package:" + app.getPackageName(), started.intent.getDataString());

        APP_HomeWebViewTest.shake(profile.shakeDetector);
        assertTrue(profile.isFinishing());
        assertEquals(100, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
    }
}
