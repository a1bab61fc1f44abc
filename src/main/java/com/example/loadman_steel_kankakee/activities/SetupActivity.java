package com.example.loadman_steel_kankakee.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.adapters.ListAdapter;
import com.example.loadman_steel_kankakee.network.BluetoothService;
import com.example.loadman_steel_kankakee.utils.DialogHelper;
import com.example.loadman_steel_kankakee.utils.SQLiteHelper;

import org.json.JSONArray;

import java.util.Set;

public class SetupActivity extends AppCompatActivity {
    private ListAdapter adapter;
    private boolean mBound;
    private DialogHelper dialogHelper;
    private SQLiteHelper sqLiteHelper;
    public String currentMinLoad = "";
    public boolean downloadOnConnect;
    public boolean zeroNetAtRecipeStart;
    private Messenger mService = null;

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            mBound = false;
        }
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = new Messenger(service);
            mBound = true;
        }
    };

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            Set<String> keys = extras.keySet();
            for (String key : keys) {

            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        initHelpers();

        Intent intent = getIntent();
        initSetupLayout(intent);


        Intent bindIntent = new Intent(SetupActivity.this, BluetoothService.class);
        bindService(bindIntent, mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("bluetooth-data"));
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onStop unbound the service; binding again lets a save after returning reach it.
        bindService(new Intent(SetupActivity.this, BluetoothService.class), mConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (mBound) {
            unbindService(mConnection);
            mBound = false;
        }
    }

    @Override
    protected void onPause() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        super.onPause();
    }

    //this function is called in the onCreate method. Its purpose is to initialize the "Setup" layout
    //with the elements appropriate to the specific change the user wants to make to the application's settings
    private void initSetupLayout(Intent intent) {
        Bundle extras = intent.getExtras();
        String layoutName = extras.getString(getString(R.string.action_settings));

        if (layoutName.equals(getString(R.string.vehicle_setup))) {
            setContentView(R.layout.setup);
            initSetupDeviceList();

            downloadOnConnect = Boolean.parseBoolean(extras.getString (getString(R.string.action_download_on_connect)));
            CheckBox cb = (CheckBox) findViewById(R.id.download_data_checkbox);
            cb.setChecked(downloadOnConnect);

            zeroNetAtRecipeStart = Boolean.parseBoolean(extras.getString (getString(R.string.action_zero_net_on_recipe_start)));
            cb = (CheckBox) findViewById(R.id.zero_net_checkbox);
            cb.setChecked(zeroNetAtRecipeStart);

            findViewById(R.id.advanced_settings).setVisibility(View.INVISIBLE);

        } else if (layoutName.equals(getString(R.string.menu_change_heat_number))) {
            setContentView(R.layout.heat_number);

        } else if (layoutName.equals(getString(R.string.menu_change_load_target))) {
            setContentView(R.layout.load_target);

        } else if (layoutName.equals(getString(R.string.menu_change_min_load))) {
            setContentView(R.layout.min_load);
            this.currentMinLoad = extras.getString(getString(R.string.action_current_number));
            EditText minLoadEdit = (EditText) findViewById(R.id.min_load_edit);
            minLoadEdit.setText(this.currentMinLoad);
        }

        LinearLayout layout = (LinearLayout) findViewById(R.id.layout);
        setupUI(layout);
    }


    //this function is called in the initSetupLayout() sub-function. It configures the list view
    //that will show all of the application's available bluetooth devices
    private void initSetupDeviceList() {

        String selectSQL = "SELECT * FROM LicenseData";
        SQLiteOpenHelper mDbHelper = sqLiteHelper.getDBHelper("LicenseData", getApplicationContext());
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        Cursor cursor = db.rawQuery(selectSQL, null);

        ListView listView = (ListView) findViewById(R.id.vehicle_bt_names_list);
        String[] columns = {"licenseID", "appName"};
        JSONArray allData = sqLiteHelper.readValuesFromSQLite("LicenseData", columns, getApplicationContext());
        adapter = new ListAdapter(this, cursor);
        adapter.allData = allData;

        if (allData.length() > 0)
            listView.setAdapter(adapter);
        else
            dialogHelper.showAlert ("No Devices Found", 40);
    }

    protected void initHelpers() {
        //here we initialize our db and ui
        sqLiteHelper = SQLiteHelper.getInstance(this);
        dialogHelper = DialogHelper.getInstance(this);
    }

    //this function is called at the end of the user's input of a new vehicle name on the vehicle_setup page
    public void saveBluetoothDeviceData(View view) {
        sqLiteHelper.dropSQLiteTable("LicenseData");
        JSONArray data = adapter.allData;
        sqLiteHelper.writeDataToSQLite(data, "LicenseData", getApplicationContext());
        saveAdvancedSettings ();
    }

    //this function is called at the end of the user's input of a new heat number on the change_heat_number page
    public void saveHeatNumber(View view) {
        EditText heatNumberEdit = (EditText) findViewById(R.id.heat_number_edit);
        String newHeatNumber = heatNumberEdit.getText().toString();
        sendMessageToBTService(BluetoothService.CHANGE_HEAT_NUMBER, newHeatNumber);
        setResult(Activity.RESULT_OK);
        finish();
    }

    //this function is called at the end of the user's input of a new load target on the change_load_target page
    public void saveLoadTarget(View view) {
        EditText loadTargetEdit = (EditText) findViewById(R.id.load_taregt_edit);
        String newLoadTarget = loadTargetEdit.getText().toString();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(MainActivity.CHANGE_LOAD_TARGET,newLoadTarget);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    //this function is called at the end of the user's input of a new min load on the change_min_load page
    public void saveMinLoad(View view) {
        EditText minLoadEdit = (EditText) findViewById(R.id.min_load_edit);
        String newMinLoad = minLoadEdit.getText().toString();
        Intent returnIntent = new Intent();
        returnIntent.putExtra(MainActivity.CHANGE_MIN_LOAD,newMinLoad);
        setResult(Activity.RESULT_OK,returnIntent);
        finish();
    }

    public void saveAdvancedSettings ()
    {
        CheckBox cb = (CheckBox) findViewById(R.id.download_data_checkbox);
        String downloadOnConnectString = "" + cb.isChecked();
        cb = (CheckBox) findViewById(R.id.zero_net_checkbox);
        String zeroOnRecipeStartCheckbox = "" + cb.isChecked();


        Intent returnIntent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString (MainActivity.CHANGE_DOWNLOAD_ON_CONNECT, downloadOnConnectString);
        bundle.putString (MainActivity.CHANGE_ZERO_NET_AT_RECIPE_START, zeroOnRecipeStartCheckbox);
        returnIntent.putExtras(bundle);
        setResult(Activity.RESULT_OK, returnIntent);
        finish();

    }

    public void sendMessageToBTService (int messageType, String messageText)
    {
        Message msg = Message.obtain (null, messageType, messageText);
        try {
            mService.send (msg);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void toggleAdvancedSettings(View view)
    {
        if (findViewById(R.id.advanced_settings).getVisibility() == View.VISIBLE) {
            findViewById(R.id.advanced_settings).setVisibility(View.INVISIBLE);
            findViewById(R.id.vehicle_bt_names_list).setVisibility(View.VISIBLE);
            findViewById(R.id.setup_bt_name_label).setVisibility(View.VISIBLE);
            findViewById(R.id.setup_app_name_label).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.advanced_settings_btn)).setText ("Advanced Settings");
        }
        else {
            findViewById(R.id.advanced_settings).setVisibility(View.VISIBLE);
            findViewById(R.id.vehicle_bt_names_list).setVisibility(View.INVISIBLE);
            findViewById(R.id.setup_bt_name_label).setVisibility(View.INVISIBLE);
            findViewById(R.id.setup_app_name_label).setVisibility(View.INVISIBLE);
            ((Button) findViewById(R.id.advanced_settings_btn)).setText ("Go Back");
        }
    }

    //This function will configure each of the elements of a layout page (such as text boxes, buttons,
    //etc.) to hide the keyboard if the user touches outside of that element
    //specifically, for any element other than edit text boxes, an on touch listener is set
    //which will hide the keyboard when the user touches it
    public void setupUI(View view) {
        //if the element is not an edit text box (the user should not have to touch a non-editable box to show the keyboard)
        //touching this box will hide the keyboard instead
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideSoftKeyboard(SetupActivity.this);
                    return false;
                }
            });
        }
        //if this element is a view group, then look at all of its children and call setupUI() on each of them
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View innerView = ((ViewGroup) view).getChildAt(i);
                setupUI(innerView);
            }
        }
    }

    //This function hides the keyboard
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View currentFocus = activity.getCurrentFocus();
        if (currentFocus == null) {
            return;
        }
        inputMethodManager.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
    }

}
