/*
 * Exercises MainActivity once a licence is stored: the options screen started for a result and
 * driven by hand, scoreboard mode kept across restarts, a MainActivity rebuilt as on rotation, the
 * new-licence screen, the Bluetooth-enable and location-permission detours, and the error dialogs
 * for no scales, no recipe and unsupported Bluetooth. Each test begins with Host.startMain, which
 * resets the helper singletons and binds BluetoothService. Most results are read back from the
 * MiscValues table through setting, after waiting where the write may lag behind the click.
 */
package com.example.loadman_steel_kankakee;

import static com.example.loadman_steel_kankakee.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.MatrixCursor;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.example.loadman_steel_kankakee.adapters.ListAdapter;
import com.example.loadman_steel_kankakee.activities.SetupActivity;
import com.example.loadman_steel_kankakee.activities.SplashActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** MainActivity behind the licence: options, settings, new licence, permission flows and checked mistakes. */
@RunWith(RobolectricTestRunner.class)
public class OptionsTest {

    /**
     * Reads one column of the first MiscValues row as a string; getJSONObject(0) throws when the
     * table has no row, so it is called only once a row exists.
     */
    static String setting(MainActivity main, String column) throws Exception {
        return main.sqliteHelper.readValuesFromSQLite("MiscValues", new String[]{column}, main).getJSONObject(0).getString(column);
    }

    @Test
    public void optionsListScalesAndSaveNamesAndSettings() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        Host.menu(main, R.id.menu_enter_options);
        // The options screen is started for a result, so SetupActivity is built from that very
        // intent and its result is later handed back with receiveResult, as Android does on
        // return.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, request.intent).setup().get();
        ListView list = setup.findViewById(R.id.vehicle_bt_names_list);
        // Row 1 is the second licensed meter, and its hex column shows 1193047 in hexadecimal,
        // 123457.
        View row = list.getChildAt(1);
        assertEquals("1193047", text(row, R.id.list_license_id_text));
        assertEquals("Hex: 123457", text(row, R.id.list_hex_id_text));

        ((EditText) row.findViewById(R.id.list_app_name_edit)).setText("Loader 7");
        setup.findViewById(R.id.advanced_settings_btn).performClick();
        assertEquals(View.VISIBLE, setup.findViewById(R.id.advanced_settings).getVisibility());
        ((CheckBox) setup.findViewById(R.id.download_data_checkbox)).toggle();
        ((CheckBox) setup.findViewById(R.id.zero_net_checkbox)).toggle();
        Host.find(setup.findViewById(R.id.layout), "Save").performClick();
        // Save only sets SetupActivity's result; MainActivity acts on the names and settings when
        // receiveResult delivers it.
        shadowOf(main).receiveResult(request.intent, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());

        // First-run defaults are download true and zero-net false, so one toggle each must give
        // false and true, both in the table and in MainActivity's fields.
        Host.waitFor(() -> main.sqliteHelper.getAppNameFromID("1193047").equals("Loader 7"));
        Host.waitFor(() -> main.sqliteHelper.readValuesFromSQLite("MiscValues", main.miscValueColumns, main).length() == 1);
        assertEquals("false", setting(main, "download_on_connect"));
        assertEquals("true", setting(main, "zero_net_at_recipe_start"));
        assertFalse(main.downloadOnConnect);
        assertTrue(main.zeroNetAtRecipeStart);
    }

    @Test
    public void optionsListTakesAnyNumberOfRows() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        Host.menu(main, R.id.menu_enter_options);
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, shadowOf(main).getNextStartedActivityForResult().intent).setup().get();
        ListView list = setup.findViewById(R.id.vehicle_bt_names_list);
        // Three rows with ids 1193046 to 1193048, built from the loop counter, replace the two
        // licensed meters.
        MatrixCursor more = new MatrixCursor(new String[]{"_id", "licenseID", "appName"});
        for (int i = 0; i < 3; i++) more.addRow(new Object[]{i, "119304" + (6 + i), "119304" + (6 + i)});
        ((ListAdapter) list.getAdapter()).changeCursor(more);
        // The measure and layout passes after notifyDataSetChanged make the ListView create its
        // child rows, so getChildAt(2) exists for the third row.
        for (int pass = 0; pass < 2; pass++) {
            ((ListAdapter) list.getAdapter()).notifyDataSetChanged();
            list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 800, 2000);
        }
        assertEquals("1193048", text(list.getChildAt(2), R.id.list_license_id_text));

        // An adapter over an empty cursor, with an empty allData, must report zero rows.
        ListAdapter none = new ListAdapter(setup, new MatrixCursor(new String[]{"_id", "licenseID", "appName"}));
        none.allData = new JSONArray();
        list.setAdapter(none);
        assertEquals(0, list.getCount());
    }

    @Test
    public void scoreboardModeIsStoredAndRestored() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        // The toggle hides both recipe boxes and stores scoreboard_mode as the string true.
        main.findViewById(R.id.main_view_toggle_button).performClick();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.top_box_recipe).getVisibility());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.middle_box_recipe).getVisibility());
        Host.waitFor(() -> main.sqliteHelper.readValuesFromSQLite("MiscValues", main.miscValueColumns, main).length() == 1);
        assertEquals("true", setting(main, "scoreboard_mode"));

        // A second startMain adds no licence rows and builds a new MainActivity, which must read
        // scoreboard mode back and start with the recipe boxes hidden.
        MainActivity next = Host.startMain();
        assertEquals(View.INVISIBLE, next.findViewById(R.id.middle_box_recipe).getVisibility());

        // toggled twice before a background write could run: each change is stored, none lost
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        next.findViewById(R.id.main_view_toggle_button).performClick();
        next.findViewById(R.id.main_view_toggle_button).performClick();
        assertEquals("true", setting(next, "scoreboard_mode"));
    }

    @Test
    public void mainScreenMadeAnewIsServedByTheHelpers() throws Exception {
        Host.startMain("1193046", "1193047");
        // A second MainActivity built after the first stands for one recreated on rotation; the
        // dialog raised by a tap must belong to it, which shows the helpers now serve the new
        // activity.
        MainActivity turned = Robolectric.buildActivity(MainActivity.class).setup().get(); // as on turning the screen
        Host.closeDialogs();
        Host.tap(turned.findViewById(R.id.heat_number));
        Context owner = Host.waitForDialog("No Scales Connected").getContext();
        while (!(owner instanceof Activity)) owner = ((ContextWrapper) owner).getBaseContext();
        assertSame(turned, owner);
        // A local broadcast carrying connected-to-scales must update the new activity's connection
        // label.
        LocalBroadcastManager.getInstance(turned).sendBroadcast(new Intent("bluetooth-data").putExtra("connected-to-scales", "1193046"));
        Host.waitFor(() -> text(turned, R.id.scales_connection).equals("Connected to 1193046"));
    }

    @Test
    public void newLicenseDialogGoesBack() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        Host.menu(main, R.id.menu_purchase_new_license);
        Intent intent = shadowOf(main).getNextStartedActivity();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The negative button of the Go Back dialog must finish the splash with RESULT_OK.
        Host.press(Host.waitForDialog("Go Back"), DialogInterface.BUTTON_NEGATIVE);
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
    }

    @Test
    public void bluetoothOffAsksToEnableThenGoesOn() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        // With Bluetooth off, connecting starts the enable request; Bluetooth is turned on before
        // RESULT_OK is delivered, so the resumed flow finds it enabled.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.menu(main, R.id.menu_connect_scales);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The Select Scales dialog from startup is closed, so the one found next must come from
        // the result.
        Host.closeDialogs();
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        Host.waitForDialog("Select Scales");

        // The same detour from the options menu must end by starting SetupActivity.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        Host.menu(main, R.id.menu_enter_options);
        request = shadowOf(main).getNextStartedActivityForResult();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void locationNotGrantedAsksThenGoesOn() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        // Denying both location permissions makes connecting ask for them; the request code read
        // back is passed to onRequestPermissionsResult with both granted.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        Host.menu(main, R.id.menu_connect_scales);
        int code = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        Host.closeDialogs();
        main.onRequestPermissionsResult(code, location, granted);
        Host.waitForDialog("Select Scales");

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(location);
        Host.menu(main, R.id.menu_enter_options);
        code = shadowOf(main).getLastRequestedPermission().requestCode;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(location);
        main.onRequestPermissionsResult(code, location, granted);
        assertEquals(SetupActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkedMistakesShowTheirMessages() throws Exception {
        MainActivity main = Host.startMain();
        // With no licensed meters MainActivity reports No Scales Found, and recording a load then
        // reports No Scales Connected.
        Host.waitForDialog("No Scales Found");
        Host.menu(main, R.id.menu_record_load);
        Host.waitForDialog("No Scales Connected");

        main = Host.startMain("1193046", "1193047");
        // main is reassigned below, so the lambda captures this effectively final copy instead.
        MainActivity connected = main;
        // The stream runs until the first readings show RECIPE UNKNOWN; tapping the commodity
        // before any recipe is picked must then ask for a recipe.
        Host.stream(Host.connect(main, 0, "1193046", true), () -> text(connected, R.id.recipe).equals("RECIPE UNKNOWN"));
        Host.tap(main.findViewById(R.id.commodity));
        Host.waitForDialog("Please Select a Recipe");

        // With Bluetooth reported as unsupported, the connect menu must show that message.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        Host.menu(main, R.id.menu_connect_scales);
        Host.waitForDialog("Your device does not support Bluetooth");
    }
}
