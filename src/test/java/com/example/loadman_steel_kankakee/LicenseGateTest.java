package com.example.loadman_steel_kankakee;

import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.example.loadman_steel_kankakee.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
            Dialog error = Host.waitForDialog("Please check your internet connection");
            assertTrue(server.requests.get(0).endsWith("/license/getlic.cgi?123456"));
            Host.press(error, DialogInterface.BUTTON_POSITIVE);
            codeDialog = Host.waitForDialog("Enter License Code");

            // An empty code goes the same way
            Host.press(codeDialog, DialogInterface.BUTTON_POSITIVE);
            Host.waitForDialog("Please check your internet connection");
            assertTrue(server.requests.get(1).endsWith("/license/getlic.cgi?"));
        } finally {
            server.stop();
        }
    }
}
