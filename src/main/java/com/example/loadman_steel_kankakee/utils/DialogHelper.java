/*
 * Builds and shows the app's styled dialogs over one activity: alerts that hide themselves, yes/no
 * questions that send commands to the Bluetooth service, and list pickers whose chosen index goes
 * to the main activity's click handler. One shared instance holds the activity and the SQLite and
 * draw helpers, which are fetched when the instance is built. showScalesSelect checks Bluetooth
 * support, whether Bluetooth is on and location permission, in that order, before it reads the
 * saved scales from SQLite and passes their names to showSelectDialog. Each dialog that is shown
 * has its window widened to 800.
 */
package com.example.loadman_steel_kankakee.utils;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.view.ContextThemeWrapper;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.example.loadman_steel_kankakee.network.BluetoothService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DialogHelper {
    /**
     * Timer of the latest showAlert call; the OK button cancels it so the auto-hide does not fire.
     */
    Timer alertTimer;
    /**
     * Latest alert from showAlert; a hideAlertTask captures it when the task is constructed.
     */
    AlertDialog alertDialog;
    private Activity activity;
    private SQLiteHelper sqliteHelper;
    private MainDrawHelper mainDrawHelper;
    private static DialogHelper instance = null;
    private DialogHelper(Activity activity) {
        this.activity = activity;
        this.initHelpers();
    }
    /**
     * Each new MainActivity, such as one made anew on rotation, gets a new instance; other
     * activities share the main screen's one.
     */
    public static DialogHelper getInstance(Activity activity){
        // A MainActivity unlike the stored one replaces the instance, so the helpers are fetched
        // again for it; any other activity gets the existing instance unchanged.
        if(instance == null || (activity instanceof MainActivity && instance.activity != activity)){
            instance = new DialogHelper(activity);
            return instance;
        }
        return instance;
    }
    protected void initHelpers() {
        sqliteHelper = SQLiteHelper.getInstance(this.activity);
        // The draw helper is looked up through the activity cast to MainActivity.
        mainDrawHelper = MainDrawHelper.getInstance((MainActivity) this.activity);
    }
    /**
     * Shows a one-button alert that closes itself after 3000 ms unless OK closes it first.
     */
    public void showAlert(String errorMessage, int errorFontSize) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setCustomTitle(this.getDialogTitle(errorMessage, errorFontSize));
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertTimer.cancel();
            }
        });
        alertDialog = dialog.create();
        alertDialog.show();
        // Buttons and the window are styled after show(), because AlertDialog builds them while it
        // is being shown.
        Button okBtn = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        okBtn.setTextSize(30);
        okBtn.setWidth(800);
        okBtn.setBackgroundResource(R.color.darkerGray);
        // The current attributes are copied first so that only the width changes and the rest of
        // the window setup is kept.
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = 800;
        alertDialog.getWindow().setAttributes(layoutParams);
        //hide the alert after 3 seconds
        this.alertTimer = new Timer();
        this.alertTimer.schedule(new hideAlertTask(), 3000);
    }
    public void showScalesSelect() {
        // Each failed check asks the user or shows an alert and returns without a list; the list
        // appears only when all three checks pass.
        if (((MainActivity)activity).deviceHasBluetoothAdapter() == true) {
            if (((MainActivity)activity).deviceBluetoothEnabled()) {
                if (((MainActivity)activity).appHasLocationPermissions()) {
                    JSONArray savedScaleData = sqliteHelper.readScaleDataFromSQLite();
                    ((MainActivity)activity).licenseIDs = new ArrayList<String>();
                    ((MainActivity)activity).appNames = new ArrayList<String>();
                    // Both strings are read before either is added, so a record missing a key is
                    // skipped whole and index i in appNames matches index i in licenseIDs, which
                    // lets the picked index find the license.
                    for (int i = 0; i < savedScaleData.length(); i++) {
                        JSONObject savedScaleObj = null;
                        try {
                            savedScaleObj = savedScaleData.getJSONObject(i);
                            String appName = savedScaleObj.getString("appName");
                            String licenseID = savedScaleObj.getString("licenseID");
                            ((MainActivity)activity).appNames.add(appName);
                            ((MainActivity)activity).licenseIDs.add(licenseID);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    // An empty list makes showSelectDialog show "No Scales Found" and no picker.
                    this.showSelectDialog(((MainActivity)activity).appNames, "Scales", MainActivity.SCALES_CONNECT_MSG);
                } else {
                    ((MainActivity)activity).askForLocationPermissions(false);
                }
            } else {
                ((MainActivity)activity).askToEnableBluetooth(false);
            }
        } else {
            this.showAlert("Your device does not support Bluetooth", 50);
        }
    }
    /**
     * Only the positive button sends a command, chosen by action; the negative button acts only
     * for "no-signal-from-scales" and otherwise just closes the dialog.
     */
    public void showAlertQuestion(final String message, String positiveBtnText, String negativeBtnText, final String action) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.activity);
        dialog.setCustomTitle(this.getDialogTitle(message, 30));
        dialog.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // An action that matches none of these constants closes the dialog without sending
                // anything.
                if (action.equals(MainActivity.ZERO_LOAD)) {
                    ((MainActivity)activity).sendMessageToBTService(BluetoothService.ZERO_LOAD, "");
                } else if (action.equals(MainActivity.ZERO_TOTAL)) {
                    ((MainActivity)activity).sendMessageToBTService(BluetoothService.ZERO_TOTAL, "");
                    ((MainActivity)activity).justClickedZeroTotalBtn = true;
                } else if (action.equals(MainActivity.ZERO_NET)) {
                    ((MainActivity)activity).sendMessageToBTService(BluetoothService.ZERO_NET, "");
                }else if (action.equals(MainActivity.DISCONNECT)) {
                    ((MainActivity)activity).sendMessageToBTService(BluetoothService.DISCONNECT, "");
                    mainDrawHelper.toggleDataMessages(true, false, false, false);
                }
            }
        });
        dialog.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Refusing on the no-signal question still disconnects, with the same message
                // toggle as the disconnect action.
                if (action.equals("no-signal-from-scales")) {
                    mainDrawHelper.toggleDataMessages(true, false, false, false);
                    ((MainActivity)activity).sendMessageToBTService(BluetoothService.DISCONNECT, "");
                }

            }
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
        Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
        Button cancelButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        positiveButton.setTextSize(30);
        positiveButton.setWidth(360);
        cancelButton.setTextSize(30);
        cancelButton.setWidth(360);
        // The left and right border drawables give the two 360-wide buttons a shared edge inside
        // the 800-wide window.
        positiveButton.setBackgroundResource(R.drawable.dialog_border_left);
        cancelButton.setBackgroundResource(R.drawable.dialog_border_right);
        WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
        layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
        layoutParams.width = 800;
        alertDialog.getWindow().setAttributes(layoutParams);
    }
    /**
     * Items must be CharSequences, because each is cast when the array is filled. id is passed
     * unchanged to handleDialogSelect together with the index that was clicked.
     */
    public void showSelectDialog(List listToShow, final String subjectType, final String id) {
        CharSequence[] textArray = new CharSequence[listToShow.size()];
        for (int i = 0; i < listToShow.size(); i++) {
            textArray[i] = (CharSequence) listToShow.get(i);
        }
        Context contextThemeWrapper = new ContextThemeWrapper(this.activity, R.style.AlertDialogCustom);
        AlertDialog.Builder dialog = new AlertDialog.Builder(contextThemeWrapper);
        // An empty subjectType gives no title and no "none found" alert, so an empty list then
        // shows nothing at all.
        if (!subjectType.equals("")) {
            // The plural adds "s", except for "Scales": "Commoditie" gives "No Commodities Found",
            // while "Scales" gives "No Scales Found".
            if (listToShow.size() == 0) {
                if (!subjectType.equals("Scales")) {
                    this.showAlert("No " + subjectType + "s Found", 50);
                } else {
                    this.showAlert("No " + subjectType + " Found", 50);
                }
            } else {
                // "Commoditie" is spelled so that the plural above reads correctly; the title here
                // spells "Commodity" itself.
                if (subjectType.equals("Commoditie")) {
                    dialog.setCustomTitle(this.getDialogTitle("Select a Commodity for " + ((MainActivity)activity).currentRecipe, 40));
                } else if (subjectType.equals("Option")) {
                    dialog.setCustomTitle(this.getDialogTitle("Select an " + subjectType + " for " + ((MainActivity)activity).currentScales, 40));
                } else if (!subjectType.equals("Scales")) {
                    dialog.setCustomTitle(this.getDialogTitle("Select a " + subjectType, 40));
                } else {
                    dialog.setCustomTitle(this.getDialogTitle("Select " + subjectType, 40));
                }
            }
        }
        dialog.setItems(textArray, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                ((MainActivity)activity).clickEventHelper.handleDialogSelect(which, id);
            }
        });
        // With no items the builder is dropped and no picker is created.
        if (listToShow.size() > 0) {
            AlertDialog alertDialog = dialog.create();
            // The list view is styled before show() so the dividers are drawn from the start.
            ListView list = alertDialog.getListView();
            list.setDivider(new ColorDrawable(Color.LTGRAY));
            list.setDividerHeight(2);
            list.setOverscrollFooter(new ColorDrawable(Color.TRANSPARENT));
            list.setFooterDividersEnabled(false);
            alertDialog.show();
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(alertDialog.getWindow().getAttributes());
            layoutParams.width = 800;
            alertDialog.getWindow().setAttributes(layoutParams);
        }
    }
    /**
     * Builds the custom title view that the dialogs above use: padded text in the highlight colour
     * over a blue bottom border, at the given text size.
     */
    public TextView getDialogTitle(String title, int size) {
        TextView dialogTextView = new TextView(this.activity);
        dialogTextView.setTextSize(size);
        dialogTextView.setBackground(this.activity.getResources().getDrawable(R.drawable.border_bottom_blue));
        dialogTextView.setText(title);
        dialogTextView.setPadding(20, 20, 20, 20);
        dialogTextView.setTextColor(this.activity.getResources().getColor(R.color.highlight));

        return dialogTextView;
    }

    /**
     * Runs on the timer's thread 3000 ms after showAlert.
     */
    public class hideAlertTask extends TimerTask {
        // The alert and timer of this task, which a newer alert does not replace.
        final AlertDialog dialog = alertDialog;
        final Timer timer = alertTimer;
        public void run() {
            timer.cancel(); // its thread ends after this task
            // Dismissing must happen on the UI thread, so it is posted to the activity.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // The alert may already be gone, for example after a back press, which closes
                    // it without cancelling the timer.
                    if (dialog.isShowing() == true) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

}
