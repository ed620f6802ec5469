/*
 * Shows the signed-in user's ID card. It raises screen brightness, fetches profile JSON from the
 * site's profile API on a background task, fills the text views, and draws the ID number as a Code
 * 39 barcode and a QR code. onCreate picks the API from the "APUUserProfile" preferences that the
 * web view client writes at login. With a stored token it calls profileAPIv2.php directly;
 * otherwise it first trades the netid for a token through newToken.php, saves that token and loads
 * again. The activity-wide apiPath field selects both the URL and the parameter name, so it must
 * be set before each loader runs. A shake, a pause or destroy puts back the brightness saved at
 * start.
 */
package edu.cyralin.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.bumptech.glide.Glide;
import com.google.zxing.BarcodeFormat;
import com.journeyapps.barcodescanner.BarcodeEncoder;
import com.squareup.seismic.ShakeDetector;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements ShakeDetector.Listener so that a shake closes the card through hearShake.
 */
public class UserProfile extends Activity implements ShakeDetector.Listener {
    TextView nameView;
    TextView emplidView;
    TextView netidView;
    TextView emailView;
    TextView addressView;
    TextView phoneView;
    TextView careerView;
    TextView careerDescView;
    TextView programsView;
    TextView personasView;
    CircleImageView photoView;
    ImageView barcodeView;
    ImageView qrcodeView;
    ToggleButton codeSwitch;
    ScrollView profileScrollView;
    AlertDialog.Builder alertBuilder;
    SensorManager sensorManager;
    ShakeDetector shakeDetector;
    private ContentResolver contentResolver;
    /**
     * Brightness to put back on leaving. It keeps its 255 default when the current value cannot be
     * read, so restoring then leaves the screen at full brightness.
     */
    private int brightness = 255;
    /**
     * Base URL for the profile API, read from resources in onCreate.
     */
    String siteUrl;
    /**
     * Endpoint file name. It changes from newToken.php to profileAPIv2.php once a token arrives,
     * and it decides both the URL and the POST parameter name.
     */
    String apiPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // FLAG_SECURE keeps the window's content out of screenshots and non-secure displays while
        // the ID is shown.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        setContentView(R.layout.activity_user_profile);
        alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setNeutralButton("Okay", new DialogOkayListener(this));
        siteUrl = getResources().getString(R.string.site_url);
        contentResolver = this.getContentResolver();

        // From Android M, writing system settings needs the grant that canWrite checks. Without it
        // the user is asked through a dialog, and brightness is left unchanged here.
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (Settings.System.canWrite(this)) {
                try {
                    // The current brightness is saved before being set to 255, so hearShake,
                    // onPause and onDestroy can put it back.
                    brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                } catch (Settings.SettingNotFoundException e) {
                    Log.e("Error", "Cannot access system brightness");
                    e.printStackTrace();
                }
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
            } else {
                AlertDialog.Builder brightnessDialogBuilder = new AlertDialog.Builder(this);
                brightnessDialogBuilder.setTitle("Increase Brightness");
                brightnessDialogBuilder.setMessage("To make it easier to scan your ID, would you like to automatically turn up brightness?");
                brightnessDialogBuilder.setCancelable(false);
                brightnessDialogBuilder.setPositiveButton("Yes", new IncreaseBrightnessYesListener(this));
                brightnessDialogBuilder.setNegativeButton("No", new IncreaseBrightnessNoListener(this));
                AlertDialog alertDialog = brightnessDialogBuilder.create();
                alertDialog.show();
            }
        } else {
            // Before M, this branch only records the current value, using the field's 255 as the
            // fallback; it does not raise brightness.
            brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }

        ImageView apulogoView = findViewById(R.id.apulogoIV);
        Drawable apulogo = getResources().getDrawable(R.drawable.apu_red_h);
        // Loads the logo drawable scaled to fit within 1280 by 720.
        Glide.with(this).load(apulogo).override(1280, 720).fitCenter().into(apulogoView);
        nameView = findViewById(R.id.nameTV);
        photoView = findViewById(R.id.photoIV);
        emplidView = findViewById(R.id.emplidTV);
        netidView = findViewById(R.id.netidTV);
        emailView = findViewById(R.id.emailTV);
        addressView = findViewById(R.id.addressTV);
        phoneView = findViewById(R.id.phoneTV);
        careerView = findViewById(R.id.acad_careerTV);
        careerDescView = findViewById(R.id.acad_career_descTV);
        programsView = findViewById(R.id.programsTV);
        personasView = findViewById(R.id.personasTV);
        barcodeView = findViewById(R.id.barcode);
        qrcodeView = findViewById(R.id.qrcode);
        codeSwitch = findViewById(R.id.codeSwitchBtn);
        profileScrollView = findViewById(R.id.profileSV);

        // Login state lives in "APUUserProfile": HomeWebViewClient stores loggedIn and netid
        // there, and the loader below stores token and hasProdToken.
        SharedPreferences prefs_has_token = getSharedPreferences("APUUserProfile", MODE_PRIVATE);
        if(prefs_has_token.getBoolean("hasProdToken", false)){
            String token = prefs_has_token.getString("token", "");
            // apiPath is set before execute because onPreExecute builds the request URL from it.
            apiPath = "profileAPIv2.php";
            new AsyncProfileLoader().execute(token);
        } else {
            String netid = prefs_has_token.getString("netid", "");
            // An empty netid counts as signed out, so there is nothing to send and the activity
            // closes.
            if (netid.length() > 0) {
                apiPath = "newToken.php";
                new AsyncProfileLoader().execute(netid);
            } else {
                Toast.makeText(this, "Sign In to View Your ID", Toast.LENGTH_SHORT).show();
                finish();
            }
        }


        // Starts shake listening. onResume starts it again, and hearShake, onPause and onDestroy
        // stop it.
        sensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        shakeDetector = new ShakeDetector(this);
        shakeDetector.start(sensorManager);
    }

    /**
     * Background task that POSTs one value, either a token or a netid as chosen by apiPath, and
     * returns the trimmed response body. On the main thread, onPostExecute then either starts a
     * second request after a token exchange or fills in the card.
     */
    class AsyncProfileLoader extends AsyncTask<String, Void, String> {
        String url;
        final UserProfile userProfile = UserProfile.this;

        @Override
        protected void onPreExecute() {
            // Example: with apiPath profileAPIv2.php, the URL is siteUrl followed by
            // "/apu/api/profile/profileAPIv2.php".
            this.url = siteUrl + "/apu/api/profile/" + apiPath;
        }

        @Override
        protected String doInBackground(String... args) {
            String networkId = args[0];

            HashMap<String, String> params = new HashMap<>();

            // The profile endpoint takes the value as token, and the token endpoint takes it as
            // user_id.
            if(apiPath.contains("profileAPIv2.php")) {
                params.put("token", networkId);
            } else {
                params.put("user_id", networkId);
            }

            String response = "";

            try {
                //Creating the connection
                URL urlObj = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
                // Read timeout of 10 s and connect timeout of 15 s, both given in milliseconds.
                conn.setReadTimeout(10000);
                conn.setConnectTimeout(15000);
                conn.setRequestMethod("POST");
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setInstanceFollowRedirects(true);

                //Adding the POST parameters
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                writer.write(buildQuery(params));
                writer.flush();
                writer.close();
                outputStream.close();

                // Opening the connection
                conn.connect();

                // Reading the response
                InputStream inputStr = conn.getInputStream();
                BufferedReader inputStrReader = new BufferedReader(new InputStreamReader(inputStr));
                StringBuilder sbResponse = new StringBuilder();
                // Lines are joined with "\n", and the final trim removes the trailing newline and
                // any outer whitespace.
                while ((response = inputStrReader.readLine()) != null) {
                    sbResponse.append(response);
                    sbResponse.append("\n");
                }
                inputStrReader.close();
                inputStr.close();
                conn.disconnect();
                return sbResponse.toString().trim();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
            // Reached only after an exception. When the failure happens before reading starts,
            // this is "", which onPostExecute cannot parse as JSON and reports with the load-error
            // alert.
            return response;
        }

        /**
         * Form-encodes each entry as key=value, joined by "&", with both sides URL-encoded as
         * UTF-8. Example: {user_id: "a b"} gives "user_id=a+b". Entry order follows the HashMap,
         * which has no fixed order, but only one entry is ever added.
         */
        private String buildQuery(HashMap<String, String> params) throws UnsupportedEncodingException {
            StringBuilder queryBuilder = new StringBuilder();
            boolean isFirst = true;

            for (Map.Entry<String, String> curParam : params.entrySet()) {
                if (isFirst) {
                    isFirst = false;
                } else {
                    queryBuilder.append("&");
                }
                queryBuilder.append(URLEncoder.encode(curParam.getKey(), "UTF-8"));
                queryBuilder.append("=");
                queryBuilder.append(URLEncoder.encode(curParam.getValue(), "UTF-8"));
            }

            return queryBuilder.toString();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);
        }

        @Override
        protected void onPostExecute(String json) {
            // Runs on the main thread, so it may touch views. Any JSONException, from an
            // unparsable body, a missing key or a wrong type, ends in the generic load-error
            // alert.
            ProfileData profile = null;
            JSONObject profileObj = null;
            try {
                profileObj = new JSONObject(json);
                if (!apiPath.contains("profileAPIv2.php")) {
                    // Token-exchange reply. Status 200 carries data.token, which is saved together
                    // with hasProdToken so later launches skip the exchange. A fresh loader then
                    // queries the profile endpoint; a new object is needed because an AsyncTask
                    // can execute only once.
                    if (profileObj.getInt("status") == 200) {
                        String token = profileObj.getJSONObject("data").getString("token");
                        getSharedPreferences("APUUserProfile", MODE_PRIVATE).edit().putString("token", token).apply();
                        getSharedPreferences("APUUserProfile", MODE_PRIVATE).edit().putBoolean("hasProdToken", true).apply();
                        apiPath = "profileAPIv2.php";
                        new AsyncProfileLoader().execute(token);
                        return;
                    } else{
                        // Any other status shows the server's message field in the Okay dialog.
                        String errorMessage = profileObj.getString("message");
                        alertBuilder.setMessage(errorMessage);
                        alertBuilder.show();
                        return;
                    }
                } else {
                    // The fields in "personal" and "academics" must all be present as strings; a
                    // missing key throws and leads to the load-error alert.
                    String name = profileObj.getJSONObject("personal").getString("name");
                    String photo = profileObj.getJSONObject("personal").getString("photo");
                    String emplid = profileObj.getJSONObject("personal").getString("emplid");
                    String netid = profileObj.getJSONObject("personal").getString("netid");
                    String email = profileObj.getJSONObject("personal").getString("email");
                    String address = profileObj.getJSONObject("personal").getString("address");
                    String phone = profileObj.getJSONObject("personal").getString("phone");
                    String career = profileObj.getJSONObject("academics").getString("acad_career");
                    String career_desc = profileObj.getJSONObject("academics").getString("acad_career_desc");
                    JSONArray programsArr = profileObj.getJSONObject("academics").getJSONArray("programs");
                    ArrayList<ArrayList<String>> programs = new ArrayList<>();
                    ArrayList<String> programCodeArray;
                    // A programs array whose first element is the string "empty" means there are
                    // no programs. An empty array makes get(0) throw JSONException, which goes to
                    // the load-error alert. Otherwise every element must be an array of strings.
                    if(!programsArr.get(0).equals("empty")) {
                        for (int i = 0; i < programsArr.length(); ++i) {
                            programCodeArray = new ArrayList<>();
                            for (int j = 0; j < programsArr.getJSONArray(i).length(); ++j) {
                                programCodeArray.add(programsArr.getJSONArray(i).getString(j));
                            }
                            programs.add(programCodeArray);
                        }
                    }
                    ArrayList<String> personas = new ArrayList<>();
                    JSONArray personasArray = profileObj.getJSONArray("personas");
                    for(int n = 0; n < personasArray.length(); ++n){
                        personas.add(personasArray.getString(n));
                    }

                    profile = new ProfileData(name, photo, emplid, netid, email, address, phone, career, career_desc, programs, personas);

                    nameView.setText(profile.name);
                    Glide.with(UserProfile.this).load(profile.photoUrl).into(photoView);
                    // Only the first nine characters are shown; the barcodes below encode the
                    // whole value.
                    emplidView.setText(profile.emplid.substring(0, 9));
                    netidView.setText(profile.netid);
                    emailView.setText(profile.email);
                    addressView.setText(profile.address);
                    phoneView.setText(profile.phone);
                    careerDescView.setText(" - " + profile.careerDesc);
                    // careerView keeps its layout text when acad_career is empty.
                    if(!career.equals("")) {
                        careerView.setText(" (" + profile.career + ")");
                    }

                    String programCode;
                    // The check on the first code repeats the "empty" case above for the list
                    // built from it.
                    if(!programs.isEmpty() && !programs.get(0).get(0).equals("empty")) {
                        StringBuilder allPrograms = new StringBuilder();
                        for (ArrayList<String> programCodes : profile.programs) {
                            for (int x = 0; x < programCodes.size(); ++x) {
                                programCode = programCodes.get(x);
                                allPrograms.append(programCode);
                                allPrograms.append("\n");
                            }
                            allPrograms.append("\n");
                        }
                        // Removes one of the two newlines after the last program. Example: a
                        // single program ["A"] builds "A\n\n" (length 3), and delete(1, 2) leaves
                        // "A\n".
                        allPrograms.delete(allPrograms.length() - 2, allPrograms.length() - 1);
                        programsView.setText(allPrograms);
                    }

                    StringBuilder allPersonas = new StringBuilder();
                    // Codes map to words or to nothing, and only non-empty results get a comma.
                    // Example: ["STU", "UG"] gives "Student," then "", so the builder holds
                    // "Student,", and trimming the last comma leaves "Student". STAFF is replaced
                    // before the shorter codes run.
                    for(String persona : profile.personas){
                        persona = persona.replace("STAFF", "Staff");
                        persona = persona.replace("UG", "");
                        persona = persona.replace("GP", "");
                        persona = persona.replace("FAC", "Faculty");
                        persona = persona.replace("APU", "");
                        persona = persona.replace("STU", "Student");
                        if(persona.length() > 0){
                            persona = persona + ",";
                        }
                        allPersonas.append(persona);
                    }
                    // The guard stops delete from running on an empty builder when every persona
                    // maps to an empty string.
                    if (allPersonas.length() > 0) {
                        allPersonas.delete(allPersonas.length()-1, allPersonas.length());
                    }
                    personasView.setText(allPersonas.toString());
                }
            } catch (JSONException jsonex) {
                jsonex.printStackTrace();
                alertBuilder.setMessage("Your ID could not be loaded. Please try again later.");
                alertBuilder.show();
                // Returning here skips barcode drawing, so profile is non-null below.
                return;
            }

            Bitmap barcode;
            Bitmap qrcode;
            BarcodeEncoder barcodeEncoder = null;

            try {
                barcodeEncoder = new BarcodeEncoder();
                // Draws a 2000 by 300 Code 39 barcode and a 600 by 600 QR code of the full emplid.
                // Each has its own catch, so if one fails the other is still shown and the failed
                // view stays empty.
                barcode = barcodeEncoder.encodeBitmap(profile.emplid, BarcodeFormat.CODE_39, 2000, 300);
                barcodeView.setImageBitmap(barcode);
            } catch (Exception w) {
                Log.e("BAD BARCODE-UserProfile", w.getLocalizedMessage());
            }
            try {
                barcodeEncoder = new BarcodeEncoder();
                qrcode = barcodeEncoder.encodeBitmap(profile.emplid, BarcodeFormat.QR_CODE, 600, 600);
                qrcodeView.setImageBitmap(qrcode);
            } catch (Exception w) {
                Log.e("BAD QRCODE-User Profile", w.getLocalizedMessage());
            }


            // The toggle listener is attached only after a successful load, so before that the
            // switch has no click handler from this class.
            codeSwitch.setOnClickListener(new ToggleClickListener(this));

        }
    }

    /**
     * Plain holder for the parsed profile values. programs holds one list of codes for each
     * element of academics.programs.
     */
    class ProfileData {
        String name;
        String photoUrl;
        String emplid;
        String netid;
        String email;
        String address;
        String phone;
        String career;
        String careerDesc;
        ArrayList<ArrayList<String>> programs;
        ArrayList<String> personas;

        ProfileData(String name, String photo, String id, String netid, String email, String address, String phone, String career, String careerDesc, ArrayList<ArrayList<String>> programsObj, ArrayList<String> personasObj) {
            this.name = name;
            this.photoUrl = photo;
            this.emplid = id;
            this.netid = netid;
            this.email = email;
            this.address = address;
            this.phone = phone;
            this.career = career;
            this.careerDesc = careerDesc;
            this.programs = programsObj;
            this.personas = personasObj;
        }
    }

    @Override
    public void hearShake(){
        // Stopping the detector first keeps further shakes from firing while the activity
        // finishes. Brightness is restored only where the app may write settings.
        shakeDetector.stop();
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M || Settings.System.canWrite(this)) {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
        finish();
    }

    @Override
    public void onPause() {
        // Leaving the screen puts brightness back and stops shake listening. onResume starts
        // shaking again but does not raise brightness again.
        shakeDetector.stop();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(Settings.System.canWrite(this)) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
        } else {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        if (shakeDetector != null && sensorManager != null) {
            // The null checks skip the start when the fields were never set.
            shakeDetector.start(sensorManager);
        }
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Writes the same saved brightness that onPause already wrote, so running both gives the
        // same result.
        shakeDetector.stop();
        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if(Settings.System.canWrite(this)) {
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
            }
        } else {
            Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
        }
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Handles only request code 1234 on M and later. Once the grant exists, the current
        // brightness is saved and then raised to 255, the same as the onCreate path for an app
        // that already has the grant.
        if (requestCode == 1234 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M ) {
            if (Settings.System.canWrite(this)) {
                try {
                    brightness = Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS);
                } catch (Settings.SettingNotFoundException e) {
                    Log.e("Error", "Cannot access system brightness");
                    e.printStackTrace();
                }
                Settings.System.putInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS, 255);
            }
        }
    }
}
