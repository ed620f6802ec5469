/*
 * Robolectric tests for the splash activity's pin lock. They cover going straight to the dashboard
 * when the device lock screen is secure, the first-run offer to set a pin, and saving or changing
 * pins through the new-pin dialog. They also cover unlocking or refusing at the four digit fields.
 * Pins live in the activity's private preferences, which last between launches within a test, so a
 * second launch sees what the first saved.
 */
package edu.cyralin.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashSecurityCheckTest {
    final Context app = RuntimeEnvironment.getApplication();
    final String dashboardUrl = app.getString(R.string.site_url) + "/app/dashboard";

    SplashSecurityCheck launch() {
        return Robolectric.buildActivity(SplashSecurityCheck.class).setup().get();
    }

    /**
     * The same preferences file that the pin listeners read and write.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences("ssc", Context.MODE_PRIVATE);
    }

    /** Fills the New Pin Code dialog (old pin first when one is set) and presses SAVE. */
    void savePin(SplashSecurityCheck activity, String... pins) {
        activity.showNewPinDialog();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Pin Code", shadowOf(dialog).getTitle().toString());
        // The dialog content is one layout, and its EditText children are filled in order while
        // other views are skipped. Two values fit when no pin is stored, and three when an old-pin
        // field is present.
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        int field = 0;
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof EditText) {
                ((EditText) layout.getChildAt(i)).setText(pins[field++]);
            }
        }
        // Fails when the dialog showed a different number of fields than values were given.
        assertEquals(pins.length, field);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs whatever the click queued on the main looper before the caller checks the toast and
        // preferences.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Each setText fires that field's watcher, so the fourth one triggers the pin check; the pin
     * must be at least four characters or substring throws.
     */
    void typePin(SplashSecurityCheck activity, String pin) {
        activity.pinDigit1.setText(pin.substring(0, 1));
        activity.pinDigit2.setText(pin.substring(1, 2));
        activity.pinDigit3.setText(pin.substring(2, 3));
        activity.pinDigit4.setText(pin.substring(3, 4));
    }

    @Test
    public void secureLockScreenGoesStraightToDashboard() {
        // A secure device lock skips the pin entirely: the dashboard opens, the splash finishes
        // and no dialog is shown.
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setIsKeyguardSecure(true);
        SplashSecurityCheck activity = launch();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(APP_HomeWebView.class.getName(), started.getComponent().getClassName());
        assertEquals(dashboardUrl, started.getStringExtra("urlToLoad"));
        assertTrue(activity.isFinishing());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void firstRunAsksForPinAndNotNowLeavesSplash() {
        SplashSecurityCheck activity = launch();
        AlertDialog check = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Security Check", shadowOf(check).getTitle().toString());
        check.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(check.isShowing());
        // Declining leaves the edit-pin button as the way to set a pin later, with the pin entry
        // area kept hidden.
        assertEquals(View.VISIBLE, activity.editPinButton.getVisibility());
        assertEquals(View.GONE, activity.pincodeLayout.getVisibility());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void sureOpensNewPinDialogAndSavingStoresEncryptedPin() {
        SplashSecurityCheck activity = launch();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog newPin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New Pin Code", shadowOf(newPin).getTitle().toString());
        newPin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(newPin.isShowing());

        savePin(activity, "1234", "1234");
        String stored = prefs().getString("esk", "none");
        // The stored value must exist and must not contain the typed digits, so the pin is not
        // saved as plain text.
        assertFalse(stored.equals("none") || stored.contains("1234"));
        assertEquals("pincode", prefs().getString("defaultAuth", ""));
        assertEquals(View.VISIBLE, activity.pincodeLayout.getVisibility());
    }

    @Test
    public void changedPinUnlocksToDashboard() {
        SplashSecurityCheck activity = launch();
        savePin(activity, "1234", "1234");
        activity.editPinButton.performClick();
        // A pin now exists, so the dialog adds the old-pin field and three values are given: old,
        // new and repeat.
        savePin(activity, "1234", "5678", "5678");

        // A fresh launch reads the saved pin and shows the entry area at once, and one typed digit
        // moves focus to the next field.
        activity = launch();
        assertEquals(View.VISIBLE, activity.pincodeLayout.getVisibility());
        activity.pinDigit1.setText("5");
        assertTrue(activity.pinDigit2.isFocused());
        typePin(activity, "5678");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(APP_HomeWebView.class.getName(), started.getComponent().getClassName());
        assertEquals(dashboardUrl, started.getStringExtra("urlToLoad"));
    }

    @Test
    public void pinMistakesStoreNothing() {
        SplashSecurityCheck activity = launch();
        savePin(activity, "1234", "4321");
        assertEquals("Your pins do not match", ShadowToast.getTextOfLatestToast());
        // Two digits fail the format check even though both entries agree, and neither failed save
        // leaves any key behind.
        savePin(activity, "12", "12");
        assertEquals("Your pin must have 4 digits", ShadowToast.getTextOfLatestToast());
        assertFalse(prefs().contains("esk"));

        savePin(activity, "1234", "1234");
        String stored = prefs().getString("esk", "none");
        // A wrong old pin is refused and leaves the earlier ciphertext exactly as it was.
        savePin(activity, "9999", "5678", "5678");
        assertEquals("Your old pin is incorrect", ShadowToast.getTextOfLatestToast());
        assertEquals(stored, prefs().getString("esk", "none"));
    }

    @Test
    public void wrongPinIsRefusedAndCleared() {
        SplashSecurityCheck activity = launch();
        savePin(activity, "1234", "1234");
        // The logo click reveals the digit fields. A wrong pin then starts nothing, shows the
        // retry text, clears the fields and focuses the first one.
        activity.logoView.performClick();
        typePin(activity, "4321");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Incorrect pin, try again", activity.pincodeStatusView.getText().toString());
        assertEquals("", activity.pinDigit1.getText().toString() + activity.pinDigit4.getText());
        assertTrue(activity.pinDigit1.isFocused());
    }
}
