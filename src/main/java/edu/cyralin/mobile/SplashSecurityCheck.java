/*
 * Gate shown at launch. If the device already has a secure lock screen, it forwards straight to
 * APP_HomeWebView with the dashboard URL and finishes. Otherwise it sets up a four-box PIN entry
 * with a watcher per digit box and checks the "ssc" preferences. With no "esk" entry it asks
 * through a non-cancelable dialog whether to set up a PIN; with one it shows the PIN layout for
 * the default "pincode" method. showNewPinDialog builds the change-PIN form in code and hands its
 * fields to PinSaveListener. AesCipher converts strings to and from Base64 ciphertext.
 */
package edu.cyralin.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Acts as its own click listener for the PIN button, its image and the edit button; onClick tells
 * them apart by view id.
 */
public class SplashSecurityCheck extends Activity implements View.OnClickListener {
    int authState;
    String dashboardUrl;
    /**
     * enteredPin and confirmedPin start empty in onCreate. aesKey holds the SECRET_AES_KEY string
     * resource, read before the keyguard check.
     */
    String enteredPin, confirmedPin, aesKey;

    ImageView logoView, pincodeImageView;
    TextView pincodeStatusView;
    Button editPinButton;
    EditText pinDigit1, pinDigit2, pinDigit3, pinDigit4;
    LinearLayout pincodeLayout, pincodeButtonLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_security_check);

        // The result contains site_url, so APP_HomeWebView.loadPage treats it as a site page and
        // hides its URL bar.
        dashboardUrl = getResources().getString(R.string.site_url) + "/app/dashboard";

        // Initializes the AES key
        aesKey = getResources().getString(R.string.SECRET_AES_KEY);

        // A secure lock screen (PIN, pattern or password) replaces the app PIN. finish drops this
        // screen from the back stack, and return skips all view setup below, so none of those
        // fields are initialised on this path.
        if (hasSecureKeyguard()){
            Intent openDashboard = new Intent(SplashSecurityCheck.this, APP_HomeWebView.class);
            openDashboard.putExtra("urlToLoad", dashboardUrl);
            startActivity(openDashboard);
            finish();
            return;
        }

        authState = 0;
        logoView = findViewById(R.id.securityLogo);
        logoView.setOnClickListener(new ImageClickListener(SplashSecurityCheck.this));

        pincodeLayout = findViewById(R.id.pincodeLayout);
        pincodeButtonLayout = findViewById(R.id.pincodeBtnLayout);
        pincodeButtonLayout.setOnClickListener(SplashSecurityCheck.this);  // Express Pin Code Button
        pincodeImageView = findViewById(R.id.pincodeIV);        // Express Pin Code Button
        pincodeImageView.setOnClickListener(SplashSecurityCheck.this);  // Express Pin Code Button

        enteredPin = ""; confirmedPin = "";
        pincodeStatusView = findViewById(R.id.pincodeStatusTV);
        editPinButton = findViewById(R.id.editPinBtn); // Configures the edit pin option
        editPinButton.setOnClickListener(SplashSecurityCheck.this);
        pinDigit1 = findViewById(R.id.pincodeET1);
        pinDigit2 = findViewById(R.id.pincodeET2);
        pinDigit3 = findViewById(R.id.pincodeET3);
        pinDigit4 = findViewById(R.id.pincodeET4);
        // Each digit box has its own watcher type, each given this activity so it can reach the
        // fields above.
        pinDigit1.addTextChangedListener(new PinDigitWatcher1(SplashSecurityCheck.this));
        pinDigit2.addTextChangedListener(new PinDigitWatcher2(SplashSecurityCheck.this));
        pinDigit3.addTextChangedListener(new PinDigitWatcher3(SplashSecurityCheck.this));
        pinDigit4.addTextChangedListener(new PinDigitWatcher4(SplashSecurityCheck.this));

        SharedPreferences sharedPreferences = getSharedPreferences("ssc", MODE_PRIVATE);
        // An absent "esk" entry reads as the default "none", meaning no PIN has been stored yet.
        if (sharedPreferences.getString("esk", "none").equals("none")){
            AlertDialog setupDialog = new AlertDialog.Builder(SplashSecurityCheck.this).create();
            setupDialog.setTitle("Security Check");
            String dialogMsg = "Due to this device not having a lock screen, finger print " +
                    "reader, or face identification configured for security, this application will " +
                    "require a pin code.\n\nWould you like to set one up now?";
            setupDialog.setMessage(dialogMsg);
            setupDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Not now", new NotNowListener(SplashSecurityCheck.this));
            setupDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Sure", new SureListener(SplashSecurityCheck.this));

            // With both flags off, only Not now or Sure can close the dialog; tapping outside or
            // pressing Back does nothing.
            setupDialog.setCanceledOnTouchOutside(false);
            setupDialog.setCancelable(false);
            setupDialog.show();

        } else{
            // With no stored method the default is "pincode". Any other value matches no case and
            // leaves pincodeLayout's visibility unchanged until the PIN button is tapped.
            String defaultAuth = sharedPreferences.getString("defaultAuth","pincode");
            switch (defaultAuth){
                case "pincode":
                    pincodeLayout.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Returns false when the keyguard service is unavailable.
     */
    private boolean hasSecureKeyguard(){
        KeyguardManager keyguardManager = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
        return keyguardManager != null && keyguardManager.isKeyguardSecure();
    }

    /**
     * Builds the change-PIN dialog in code: an old-PIN field only when a PIN is stored, then new
     * and confirm fields. Only its SAVE and CANCEL buttons can close it. PinSaveListener receives
     * every field and the dialog itself, so it can read the fields and dismiss the dialog.
     */
    void showNewPinDialog(){
        AlertDialog pinDialog = new AlertDialog.Builder(SplashSecurityCheck.this).create();
        pinDialog.setCancelable(false);
        pinDialog.setCanceledOnTouchOutside(false);
        pinDialog.setTitle("New Pin Code");
        pinDialog.setMessage("If you forget your pin, you must uninstall & reinstall the application. We do not store your pin.");
        final LinearLayout editPinLayout = new LinearLayout(SplashSecurityCheck.this);
        editPinLayout.setOrientation(LinearLayout.VERTICAL);
        editPinLayout.setMinimumHeight(400);

        TextView oldPinTV = new TextView(SplashSecurityCheck.this);
        oldPinTV.setText("Enter your old 4-digit pin:");
        oldPinTV.setPadding(16, 0, 16, 0); oldPinTV.setTextSize(18F);

        final EditText enterOldPinET = new EditText(SplashSecurityCheck.this);
        enterOldPinET.setHint("****"); enterOldPinET.setEms(10);
        // LengthFilter caps the entry at four characters. Shorter entries can still be typed, and
        // the numeric password input type masks the digits.
        enterOldPinET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        enterOldPinET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        enterOldPinET.setMaxLines(1); enterOldPinET.setTextSize(30F); enterOldPinET.setHeight(150); enterOldPinET.setWidth(200);
        enterOldPinET.setPadding(16, 0, 16, 0);

        // Only adds old pin information if previously set
        SharedPreferences currentPin = getSharedPreferences("ssc", MODE_PRIVATE);
        // enterOldPinET is created and passed to PinSaveListener either way. Without a stored PIN
        // it is just never added to the layout, so it stays empty.
        if (!currentPin.getString("esk", "none").equals("none")) {
            editPinLayout.addView(oldPinTV);
            editPinLayout.addView(enterOldPinET);
        }

        TextView firstPinTV = new TextView(SplashSecurityCheck.this);
        firstPinTV.setText("Enter your new 4-digit pin:");
        firstPinTV.setTextSize(18F); firstPinTV.setPadding(16, 0, 16, 0);
        editPinLayout.addView(firstPinTV);

        final EditText firstPinET = new EditText(SplashSecurityCheck.this);
        firstPinET.setHint("****"); firstPinET.setEms(10);
        firstPinET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        firstPinET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        firstPinET.setMaxLines(1); firstPinET.setTextSize(30F); firstPinET.setHeight(150); firstPinET.setWidth(200);
        firstPinET.setPadding(16, 0, 16, 0);
        editPinLayout.addView(firstPinET);

        TextView lastPinTV = new TextView(SplashSecurityCheck.this);
        lastPinTV.setText("Confirm your new 4-digit pin:"); lastPinTV.setTextSize(18F);
        lastPinTV.setPadding(16, 0, 16, 0);
        editPinLayout.addView(lastPinTV);

        final EditText lastPinET = new EditText(SplashSecurityCheck.this);
        lastPinET.setHint("****"); lastPinET.setEms(10);
        lastPinET.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
        lastPinET.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        lastPinET.setMaxLines(1); lastPinET.setTextSize(30F); lastPinET.setHeight(150); lastPinET.setWidth(200);
        lastPinET.setPadding(16, 0, 16, 0);
        editPinLayout.addView(lastPinET);

        pinDialog.setView(editPinLayout);
        pinDialog.setButton(AlertDialog.BUTTON_POSITIVE, "SAVE", new PinSaveListener(SplashSecurityCheck.this, editPinLayout, enterOldPinET, firstPinET, lastPinET, pinDialog));
        pinDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "CANCEL", new PinCancelListener(SplashSecurityCheck.this, pinDialog));
        pinDialog.show();
    }

    @Override
    public void onClick(View view){
        // The PIN image and its surrounding layout both reveal the PIN entry; the edit button
        // opens the change dialog. Clicks from any other id are ignored.
        switch (view.getId()){
            case R.id.pincodeIV:
            case R.id.pincodeBtnLayout:
                pincodeLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.editPinBtn:
                showNewPinDialog();
                break;
        }
    }

    /**
     * The raw bytes of keyVal, in the platform default charset, form the AES key. The byte length
     * must be an AES key size (16, 24 or 32), or init throws InvalidKeyException.
     */
    class AesCipher {
        private byte[] keyBytes;
        public AesCipher(String keyVal){
            keyBytes = keyVal.getBytes();
        }
        private Key buildKey(){
            return new SecretKeySpec(keyBytes, "AES");
        }
        public String encrypt(String message) throws
                InvalidKeyException,
                NoSuchAlgorithmException,
                BadPaddingException,
                IllegalBlockSizeException,
                NoSuchPaddingException {
            Key key = buildKey();
            // "AES" alone leaves the mode and padding to the provider's default. decrypt asks for
            // the same transformation, which is what lets it reverse this output.
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.ENCRYPT_MODE, key);
            byte[] messageBytes = message.getBytes();
            byte[] encryptedBytes = c.doFinal(messageBytes);
            // Base64.DEFAULT adds line breaks to the output; decode with the same flag accepts
            // them.
            String encryptedText = Base64.encodeToString(encryptedBytes, Base64.DEFAULT);
            return encryptedText;
        }
        public String decrypt(String cipherText) throws
                InvalidKeyException,
                NoSuchAlgorithmException,
                BadPaddingException,
                IllegalBlockSizeException,
                NoSuchPaddingException {
            Key key = buildKey();
            Cipher c = Cipher.getInstance("AES");
            c.init(Cipher.DECRYPT_MODE, key);
            // Input that is not valid Base64 makes decode throw IllegalArgumentException, which is
            // unchecked and not in the throws list. A wrong key or altered ciphertext can instead
            // fail in doFinal.
            byte[] encryptedBytes = Base64.decode(cipherText, Base64.DEFAULT);
            byte[] messageBytes = c.doFinal(encryptedBytes);
            // Uses the default charset, matching the getBytes call in encrypt.
            String clearText = new String(messageBytes);
            return clearText;
        }
    }

}
