import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.example.loadman_steel_kankakee.Host;
import com.example.loadman_steel_kankakee.activities.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.LicenseServer;

/**
 * The start: launches SplashActivity under Robolectric as a launcher does, with the licence
 * stand-in running, types the code given as -Dcode into the licence dialog, presses OK and reports
 * what the screen shows before and after.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        LicenseServer server = LicenseServer.start();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Robolectric.buildActivity(SplashActivity.class, launcher).setup();
        Dialog dialog = Host.waitForDialog("License Code");
        System.out.println("Screen: " + Host.text(dialog));
        String code = System.getProperty("code", "");
        ((EditText) Host.find(dialog, EditText.class)).setText(code);
        System.out.println("Typed \"" + code + "\" and pressed OK");
        Host.press(dialog, DialogInterface.BUTTON_POSITIVE);
        System.out.println("Screen: " + Host.text(Host.waitForDialog("Error")));
        server.stop();
    }
}
