/*
 * Watches the third digit with the same focus hop, passing focus on to the fourth and last field.
 */
package edu.cyralin.mobile;

import android.widget.EditText;

class PinDigitWatcher3 extends PinDigitWatcher1 {
    PinDigitWatcher3(SplashSecurityCheck activity) {
        super(activity);
    }

    @Override
    EditText nextDigit() {
        return activity.pinDigit4;
    }
}
