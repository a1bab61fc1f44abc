/*
 * Runs the main weighing screen: it wires the toolbar and navigation drawer, loads saved settings
 * from the MiscValues table, and starts and binds BluetoothService. Once the service connects, the
 * scale selection dialog opens, and later commands go to the service through a Messenger as an int
 * type plus a string. While the activity is resumed, "bluetooth-data" broadcasts are passed to the
 * receiver helper. Setup and number-entry screens return their values through onActivityResult,
 * which stores or forwards them. Helpers get this activity and reach its public fields and
 * methods, so the fields here act as shared screen state.
 */
package com.example.loadman_steel_kankakee.activities;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.network.BluetoothService;
import com.example.loadman_steel_kankakee.utils.BroadcastReceiverHelper;
import com.example.loadman_steel_kankakee.utils.ClickEventHelper;
import com.example.loadman_steel_kankakee.utils.DialogHelper;
import com.example.loadman_steel_kankakee.utils.MainDrawHelper;
import com.example.loadman_steel_kankakee.utils.SQLiteHelper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener {

    public List<String> licenseIDs;
    public List<String> appNames;
    /**
     * Request codes come in pairs for two flows: the plain codes resume the scale selection
     * dialog, and the _SETUP codes resume startSetupActivity once Bluetooth is on or permission is
     * granted.
     */
    private static final int REQUEST_ENABLE_BT_CODE = 1011;
    private static final int REQUEST_ENABLE_FINE_LOCATION_FOR_BT = 1012;
    private static final int REQUEST_ENABLE_BT_CODE_SETUP = 1013;
    private static final int REQUEST_ENABLE_FINE_LOCATION_FOR_BT_SETUP = 1014;

    /**
     * Public string keys; CHANGE_DOWNLOAD_ON_CONNECT, CHANGE_ZERO_NET_AT_RECIPE_START and
     * CHANGE_LOAD_TARGET are read here as extras keys in returned results.
     */
    public static String SCALES_CONNECT_MSG = "scales-connect-msg";
    public static String ZERO_WEIGHT = "zero-weight";
    public static String ZERO_LOAD = "zero-load";
    public static String ZERO_TOTAL = "zero-total";
    public static String ZERO_NET = "zero-net";

    public static String SELECT_COMMODITY = "select-commodity";
    public static String SELECT_PILE = "select-pile";
    public static String SELECT_RECIPE = "select-recipe";
    public static String DISCONNECT = "disconnect";
    public static String CHANGE_MIN_LOAD = "change-min-load";
    public static String CHANGE_DOWNLOAD_ON_CONNECT = "download-on-connect";
    public static String CHANGE_LOAD_TARGET = "change-min-load";
    public static String CHANGE_ZERO_NET_AT_RECIPE_START = "zero-net-at-recipe-start";
    public static String RECIPE_UNKNOWN = "RECIPE UNKNOWN";
    public static String COMMODITY_UNKNOWN = "COM UNKNOWN";
    public static String END_RECIPE = "END CHARGE  #";
    public static String START_RECIPE = "START CHARGE  #";

    // values to keep track of and retrieve from sqlite db
    public List<String> zeroWeightOptions;
    /**
     * Current selections all start as empty strings rather than null, so they can be compared or
     * shown before anything is chosen.
     */
    public String currentScales = "";
    public String currentCommodity = "";
    public String currentPile = "";
    public String currentRecipe = "";
    public String currentLicenseID = "";
    public String previousLicenseID = "";

    /**
     * currentMinLoad comes from the min_load column, or from the default 1000 on first run.
     */
    public int currentMinLoad;
    public int currentTotal;
    public Button recordLoad;

    /**
     * Flags shared with the helpers; only downloadedData starts true. downloadOnConnect and
     * zeroNetAtRecipeStart are loaded from SQLite at startup and replaced by the setup screen's
     * result.
     */
    public boolean downloadedData = true;
    public boolean recordLoadEventReceived;
    public boolean justClickedZeroTotalBtn;
    public boolean justEndedRecipe;
    public boolean changedTargetWeightManually = false;
    public boolean zeroingWeights;
    public boolean reconnecting;
    public boolean downloadOnConnect;
    public boolean zeroNetAtRecipeStart;

    // Messenger for communicating with the service.
    private Messenger mService = null;
    /**
     * True only between onServiceConnected and either onServiceDisconnected or onStop; it guards
     * unbindService, which throws IllegalArgumentException for a connection that is not bound.
     */
    private boolean mBound;

    public ClickEventHelper clickEventHelper;
    public DialogHelper dialogHelper;
    public BroadcastReceiverHelper receiverHelper;
    public SQLiteHelper sqliteHelper;
    public MainDrawHelper mainDrawHelper;
    public Menu menu;
    /**
     * Request code for the setup screen; it must not equal the other request codes or
     * BluetoothService.CHANGE_LOAD_TARGET, since all of them are case labels in one switch and
     * duplicates would not compile.
     */
    final int MAIN_SETUP_CODE = 6;

    /**
     * Parallel arrays: default i seeds column i, so min_load gets "1000" and download_on_connect
     * gets "true". Both arrays must keep the same length and order.
     */
    public String[] miscValueColumns = {"min_load", "scoreboard_mode", "download_on_connect", "zero_net_at_recipe_start"};
    public String[] miscValueDefaults = {"1000", "false", "true", "false"};

    /**
     * Class for interacting with the main interface of the service.
     */
    private ServiceConnection mConnection = new ServiceConnection() {

        // Called when the service's connection drops unexpectedly; clearing mService stops later
        // code from reusing the dead Messenger.
        public void onServiceDisconnected(ComponentName className) {
            mService = null;
            mBound = false;
        }

        // The scale selection dialog opens on every (re)connection, so picking a scale is always
        // the first step once the service can receive messages.
        public void onServiceConnected(ComponentName className, IBinder service) {
            mService = new Messenger(service);
            mBound = true;

            dialogHelper.showScalesSelect();
        }
    };

    /**
     * Runs on the main thread for each local broadcast; all decoding of the intent is left to
     * receiverHelper.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            receiverHelper.handleIntent(intent);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before the init steps use findViewById, and
        // initHelpers must run before initMiscValues because that step reads through sqliteHelper.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        //fix icon color
        navigationView.setItemIconTintList(null);

        initHelpers();

        initMiscValues();

        initZeroWeightOptions();

        mainDrawHelper.toggleDataMessages(true, false, true, true);

        //hide the progress wheels
        findViewById(R.id.main_wheel).setVisibility(View.INVISIBLE);
        findViewById(R.id.record_load_wheel).setVisibility(View.INVISIBLE);

        // Kept as a field so helpers can reach the record button without looking it up again.
        recordLoad = (Button) findViewById(R.id.record_load_btn);

        // Bind to the service
        startService(new Intent(this, BluetoothService.class));

        Intent intent = new Intent(this, BluetoothService.class);
        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered here and removed in onPause, so broadcasts are handled only while the screen
        // is in the foreground. The action string must match the one the sender broadcasts.
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(mMessageReceiver,
                        new IntentFilter("bluetooth-data"));
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Unbind from the service
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this)
                .unregisterReceiver(mMessageReceiver);
        // Cleared on pause so that a record-load event seen before leaving does not count after
        // the screen comes back.
        recordLoadEventReceived = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Back first closes an open drawer and leaves the activity only when the drawer is already
        // closed.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each permission code leads back to the flow that asked for it; a denial or an empty
        // result does nothing, so the user must start the action again.
        switch (requestCode) {
            case REQUEST_ENABLE_FINE_LOCATION_FOR_BT: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    dialogHelper.showScalesSelect();
                }
                break;
            }
            case REQUEST_ENABLE_FINE_LOCATION_FOR_BT_SETUP: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetupActivity();
                }
                break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are ignored; the setup and load target branches expect data and its
        // extras to be present.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_ENABLE_BT_CODE: {
                    dialogHelper.showScalesSelect();
                    break;
                }
                case REQUEST_ENABLE_BT_CODE_SETUP: {
                    startSetupActivity();
                    break;
                }
                case MAIN_SETUP_CODE: {
                    // Both values arrive as strings and are stored as text first, then parsed.
                    // Boolean.parseBoolean gives true only for "true" ignoring case, and gives
                    // false for null or any other text.
                    Bundle extras = data.getExtras();

                    String columns[] = {"download_on_connect", "zero_net_at_recipe_start"};
                    String values[] = {
                            extras.getString(CHANGE_DOWNLOAD_ON_CONNECT),
                            extras.getString(CHANGE_ZERO_NET_AT_RECIPE_START)
                    };

                    sqliteHelper.updateMiscValues(columns, values);

                    downloadOnConnect = Boolean.parseBoolean(extras.getString(CHANGE_DOWNLOAD_ON_CONNECT));
                    zeroNetAtRecipeStart = Boolean.parseBoolean(extras.getString(CHANGE_ZERO_NET_AT_RECIPE_START));
                    break;
                }
                // This result carries the new target under CHANGE_LOAD_TARGET; it is shown in the
                // view and sent to the meter, not stored in SQLite.
                case BluetoothService.CHANGE_LOAD_TARGET: {
                    Bundle extras = data.getExtras();
                    String loadTarget = extras.getString(CHANGE_LOAD_TARGET);

                    TextView target_value = (TextView) findViewById(R.id.target_weight);
                    target_value.setText(loadTarget);
                    sendMessageToBTService(BluetoothService.CHANGE_LOAD_TARGET, loadTarget);

                    changedTargetWeightManually = true;
                    break;
                }
            }
        }
    }

    @Override
    public boolean onNavigationItemSelected(MenuItem item) {

        // The menu item id is turned into its decimal string (an id of 7 becomes "7") before the
        // click helper matches it.
        clickEventHelper.handleMenuSelect(item.getItemId() + "");

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(GravityCompat.START);
        return true;
    }

    private void initHelpers() {
        receiverHelper = BroadcastReceiverHelper.getInstance(this);
        clickEventHelper = ClickEventHelper.getInstance(this);
        sqliteHelper = SQLiteHelper.getInstance(this);
        dialogHelper = DialogHelper.getInstance(this);
        mainDrawHelper = MainDrawHelper.getInstance(this);
    }

    private void initMiscValues() {
        // An empty result means the table has no row yet, which is treated as the first run.
        JSONArray misc = sqliteHelper.readValuesFromSQLite("MiscValues",
                miscValueColumns, getApplicationContext());

        if (misc.length() == 0) {
            // Seeds one row holding all four defaults and sets the fields to the same defaults
            // directly. On this path initMainViews is skipped, so the recipe boxes and toggle icon
            // keep their layout defaults.
            JSONArray data = new JSONArray();
            JSONObject value = new JSONObject();
            try {
                for (int i = 0; i < miscValueColumns.length; i++) {
                    value.put(miscValueColumns[i], miscValueDefaults[i]);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            data.put(value);
            sqliteHelper.writeDataToSQLite(data, "MiscValues", getApplicationContext());

            downloadOnConnect = true;
            currentMinLoad = 1000;
            zeroNetAtRecipeStart = false;
        } else {
            // Each step below reads its own column again and uses only the first row returned.
            initMainViews();
            initMinLoad();
            initDownloadOnConnect();
            initZeroNetAtRecipeStart();
        }
    }

    /**
     * When scoreboard_mode is "true", both recipe boxes become INVISIBLE, which keeps their space
     * in the layout, and the toggle shows the recipe icon. Any other value shows the boxes and the
     * scoreboard icon.
     */
    private void initMainViews() {
        try {
            JSONArray scoreboard_mode_data = sqliteHelper.readValuesFromSQLite("MiscValues",
                    new String[]{"scoreboard_mode"}, getApplicationContext());

            if (scoreboard_mode_data.length() > 0) {
                //containers to be hidden
                LinearLayout recipe_top_box = (LinearLayout) findViewById(R.id.top_box_recipe);
                LinearLayout recipe_middle_box = (LinearLayout) findViewById(R.id.middle_box_recipe);
                //main toggle button
                ImageView main_view_toggle_button = (ImageView) findViewById(R.id.main_view_toggle_button);
                //value from sqlite db
                boolean scoreboard_mode = Boolean.parseBoolean(
                        scoreboard_mode_data.getJSONObject(0).getString("scoreboard_mode")
                );

                if (scoreboard_mode) {
                    recipe_top_box.setVisibility(View.INVISIBLE);
                    recipe_middle_box.setVisibility(View.INVISIBLE);
                    main_view_toggle_button.setImageResource(R.drawable.recipe_toggle);
                } else {
                    recipe_top_box.setVisibility(View.VISIBLE);
                    recipe_middle_box.setVisibility(View.VISIBLE);
                    main_view_toggle_button.setImageResource(R.drawable.scoreboard_toggle);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the stored text as a decimal int, so "1000" gives 1000. If no row comes back,
     * currentMinLoad keeps its earlier value.
     */
    private void initMinLoad() {
        try {
            JSONArray minLoad = sqliteHelper.readValuesFromSQLite("MiscValues",
                    new String[]{"min_load"}, getApplicationContext());

            if (minLoad.length() != 0) {
                String load = ((JSONObject) minLoad.get(0)).getString("min_load");
                currentMinLoad = Integer.parseInt(load);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The local array shadows the field of the same name, so the assignment below uses this. to
     * reach the field.
     */
    private void initDownloadOnConnect() {
        try {
            JSONArray downloadOnConnect = sqliteHelper.readValuesFromSQLite("MiscValues",
                    new String[]{"download_on_connect"}, getApplicationContext());

            if (downloadOnConnect.length() != 0) {
                String value = ((JSONObject) downloadOnConnect.get(0)).getString("download_on_connect");
                this.downloadOnConnect = Boolean.parseBoolean(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void initZeroNetAtRecipeStart() {
        try {
            JSONArray zeroNetAtRecipeStart = sqliteHelper.readValuesFromSQLite("MiscValues",
                    new String[]{"zero_net_at_recipe_start"}, getApplicationContext());

            if (zeroNetAtRecipeStart.length() != 0) {
                String value = ((JSONObject) zeroNetAtRecipeStart.get(0)).getString("zero_net_at_recipe_start");
                this.zeroNetAtRecipeStart = Boolean.parseBoolean(value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh list on every call, with the three zero options in the fixed order Load,
     * Total, Net.
     */
    private void initZeroWeightOptions() {
        zeroWeightOptions = new ArrayList<>();
        zeroWeightOptions.add("Zero Load");
        zeroWeightOptions.add("Zero Total");
        zeroWeightOptions.add("Zero Net");
    }

    /**
     * Uses what = messageType and obj = msg. mService is set only in onServiceConnected, so
     * callers must wait until the service is bound; a RemoteException is printed and the message
     * is dropped.
     */
    public void sendMessageToBTService(int messageType, String msg) {
        Message message = Message.obtain(null, messageType, msg);
        try {
            mService.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * BluetoothAdapter.getDefaultAdapter returns null on hardware without Bluetooth, so this check
     * must come before the two methods below, which call the adapter directly.
     */
    public boolean deviceHasBluetoothAdapter() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter != null;
    }

    public boolean deviceBluetoothEnabled() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        return mBluetoothAdapter.isEnabled();
    }

    /**
     * Does nothing if Bluetooth is already on. Otherwise the system prompt's result comes back
     * through onActivityResult under the code that setup picks, which decides which flow resumes.
     */
    public void askToEnableBluetooth(boolean setup) {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (!mBluetoothAdapter.isEnabled()) {
            int code = (setup)
                            ? REQUEST_ENABLE_BT_CODE_SETUP
                            : REQUEST_ENABLE_BT_CODE;
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableBtIntent, code);
        }
    }

    public boolean appHasLocationPermissions() {
        int permissionCheck = ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // Only the coarse permission is checked, though both are requested.
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for both location permissions in one request; the answer arrives in
     * onRequestPermissionsResult under the setup or non-setup code.
     */
    public void askForLocationPermissions(boolean setup) {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.ACCESS_COARSE_LOCATION},
                (setup) ? REQUEST_ENABLE_FINE_LOCATION_FOR_BT_SETUP : REQUEST_ENABLE_FINE_LOCATION_FOR_BT);
    }

    /**
     * Click handlers for the main buttons; each passes straight to the matching clickEventHelper
     * method.
     */
    public void zeroLoad(View view) {
        clickEventHelper.zeroLoad();
    }

    public void zeroTotal(View view) {
        clickEventHelper.zeroTotal();
    }

    public void zeroNet(View view) {
        clickEventHelper.zeroNet();
    }

    public void recordLoad(View view) {
        clickEventHelper.recordLoad();
    }

    public void reconnect(View view) {
        clickEventHelper.reconnect();
    }

    /**
     * Reuses SetupActivity as a number-entry screen: the action_settings extra holds the prompt
     * text and action_current_number pre-fills the value. onActivityResult reads the answer under
     * the given requestCode, for example BluetoothService.CHANGE_LOAD_TARGET.
     */
    public void startChangeNumberActivity(int messageId, int requestCode, String currentValue) {
        Intent intent = new Intent(this, SetupActivity.class);
        Bundle extras = new Bundle();
        extras.putString(getString(R.string.action_settings), getString(messageId));
        extras.putString(getString(R.string.action_current_number), currentValue);
        intent.putExtras(extras);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Checks the adapter, then whether Bluetooth is enabled, then location permission. Each
     * missing step starts a request whose success calls this method again through a _SETUP code,
     * so the screen opens only after all three pass.
     */
    public void startSetupActivity() {
        if (deviceHasBluetoothAdapter()) {
            if (deviceBluetoothEnabled()) {
                if (appHasLocationPermissions()) {
                    Intent setupIntent = new Intent(this, SetupActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString(getString(R.string.action_settings), getString(R.string.vehicle_setup));
                    // Booleans go across as "true" or "false" strings, matching how the result is
                    // parsed in onActivityResult.
                    extras.putString(getString(R.string.action_download_on_connect), downloadOnConnect + "");
                    extras.putString(getString(R.string.action_zero_net_on_recipe_start), zeroNetAtRecipeStart + "");
                    setupIntent.putExtras(extras);
                    startActivityForResult(setupIntent, MAIN_SETUP_CODE);
                } else {
                    askForLocationPermissions(true);
                }
            } else {
                askToEnableBluetooth(true);
            }
        } else {
            dialogHelper.showAlert("Your device does not support Bluetooth", 50);
        }
    }

    /**
     * Opens SplashActivity with the action_license extra set to the download-new-license text and
     * a fade transition. This activity is not finished, so it stays on the back stack.
     */
    public void getNewLicense() {
        Intent intent = new Intent();
        intent.setClass(getApplicationContext(), SplashActivity.class);
        Bundle extras = new Bundle();
        extras.putString(getString(R.string.action_license), getString(R.string.menu_download_new_license));
        intent.putExtras(extras);
        startActivity(intent);
        overridePendingTransition(R.layout.fade_in, R.layout.fade_out);
    }
}
