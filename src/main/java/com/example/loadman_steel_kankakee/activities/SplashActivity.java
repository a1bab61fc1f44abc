/*
 * Gets a license code from the user, fetches the license text over HTTP with Volley, decodes it
 * and checks that it names this device. If it does, the meter serial numbers go into the
 * LicenseData table before the app moves on. At launch, a 1.5 s timer checks whether stored
 * license rows already exist and opens MainActivity or the license dialog. When opened with the
 * license extra, the dialog shows at once and the activity returns RESULT_OK instead of starting
 * MainActivity. The decoder keeps a running key in iKey and iMix, so lines must be decoded in file
 * order, starting from the initial key values.
 */
package com.example.loadman_steel_kankakee.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.interfaces.VolleyCallback;
import com.example.loadman_steel_kankakee.utils.SQLiteHelper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends AppCompatActivity {

    /**
     * Holds whichever license or error dialog was created last; each new dialog replaces it.
     */
    AlertDialog alertDialog;
    /**
     * Stays null when the activity was opened for relicensing, which is why onDestroy checks it.
     */
    Timer splashTimer;

    private final String METERS = "meters";
    private SQLiteHelper sqliteHelper;
    /**
     * Set only when the license extra is present; it adds the Go Back button and makes a valid
     * license finish with a result instead of starting MainActivity.
     */
    boolean openedFromMainActivity = false;
    /**
     * Running decode key; DecodeWrap subtracts it and NextWrap advances it after every byte, so it
     * must be back at 37 before each fresh license.
     */
    private int iKey = 37;
    /**
     * Running step added to the key by NextWrap; it starts at 0 and grows by 37 (mod 256) for each
     * decoded byte.
     */
    private int iMix = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        setContentView(R.layout.splash);
        initHelpers();

        // The license extra means the user asked to relicense, so the splash delay and the
        // stored-license check are skipped.
        if (intent.hasExtra(getString(R.string.action_license))) {
            openedFromMainActivity = true;
            showLicenseDialog();
        }
        else {
            splashTimer=new Timer();

            splashTimer.schedule(new hideSplashScreenTask(), 1500);
        }

        // Asked up front because reading the device serial on Android O and later needs this
        // permission once a license arrives.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            askForPhoneStatePermissions();
        }
    }

    @Override
    protected void onDestroy() {
        // A splash left within 1.5 s neither opens the next screen nor shows a dialog.
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        super.onDestroy();
    }

    public void askForPhoneStatePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_PHONE_STATE}, 0);
    }

    protected void initHelpers() {
        //here we initialize our db
        sqliteHelper = SQLiteHelper.getInstance(this);
    }


    private void startMainActivity() {

        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), MainActivity.class);
        startActivity(intent);
        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
    }


    @SuppressLint("RestrictedApi")
    private void showLicenseDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCustomTitle(getDialogTitle("Enter License Code", 40, R.color.highlight));

        // Set up the input
        final EditText input = new EditText(this);
        // The 30 px side insets keep the code field off the dialog edges.
        builder.setView(input, 30,0,30,0);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {


                // The request is asynchronous; the dialog closes on OK, and handleLicenseData runs
                // later on the response.
                getLicenseData(new VolleyCallback(){
                    @Override
                    public void onGetSuccess(String result){
                        handleLicenseData(result);
                    }
                    @Override
                    public void onPostSuccess(String result){
                    }
                    @Override
                    public void onError(String result) {
                        showErrorDialog("Error occurred. Please check your internet connection");
                    }
                },input.getText().toString());
            }
        });

        if (openedFromMainActivity) {
            builder.setNegativeButton("Go Back", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setResult(RESULT_OK);
                    finish();
                }
            });
        }
        buildLicenseAlertDialog(builder, input);
    }

    /**
     * Expects the license text as lines: a header line, a second line that is skipped, then
     * encoded lines. For example, a 5-line response gives a 3-entry list. An empty list is
     * reported as a connection error.
     */
    private void handleLicenseData(String licenseData){

        List<String> licenseList = getLicenseList(licenseData);

        if (licenseList.size() > 0) {

            String[] licenseFileLines = licenseData.split("\\r?\\n");

            if (!licenseFileLines[0].equals("V2: Loadman Android license file"))
            {
                showErrorDialog("Error occurred. invalid or corrupted license");
            }
            try {

                Map<String,List<String>> decodedLicense = getDecodedLicense(licenseList);
                String manufacturerSerialNumber = getManufacturerSerialNumber();
                String deviceSerialNumber;

                // Build.getSerial needs READ_PHONE_STATE from Android O on; without it the
                // permission is requested again and this attempt ends with no dialog.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                        askForPhoneStatePermissions();
                        return;
                    }
                    deviceSerialNumber = Build.getSerial();
                }
                else {
                    deviceSerialNumber = Build.SERIAL;
                }

                // The license's DeviceSn is compared case-insensitively with both the platform
                // serial and the ril.serialnumber property, so matching either one is enough.
                if (decodedLicense.get("DeviceSn").get(0).toLowerCase().equals(deviceSerialNumber.toLowerCase()) ||
                        decodedLicense.get("DeviceSn").get(0).toLowerCase().equals(manufacturerSerialNumber.toLowerCase()))
                {
                    writeMeterSerialNumbersToSQLite(decodedLicense);
                    if (openedFromMainActivity) {
                        setResult(RESULT_OK);
                        finish();
                    }
                    else {
                        startMainActivity();
                    }
                }
                else {
                    showErrorDialog ("Error occurred. invalid or corrupted license");
                }

            } catch (Exception e) {
                // Failures such as an encoded line without exactly five words end here; they are
                // printed, and no dialog follows.
                e.printStackTrace();
            }
        }
        else {
            showErrorDialog("Error occurred. Please check your internet connection");
        }

    }

    private void buildLicenseAlertDialog(AlertDialog.Builder builder, EditText input)
    {
        alertDialog = builder.create();
        alertDialog.show();
        if (openedFromMainActivity) {
            // getButton is called after show() because the dialog creates its buttons only when
            // first shown.
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negativeButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            positiveButton.setTextSize(30);
            positiveButton.setWidth(360);
            negativeButton.setTextSize(30);
            negativeButton.setWidth(360);
            positiveButton.setBackgroundResource(R.drawable.dialog_border_left);
            negativeButton.setBackgroundResource(R.drawable.dialog_border_right);
        }
        else {
            Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positiveButton.setTextSize(30);
            positiveButton.setWidth(800);
            positiveButton.setBackgroundResource(R.color.darkerGray);
        }


        input.setTextSize(40);
        input.setWidth(360);
        // Codes longer than 6 characters cannot be typed into the field.
        int maxLength = 6;
        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(maxLength)});
        input.setSingleLine();
        input.setGravity(4);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = 800;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.setCanceledOnTouchOutside(false);
    }

    void showErrorDialog (String errorMessageString)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCustomTitle(getDialogTitle(errorMessageString,30, R.color.colorPrimary));

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                // Resets the decoder key so the next license is decoded from the same starting
                // state as the first.
                iKey = 37;
                iMix = 0;
                showLicenseDialog();
            }
        });

        alertDialog = builder.create();
        alertDialog.show();

        Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        positiveButton.setTextSize(30);
        positiveButton.setWidth(800);
        positiveButton.setBackgroundResource(R.color.darkerGray);

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(alertDialog.getWindow().getAttributes());
        lp.width = 800;
        alertDialog.getWindow().setAttributes(lp);
        alertDialog.setCanceledOnTouchOutside(false);


    }

    public TextView getDialogTitle (String dialogMessage, int writingSize, int writingColor)
    {
        TextView titleBar = new TextView(this);
        titleBar.setTextSize(writingSize);
        // Only the highlight color gets the blue bottom border, so the license prompt has one and
        // error titles do not.
        if (writingColor == R.color.highlight)
            titleBar.setBackground(getResources().getDrawable(R.drawable.border_bottom_blue));
        titleBar.setText(dialogMessage);
        titleBar.setPadding(20,20,20,20);
        titleBar.setTextColor(getResources().getColor(writingColor));

        return titleBar;
    }

    /**
     * Looked up by reflection because SystemProperties is not public API. This returns null if the
     * lookup throws, or "unknown" if the property is unset.
     */
    public static String getManufacturerSerialNumber() {
        String serialNumber = null;
        try {
            // Reads the serial number through the internal SystemProperties API
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class );
            serialNumber = (String) (get.invoke(c, "ril.serialnumber", "unknown"));
        } catch (Exception ignored) {
        }

        return serialNumber;
    }


    public void getLicenseData(final VolleyCallback callback, String licenseCode){

        // A new queue is built on each call, so each OK press sends its own request.
        RequestQueue queue = Volley.newRequestQueue(this);
        // The typed code is appended to the query string as-is.
        String url ="http://www.license-server.example/license/getlic.cgi?"+ licenseCode;

        StringRequest jsObjRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        callback.onGetSuccess(response.toString());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onGetSuccess(error.toString());
            }
        });

        queue.add(jsObjRequest);
    }

    private List<String> getLicenseList(String licenseData)
    {
        List<String> licenseList = new ArrayList<>();
        String[] licenseFileLines = licenseData.split("\\r?\\n");

        // Starts at 2 to drop the header line and the line after it.
        for (int i = 2; i < licenseFileLines.length; i++)
        {
            licenseList.add(licenseFileLines[i]);
        }
        return licenseList;
    }

    private void writeMeterSerialNumbersToSQLite(Map<String,List<String>> decodedLicense)
    {
        try {

            // The old meter list is dropped first, so the table holds only the meters from the
            // newest valid license.
            sqliteHelper.dropSQLiteTable("LicenseData");
            List<String> meterSerialNumbers = decodedLicense.get(METERS);
            JSONArray serialNumbersSQLFormat = new JSONArray();
            for (int i = 0; i < meterSerialNumbers.size(); i++)
            {
                JSONObject meterSerialNumberData = new JSONObject();
                meterSerialNumberData.put("licenseID", meterSerialNumbers.get(i));
                // The serial goes into both columns; the setup screen reads licenseID and appName
                // from this table, so the displayed name starts out as the serial.
                meterSerialNumberData.put("appName", meterSerialNumbers.get(i));
                serialNumbersSQLFormat.put(meterSerialNumberData);
            }
            sqliteHelper.writeDataToSQLite(serialNumbersSQLFormat,"LicenseData", getApplicationContext());
        } catch (JSONException e) {
        }
    }

    /**
     * Each line yields a 32-bit value read low byte first. Nonzero bytes are added as characters,
     * and a zero byte ends a "name=value" property. Properties before the one named meters are
     * stored as one-item lists under their name. After it, the remaining value at the start of
     * each later property is stored as a decimal string in the meters list.
     */
    public Map<String,List<String>> getDecodedLicense(List<String> licenseData) throws Exception {

        boolean receivingMeterNumbers = false;
        boolean gotCurrentMeterNumber = false;
        String decodedProperty = "";
        List<String> metersSerialNumbers = new ArrayList<>();
        Map<String,List<String>> decoded = new HashMap<>();



        for (int i = 0; i < licenseData.size(); i++) {

            // Decoded before the index check so the first two list lines still advance iKey and
            // iMix, even though their bytes are ignored.
            int iVal = decodeLine(licenseData.get(i));
            if (i <= 1) {
                continue;
            }

            for (int j = 0; j < 4; j++) {
                int iByte = iVal&0xff;
                // A zero byte is not shifted out, so once it ends a property the remaining loop
                // passes see zero with an empty buffer, and the rest of that line is skipped.
                if (iByte == 0 && decodedProperty.length() > 0) {
                    if (decodedProperty.split("=")[0].equals(METERS))
                        receivingMeterNumbers = true;
                    if (receivingMeterNumbers && !decodedProperty.split("=")[0].equals(METERS))
                        gotCurrentMeterNumber = false;
                    else if (!receivingMeterNumbers)
                    {
                        List<String> license = new ArrayList<>();
                        // Only the text between the first and second '=' is kept; for
                        // "DeviceSn=ABC" the map gets DeviceSn mapped to [ABC].
                        license.add(decodedProperty.split("=")[1]);
                        decoded.put (decodedProperty.split("=")[0], license);
                    }
                    decodedProperty = "";
                }
                else if (iByte != 0) {
                    if (receivingMeterNumbers && !gotCurrentMeterNumber) {
                        // Records the whole remaining line value, not one character, once per
                        // property after meters; the flag is cleared when that property ends.
                        metersSerialNumbers.add(iVal + "");
                        gotCurrentMeterNumber = true;
                    }
                    char decoded_char = (char) iByte;
                    iVal >>= 8;
                    decodedProperty += decoded_char;
                }
            }
        }

        // Always present, so writeMeterSerialNumbersToSQLite gets a list even if no meters
        // property was found.
        decoded.put (METERS, metersSerialNumbers);
        return decoded;
    }


    /**
     * Each of the five words scores the sum of (position times letter value, where a is 1) minus
     * 30. The first word's score is unused, and words two to five each become one byte, with word
     * two in the top byte. Example: "ab" scores 1*1 + 2*2 - 30 = -25.
     */
    private int decodeLine(String encoded) throws Exception {
        String[] strings = encoded.split(" ");
        if (strings.length != 5)
            throw new Exception();
        int lineValue = 0;
        for (int i = 0; i < 5; i++) {
            String s = strings[i];
            char[] chars = s.toCharArray();
            int bTotal = 0;
            for(int k = 0; k < chars.length; k++)
                bTotal += (k + 1) * ((chars[k] - 96));
            bTotal -= 30;

            if(i > 0) {
                // With iKey at 37, a score of -25 gives (-25 - 37) & 0xff = 194.
                int iByte = DecodeWrap(bTotal);
                lineValue = lineValue << 8;
                lineValue += iByte;
                // Continuing the example, NextWrap(194) sets iMix to 37 and iKey to (37 + 37 +
                // 194) & 0xff = 12 for the next word.
                NextWrap(iByte);
            }
        }
        return lineValue;
    }


    private int DecodeWrap (int iByte)
    {
        return (iByte - iKey) & 0xff;
    }

    private void NextWrap (int iByte)
    {
        iMix = (iMix + 37) & 0xff;
        iKey = (iKey + iMix + iByte) & 0xff;
    }


    /**
     * Runs on the Timer thread, so the database check and dialog are posted to the UI thread.
     */
    class hideSplashScreenTask extends TimerTask {
        @Override
        public void run() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    List<String> meterList =  sqliteHelper.readSingleColumnFromSQLite("LicenseData","licenseID", null, null, null);

                    // Needs at least two stored license rows; with one or none, the user is asked
                    // for a license code.
                    if (meterList.size() > 1)
                        startMainActivity();
                    else
                        showLicenseDialog();
                }
            });
        }
    }

}
