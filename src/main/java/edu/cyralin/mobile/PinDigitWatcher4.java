/*
 * Checks the whole pin when the fourth digit arrives instead of moving focus. It joins the four
 * fields, decrypts the stored pin with the activity's key and compares the two. A match opens the
 * web home screen on the dashboard URL. A mismatch, a missing pin or a cipher failure shows the
 * retry text. In every case all four fields are cleared and focus returns to the first.
 */
package edu.cyralin.mobile;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;

import java.security.GeneralSecurityException;

class PinDigitWatcher4 extends PinDigitWatcher1 {
    PinDigitWatcher4(SplashSecurityCheck activity) {
        super(activity);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Clearing the fourth field below fires this watcher again with empty text; returning here
        // stops a second check.
        if (s.length() == 0) {
            return;
        }
        String pin = activity.pinDigit1.getText().toString() + activity.pinDigit2.getText()
                + activity.pinDigit3.getText() + s;
        String storedPin = activity.getSharedPreferences("ssc", Context.MODE_PRIVATE).getString("esk", "none");
        boolean pinMatches;
        try {
            pinMatches = !storedPin.equals("none")
                    && activity.new AesCipher(activity.aesKey).decrypt(storedPin).equals(pin);
        } catch (GeneralSecurityException e) {
            pinMatches = false;
        }
        if (pinMatches) {
            activity.pincodeStatusView.setText("");
            Intent openDashboard = new Intent(activity, APP_HomeWebView.class);
            openDashboard.putExtra("urlToLoad", activity.dashboardUrl);
            activity.startActivity(openDashboard);
        } else {
            activity.pincodeStatusView.setText("Incorrect pin, try again");
        }
        activity.pinDigit1.setText("");
        activity.pinDigit2.setText("");
        activity.pinDigit3.setText("");
        activity.pinDigit4.setText("");
        activity.pinDigit1.requestFocus();
    }
}
