/*
 * Turns each broadcast Intent from the scales connection into screen updates and state changes on
 * one MainActivity. handleIntent walks every key in the Intent's extras and sends each known key
 * to its own handler. Each handler reads the key's value as a string, writes TextViews through the
 * activity or its mainDrawHelper, and reads or updates fields the activity shares, such as
 * currentScales, currentCommodity, currentRecipe, currentTotal and justEndedRecipe. After every
 * key, handleDownloadingDataOnConnect checks whether all readouts have text and, the first time
 * they do, may ask BluetoothService for a data download. A commodity change after a recipe start
 * can begin a timed zeroing sequence that is driven by two Timers.
 */
package com.example.loadman_steel_kankakee.utils;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.example.loadman_steel_kankakee.network.BluetoothService;
import com.jjoe64.graphview.GraphView;

import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

public class BroadcastReceiverHelper {
    /**
     * Holds the only instance; getInstance replaces it whenever it is passed a different activity
     * object.
     */
    private static BroadcastReceiverHelper instance = null;
    private MainActivity mainActivity;
    private Timer zeroNetTimer;
    private Timer zeroLoadTimer;


    private BroadcastReceiverHelper(MainActivity activity) {
        mainActivity = activity;
    }

    /**
     * One instance per activity: a new activity, such as one made anew on rotation, gets a new
     * instance, and the same activity gets the same one.
     */
    public static BroadcastReceiverHelper getInstance(MainActivity activity) {
        // The test compares references, so two activity objects with equal content still get
        // separate helpers.
        if (instance == null || instance.mainActivity != activity) {
            instance = new BroadcastReceiverHelper(activity);
            return instance;
        }
        else {
            return instance;
        }
    }

    public void handleIntent(Intent intent) {
        String key;
        Bundle bundle = intent.getExtras();
        Set<String> set = bundle.keySet();
        // Every key in the bundle is handled, so an Intent that carries several extras runs
        // several handlers, in the order the key set yields them.
        for(Iterator<String> iter = set.iterator(); iter.hasNext();) {
            key = iter.next();

            if(key.equals("show_setup_scanning")) {
                // Uses the same flag pattern that handleTotalWeight sets after it shows a total.
                mainActivity.mainDrawHelper.toggleDataMessages(false, true, false, false);
            }

            else if(key.equals("hide_setup_scanning")) {
                mainActivity.mainDrawHelper.toggleDataMessages(false, false, true, true);
            }

            else if(key.equals("ask-to-connect-to-scales")) {
                handleAskToConnectToScales();
            }

            else if(key.equals("connecting-to-scales")) {
                handleConnectingToScales();
            }

            else if(key.equals("connected-to-scales")) {
                handleConnectedToScales(bundle, key);
            }

            else if(key.equals("could-not-connect-to-scales")) {
                handleCouldNotConnectToScales();
            }

            else if(key.equals("disconnected-from-scales")) {
                handleDisconnectedFromScales();
            }

            else if(key.equals("no-signal-from-scales")) {
                handleNoSignalFromScales();
            }

            else if(key.equals("Commodity")) {
                handleCommodity(bundle, key);
            }

            else if(key.equals("Recipe")) {
                handleRecipe(bundle, key);
            }

            else if(key.equals("load-weight")) {
                handleLoadWeight(bundle, key);
            }

            else if(key.equals("total-weight")) {
                handleTotalWeight(bundle, key);
            }

            else if(key.equals("distribution-data")) {
                handleDistributionData(bundle, key);
            }

            else if(key.equals("channel-data")) {
                handleChannelData(bundle, key);
            }

            else if(key.equals("heat-number")) {
                handleHeatNumber(bundle, key);
            }

            else if(key.equals("recipe-data")) {
                handleRecipeData(bundle, key);
            }

            // Runs after every key, including keys that match no branch, so the download check
            // sees the state each handler leaves behind.
            handleDownloadingDataOnConnect();
        }
    }

    protected void handleAskToConnectToScales() {
        mainActivity.dialogHelper.showScalesSelect();
    }

    protected void handleConnectingToScales() {
        // show connecting message (takes the place of other messages)
        mainActivity.mainDrawHelper.toggleDataMessages(false,
                false, true, true);
        // The toggle just above clears the other messages first, so this text is the only message
        // shown.
        TextView msg = (TextView) mainActivity.findViewById(R.id.main_msg);
        msg.setText("CONNECTING TO SCALES");
    }

    protected void handleConnectedToScales(Bundle bundle, String key) {
        // The value may be any object; toString turns it into the license text passed on for
        // display.
        String licenseID = bundle.get(key).toString();

        // draw connection view with license number
        mainActivity.mainDrawHelper.connectedToScales(licenseID);
    }

    protected void handleCouldNotConnectToScales() {
        // Could-not-connect and disconnect share this reset of both connection labels, then differ
        // in the messages they show.
        drawNoScalesConnected();

        // hide connection message
        mainActivity.mainDrawHelper.clearConnectionMessage();

        // show alert that no connection could be made
        mainActivity.dialogHelper.showAlert("Could not connect to Scales", 50);

        // clear current scales name
        mainActivity.currentScales = "";
    }

    protected void handleDisconnectedFromScales() {
        drawNoScalesConnected();

        // Unlike a failed connect, a disconnect shows no alert and sets the data messages to a
        // different pattern.
        mainActivity.mainDrawHelper.toggleDataMessages(true, false,
                true, false);

        // clear current scales name
        mainActivity.currentScales = "";
    }

    void drawNoScalesConnected() {
        TextView scalesConnection = (TextView) mainActivity.findViewById(R.id.scales_connection);
        TextView scalesConnectionSB = (TextView) mainActivity.findViewById(R.id.scales_connection_sb);
        scalesConnection.setText("No Scales Connected");
        scalesConnectionSB.setText("No Scales Connected");
    }

    protected void handleNoSignalFromScales() {
        // currentScales is empty after a failed connect or a disconnect, so no-signal notices are
        // ignored until a scales name is set again. The last argument tags the question so its
        // answer can be matched to this case.
        if (!mainActivity.currentScales.equals(""))
            mainActivity.dialogHelper.showAlertQuestion("No signal from " + mainActivity.currentScales,
                    "KEEP LISTENING", "DISCONNECT",
                    "no-signal-from-scales");
    }

    protected void handleCommodity(Bundle bundle, String key) {
        // Commodity updates are ignored while the recipe text still reads RECIPE_UNKNOWN.
        if (!mainActivity.clickEventHelper.getRecipeText().equals(MainActivity.RECIPE_UNKNOWN)) {
            String commodity = bundle.get(key).toString().trim();
            TextView commodityText = (TextView) mainActivity.findViewById(R.id.commodity_text);
            commodityText.setText("COM: ");
            TextView commodityNameText = (TextView) mainActivity.findViewById(R.id.commodity);
            // Right after a recipe ends, the displayed name and target stay as they were, but a
            // change of commodity below is still handled.
            if (!mainActivity.justEndedRecipe) {
                commodityNameText.setText(commodity);
                // A target the user set by hand stays until the next new commodity, where
                // handleNewCommodity resets this flag.
                if(!mainActivity.changedTargetWeightManually) {
                    String target = mainActivity.sqliteHelper.getTargetWeightForCommodity(commodity,
                            mainActivity.currentRecipe.trim());
                    mainActivity.mainDrawHelper.setWeightText(R.id.target_text, R.id.target_weight,
                            R.id.target_lb, "TARGET " + target + " LB");
                }
            }

            // new commodity; handle it and update currentCommodity
            if (!commodity.equals(mainActivity.currentCommodity)) {
                // Reached only when the trimmed name differs from the stored one, so a repeated
                // commodity does nothing more.
                handleNewCommodity(commodity);
            }
        }
    }

    protected void handleNewCommodity(String commodity) {
        try {
            // After a recipe ends, only a START_RECIPE commodity finishes it. Any other commodity
            // makes changeRecipe run again with the current recipe.
            if(mainActivity.justEndedRecipe) {
                // after a recipe has ended, the Start Recipe commodity completes it
                if (commodity.contains(MainActivity.START_RECIPE)) {
                    // The sleeps block the calling thread for 100 ms on each side of the
                    // disconnect message. An interrupt jumps to the catch and skips the state
                    // updates at the end of this method.
                    Thread.sleep(100);
                    mainActivity.sendMessageToBTService(BluetoothService.DISCONNECT, "");
                    Thread.sleep(100);
                    mainActivity.mainDrawHelper.toggleDataMessages(true, false, false, false);
                    mainActivity.dialogHelper.showAlert(mainActivity.currentRecipe + " COMPLETE", 40);
                    mainActivity.findViewById(R.id.record_load_wheel).setVisibility(View.INVISIBLE);
                    mainActivity.justEndedRecipe = false; // reset boolean
                }
                else {
                    mainActivity.clickEventHelper.changeRecipe(mainActivity.currentRecipe.trim());
                }
            }
            else {
                // Zeroing starts only when three things hold: the record-load control is hidden,
                // zeroNetAtRecipeStart is on, and the commodity being left contains START_RECIPE.
                // For example, going from a START_RECIPE commodity to the first real one sends
                // ZERO_NET once.
                if (mainActivity.recordLoad.getVisibility() == View.INVISIBLE &&
                        mainActivity.zeroNetAtRecipeStart && mainActivity.currentCommodity.contains(
                        MainActivity.START_RECIPE)) {
                    mainActivity.sendMessageToBTService(BluetoothService.ZERO_NET, "");
                    setZeroNetTimer();
                }
                // The record-load control is shown every time, which keeps the check above from
                // firing again on the next commodity until something hides it.
                mainActivity.recordLoad.requestFocus();
                mainActivity.recordLoad.setVisibility(View.VISIBLE);
                mainActivity.findViewById(R.id.record_load_wheel).setVisibility(View.INVISIBLE);
            }
            // Assigned only after the branches, so the check above still sees the previous
            // commodity.
            mainActivity.currentCommodity = commodity;
            mainActivity.changedTargetWeightManually = false;
        }
        catch (InterruptedException e) {e.printStackTrace();}
    }

    protected void handleRecipe(Bundle bundle, String key) {
        String recipe = bundle.get(key).toString();
        TextView recipeText = (TextView) mainActivity.findViewById(R.id.recipe_text);
        recipeText.setText("REC: ");
        TextView recipeNameText = (TextView) mainActivity.findViewById(R.id.recipe);
        recipeNameText.setText(recipe.trim());
        // An unknown recipe blanks the commodity to COMMODITY_UNKNOWN and the target to 0.
        if(recipe.trim().equals(MainActivity.RECIPE_UNKNOWN)) {
            TextView commodityText = (TextView) mainActivity.findViewById(R.id.commodity);
            commodityText.setText(MainActivity.COMMODITY_UNKNOWN);
            TextView targetText = (TextView) mainActivity.findViewById(R.id.target_weight);
            targetText.setText("0");
        }
        // currentRecipe keeps the untrimmed string. Readers such as handleCommodity trim it
        // themselves.
        if (!recipe.equals(mainActivity.currentRecipe)) {
            // only run this when different recipe is detected
            mainActivity.currentRecipe = recipe;
        }
    }

    protected void handleLoadWeight(Bundle bundle, String key) {
        String loadStr = bundle.get(key).toString().trim();
        // Only text that contains both LOAD and LB is shown. For "LOAD 1200 LB,x" the part before
        // the first comma, "LOAD 1200 LB", goes to the main view and to the sb view.
        if(loadStr.contains("LOAD") && loadStr.contains("LB")) {
            loadStr = loadStr.split(",")[0];
            mainActivity.mainDrawHelper.setWeightText(R.id.load_text, R.id.load_weight,
                    R.id.load_lb, loadStr);
            mainActivity.mainDrawHelper.setWeightText(R.id.load_text_sb, R.id.load_weight_sb,
                    R.id.load_lb_sb, loadStr);
        }
    }

    protected void handleTotalWeight(Bundle bundle, String key) {
        String totalWeight = bundle.get(key).toString();
        if (totalWeight.length() > 0) {
            // The cast drops any fraction from the parsed value before it is compared with
            // currentTotal.
            int newTotal = (int) mainActivity.mainDrawHelper.getDistValueFromData(totalWeight, true);

            TextView totalText = (TextView) mainActivity.findViewById(R.id.total_weight);
            // A changed total counts as a recorded load only if the total view already showed
            // text, so the first total after a blank display raises no alert.
            if (newTotal != mainActivity.currentTotal && !totalText.getText().toString().equals("")) {
                // if total weight different than previous weight, load recorded (anywhere)
                if (!mainActivity.justClickedZeroTotalBtn) {
                    // only run this if user didn't just clear the total weight
                    mainActivity.dialogHelper.showAlert("Load Recorded for " +
                            mainActivity.currentScales, 40);
                }
                else {
                    // A zero-total click suppresses exactly one change alert, and the flag is
                    // cleared here.
                    mainActivity.justClickedZeroTotalBtn = false;
                }
            }
            // Stored on every message, so the next comparison is against this reading.
            mainActivity.currentTotal = newTotal;

            // Only the field before the first comma is displayed.
            totalWeight = totalWeight.split(",")[0];
            mainActivity.mainDrawHelper.setWeightText(R.id.total_text, R.id.total_weight,
                    R.id.total_lb, totalWeight);

            mainActivity.mainDrawHelper.toggleDataMessages(false, true, false, false);
        }
    }

    protected void handleDistributionData(Bundle bundle, String key) {
        String distributionDataStr = bundle.get(key).toString();
        // Single-character payloads are ignored.
        if(distributionDataStr.length() > 1) {
            String[] distributionData = distributionDataStr.split(",");
            // Only exactly seven comma fields are used: index 4 is read as net and index 5 as
            // gross. Any other count leaves the screen unchanged.
            if(distributionData.length == 7) {
                int gross = (int) mainActivity.mainDrawHelper.getDistValueFromData(distributionData[5], true);
                int net = (int) mainActivity.mainDrawHelper.getDistValueFromData(distributionData[4], true);
                double[] distributionGraphData = mainActivity.mainDrawHelper.getDistGraphData(distributionData);
                mainActivity.mainDrawHelper.setDistributionGraphViews(distributionGraphData);

                // Valid data clears both "not enough" messages and shows the two graphs.
                TextView LR = (TextView) mainActivity.findViewById(R.id.LR_not_enough);
                LR.setText("");

                TextView FB = (TextView) mainActivity.findViewById(R.id.FB_not_enough);
                FB.setText("");

                GraphView LRGraph = (GraphView) mainActivity.findViewById(R.id.LRGraph);
                LRGraph.setVisibility(View.VISIBLE);

                GraphView FBGraph = (GraphView) mainActivity.findViewById(R.id.FBGraph);
                FBGraph.setVisibility(View.VISIBLE);

                mainActivity.mainDrawHelper.setWeightText(R.id.net_text, R.id.net_weight,
                        R.id.net_lb, "NET " + net + " LB");

                mainActivity.mainDrawHelper.setWeightText(R.id.gross_text, R.id.gross_weight,
                        R.id.gross_lb, "GROSS " + gross + " LB");
            }
        }
    }

    protected void handleChannelData(Bundle bundle, String key) {
        String channelDataStr = bundle.get(key).toString();
        if(channelDataStr.length() > 1) {
            String[] channelData = channelDataStr.split(",");
            int optionId;

            // choose text view layout by number of channels
            if (channelData.length <= 4) {
                optionId = R.layout.four_channel_text;
            } else if (channelData.length > 4 && channelData.length <= 6) {
                optionId = R.layout.six_channel_text;
            } else {
                optionId = R.layout.eight_channel_text;
            }

            // The placeholder is swapped for the inflated layout only while a view with this id
            // exists, at the same index in its parent. After that the branch is skipped.
            View weightBox = mainActivity.findViewById(R.id.weight_box_empty);
            if (weightBox != null) {
                ViewGroup parent = (ViewGroup) weightBox.getParent();
                int index = parent.indexOfChild(weightBox);
                parent.removeView(weightBox);
                weightBox = mainActivity.getLayoutInflater().inflate(optionId, parent, false);
                parent.addView(weightBox, index);
            }

            mainActivity.mainDrawHelper.setChannelTextViews(channelData);

            // set graph data points
            double[] channelGraphData = new double[channelData.length];
            // The first field that is not a number ends the loop. Fields parsed before it keep
            // their values, and all later entries stay 0.0.
            try {
                for (int i = 0; i < channelData.length; ++i) {
                    channelGraphData[i] = Double.parseDouble((channelData[i]));
                }
            } catch (NumberFormatException e) {}

            // set channel graph views to new data
            mainActivity.mainDrawHelper.setChannelGraphViews(channelGraphData);

            // show channel graph if hidden
            if (mainActivity.findViewById(R.id.channel_graph).getVisibility() == View.INVISIBLE) {
                mainActivity.findViewById(R.id.channel_graph).setVisibility(View.VISIBLE);
            }
        }
    }

    protected void handleHeatNumber(Bundle bundle, String key) {
        String heatNumber = bundle.get(key).toString();
        TextView hnText = (TextView) mainActivity.findViewById(R.id.heat_number);
        hnText.setText(heatNumber.trim());
        // A heat number that arrives while no scales name is set redraws the connected view from
        // the last stored license ID.
        if (mainActivity.currentScales.equals("")) {
            mainActivity.mainDrawHelper.connectedToScales(mainActivity.currentLicenseID);
        }
    }

    /**
     * The data is parsed before the table is dropped, so malformed JSON leaves RecipeData as it was.
     */
    protected void handleRecipeData(Bundle bundle, String key) {
        // received recipe data --> replace SQLite
        try {
            // hide previous possible loading window
            mainActivity.mainDrawHelper.toggleDownloadRecipesViews(View.INVISIBLE);

            String productDataStr = bundle.get(key).toString();
            JSONArray productData = new JSONArray(productDataStr);

            // drop the RecipeData SQLite table
            mainActivity.sqliteHelper.dropSQLiteTable("RecipeData");
            mainActivity.sqliteHelper.writeDataToSQLite(productData, "RecipeData",
                    mainActivity.getApplicationContext());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    boolean allTextViewsLoaded() {
        // True only when all ten listed readouts have non-empty text, including the sb copies of
        // total and load.
        return !((TextView) mainActivity.findViewById(R.id.load_lb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.total_lb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.net_lb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.gross_lb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.target_lb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.total_lb_sb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.load_lb_sb)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.heat_number)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.commodity)).getText().equals("") &&
                !((TextView) mainActivity.findViewById(R.id.recipe)).getText().equals("");
    }

    protected void handleDownloadingDataOnConnect() {
        // once data exists in every TextView,
        // if downloadOnConnect is true, request a data download
        if (!mainActivity.downloadedData && allTextViewsLoaded()) {
            mainActivity.downloadedData = true;
            if(mainActivity.downloadOnConnect) {
                mainActivity.sendMessageToBTService(BluetoothService.INIT_DOWNLOAD_DATA, "");
                mainActivity.mainDrawHelper.toggleDownloadRecipesViews(View.VISIBLE);
            }
        }
    }

    /**
     * Zeroing sequence: zeroingWeights is set and the zero-net views are shown, ZERO_LOAD is sent
     * 5 s later, and 2 s after that the views are hidden and the flag is cleared, 7 s in all.
     */
    private void setZeroNetTimer() {
        // Each call makes a new Timer. Its task runs on the Timer's own thread, not the UI thread.
        zeroNetTimer = new Timer();
        // zeroingWeights stays true until zeroLoadTask clears it, for the whole 7 s sequence.
        mainActivity.zeroingWeights = true;
        mainActivity.mainDrawHelper.toggleZeroNetViews(View.VISIBLE);
        zeroNetTimer.schedule(new zeroNetTask(), 5000);
    }

    private void setZeroLoadTimer() {
        zeroLoadTimer = new Timer();
        // Started by zeroNetTask, so this delay is counted from when ZERO_LOAD is sent.
        zeroLoadTimer.schedule(new zeroLoadTask(), 2000);
    }

    class zeroLoadTask extends TimerTask {
        public void run() {
            // The task runs on the Timer thread, so the view change and flag reset are posted to
            // the UI thread.
            mainActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mainActivity.mainDrawHelper.toggleZeroNetViews(View.INVISIBLE);
                    mainActivity.zeroingWeights = false;
                }
            });
        }
    }

    class zeroNetTask extends TimerTask {
        public void run() {
            // Sent from the Timer thread; the UI is not touched until the follow-up task posts to
            // the UI thread.
            mainActivity.sendMessageToBTService(BluetoothService.ZERO_LOAD, "");
            setZeroLoadTimer();
        }
    }

}
