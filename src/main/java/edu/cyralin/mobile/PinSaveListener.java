/*
 * Saves or changes the four-digit pin from the new-pin dialog. The checks run in order: the old
 * pin must match the decrypted stored one when a pin exists, the new pin must be exactly four
 * digits, and both new entries must agree. The first failure decides the message, and nothing is
 * written. On success the encrypted pin and the pincode default are stored and the pin entry area
 * is shown. Every outcome, a cipher error included, ends in a toast and the dialog closing.
 */
package edu.cyralin.mobile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.GeneralSecurityException;

class PinSaveListener implements DialogInterface.OnClickListener {
    final SplashSecurityCheck activity;
    final LinearLayout editPinLayout;
    final EditText oldPinET, firstPinET, lastPinET;
    final AlertDialog pinDialog;

    PinSaveListener(SplashSecurityCheck activity, LinearLayout editPinLayout, EditText oldPinET,
                    EditText firstPinET, EditText lastPinET, AlertDialog pinDialog) {
        this.activity = activity;
        this.editPinLayout = editPinLayout;
        this.oldPinET = oldPinET;
        this.firstPinET = firstPinET;
        this.lastPinET = lastPinET;
        this.pinDialog = pinDialog;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences sharedPreferences = activity.getSharedPreferences("ssc", Context.MODE_PRIVATE);
        // "none" means no pin was ever saved, and then the old-pin field is not checked at all, so
        // a first save needs only the two new entries.
        String storedPin = sharedPreferences.getString("esk", "none");
        String newPin = firstPinET.getText().toString();
        String result;
        try {
            SplashSecurityCheck.AesCipher aesCipher = activity.new AesCipher(activity.aesKey);
            if (!storedPin.equals("none") && !aesCipher.decrypt(storedPin).equals(oldPinET.getText().toString())) {
                result = "Your old pin is incorrect";
            } else if (!newPin.matches("[0-9]{4}")) {
                result = "Your pin must have 4 digits";
            } else if (!newPin.equals(lastPinET.getText().toString())) {
                result = "Your pins do not match";
            } else {
                // The new ciphertext replaces the old one in a single edit, so an earlier pin
                // stops unlocking as soon as this applies.
                sharedPreferences.edit()
                        .putString("esk", aesCipher.encrypt(newPin))
                        .putString("defaultAuth", "pincode")
                        .apply();
                activity.pincodeLayout.setVisibility(View.VISIBLE);
                result = "Your pin has been saved";
            }
        } catch (GeneralSecurityException e) {
            result = "Your pin could not be saved";
        }
        Toast.makeText(activity, result, Toast.LENGTH_LONG).show();
        pinDialog.dismiss();
    }
}
