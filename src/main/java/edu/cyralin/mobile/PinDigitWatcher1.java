/*
 * Moves focus to the next pin digit field as soon as a digit lands in the watched one, so four
 * single-digit fields fill in one pass; subclasses change only which field is next.
 */
package edu.cyralin.mobile;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

class PinDigitWatcher1 implements TextWatcher {
    final SplashSecurityCheck activity;

    PinDigitWatcher1(SplashSecurityCheck activity) {
        this.activity = activity;
    }

    EditText nextDigit() {
        return activity.pinDigit2;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        // An emptied field moves nothing, so clearing the fields after a check does not make focus
        // hop.
        if (s.length() > 0) {
            nextDigit().requestFocus();
        }
    }
}
