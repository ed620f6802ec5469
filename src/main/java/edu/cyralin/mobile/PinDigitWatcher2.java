/*
 * Watches the second digit with the same focus hop, passing focus on to the third field.
 */
package edu.cyralin.mobile;

import android.widget.EditText;

class PinDigitWatcher2 extends PinDigitWatcher1 {
    PinDigitWatcher2(SplashSecurityCheck activity) {
        super(activity);
    }

    @Override
    EditText nextDigit() {
        return activity.pinDigit3;
    }
}
