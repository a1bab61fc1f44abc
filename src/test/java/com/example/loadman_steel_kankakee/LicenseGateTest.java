/*
 * Drives SplashActivity and MainActivity through the licence gate: a code the LicenseServer
 * refuses, a stored licence with and without the phone-state permission, and MainActivity's first
 * run with two licensed meters. Each test starts from Host.reset, so the helper singletons hold no
 * activity from an earlier test. The refused-code test stops its server in finally, so a failed
 * assertion does not leave it running for the next test.
 */
package com.example.loadman_steel_kankakee;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.example.loadman_steel_kankakee.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.LicenseServer;

@RunWith(RobolectricTestRunner.class)
public class LicenseGateTest {

    @Test
    public void refusedCodeShowsErrorThenCodeDialogAgain() throws Exception {
        Host.reset();
        LicenseServer server = LicenseServer.start();
        try {
            Robolectric.buildActivity(SplashActivity.class).setup();
            Dialog codeDialog = Host.waitForDialog("Enter License Code");
            ((EditText) Host.find(codeDialog, EditText.class)).setText("123456");
            Host.press(codeDialog, DialogInterface.BUTTON_POSITIVE);
            // The refusal shows the same message as a lost connection, and requests.get(0) is read
            // only once that dialog is up, after the request was made.
            Dialog error = Host.waitForDialog("Please check your internet connection");
            assertTrue(server.requests.get(0).endsWith("/license/getlic.cgi?123456"));
            Host.press(error, DialogInterface.BUTTON_POSITIVE);
            codeDialog = Host.waitForDialog("Enter License Code");

            // An empty code goes the same way
            Host.press(codeDialog, DialogInterface.BUTTON_POSITIVE);
            Host.waitForDialog("Please check your internet connection");
            // An empty code still sends a request, with nothing after the question mark, and it is
            // the second request the server saw.
            assertTrue(server.requests.get(1).endsWith("/license/getlic.cgi?"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void storedLicenseOfMoreThanOneMeterOpensMain() throws Exception {
        Host.reset();
        Host.storeLicense("1193046");
        SplashActivity first = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Host.waitForDialog("Enter License Code");
        // READ_PHONE_STATE is not yet granted, so the splash asks for it and shows the code dialog
        // even though a licence is stored.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(first).getLastRequestedPermission().requestedPermissions[0]);

        Host.reset();
        Host.storeLicense("1193047");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // getNextStartedActivity consumes each started intent, so the loop polls until one of them
        // names MainActivity.
        Host.waitFor(() -> {
            Intent started = shadowOf(splash).getNextStartedActivity();
            return started != null && started.getComponent() != null
                    && started.getComponent().getClassName().equals(MainActivity.class.getName());
        });
    }

    @Test
    public void mainFirstRunWritesDefaultsAndListsLicensedScales() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        // Host.text ends each text with '|', so the two licensed ids must appear as consecutive
        // items of the scale dialog.
        assertTrue(Host.text(Host.waitForDialog("Select Scales")).contains("1193046|1193047|"));
        // The defaults row may not be written at once, so the test waits for the single MiscValues
        // row before comparing its JSON.
        Host.waitFor(() -> main.sqliteHelper.readValuesFromSQLite("MiscValues", main.miscValueColumns, main).length() == 1);
        assertEquals("{\"min_load\":\"1000\",\"scoreboard_mode\":\"false\",\"download_on_connect\":\"true\",\"zero_net_at_recipe_start\":\"false\"}",
                main.sqliteHelper.readValuesFromSQLite("MiscValues", main.miscValueColumns, main).get(0).toString());
    }
}
