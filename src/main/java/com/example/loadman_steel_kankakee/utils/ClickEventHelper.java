/*
 * Routes input from MainActivity's views, options menu and selection dialogs to confirmation
 * dialogs, the change-number activity and BluetoothService messages. Construction attaches touch
 * listeners to four text fields and a click listener to the view toggle image, and later calls
 * arrive from the activity as menu ids or dialog ids with the chosen item's position. Most
 * handlers first require a non-empty currentScales, then map the chosen name to a meter index from
 * the RecipeData table through sqliteHelper and send that index as a string. Shared state lives in
 * MainActivity fields such as currentScales, currentRecipe, currentPile, currentLicenseID and
 * several flags, which the handlers both read and set.
 */
package com.example.loadman_steel_kankakee.utils;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.example.loadman_steel_kankakee.network.BluetoothService;

import java.util.ArrayList;
import java.util.List;

public class ClickEventHelper {

    /**
     * Codes passed to dataChangeClickHandler; MIN_LOAD_CODE skips the no-scales check there but
     * matches no case in its switch, so it returns without doing anything.
     */
    final int HEAT_NUMBER_CODE = 0, COMMODITY_CODE = 1, PILE_CODE = 2, RECIPE_CODE = 3, LOAD_TARGET_CODE = 4, MIN_LOAD_CODE = 5;
    private MainActivity mainActivity;
    /**
     * Holds the only helper and, through it, a reference to the activity it was built for.
     */
    private static ClickEventHelper instance = null;

    /**
     * Listeners are bound at once, so the activity's layout must already be set: a null
     * findViewById result would throw when a listener is attached.
     */
    private ClickEventHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        setTextViewClickListeners();
        setImageViewClickListeners();
    }

    /**
     * One instance per MainActivity: a recreated activity gets a new helper, which binds the
     * listeners to its views.
     */
    public static ClickEventHelper getInstance(MainActivity mainActivity) {
        // Reference comparison, so passing a recreated activity builds a fresh helper even when
        // one exists.
        if (instance == null || instance.mainActivity != mainActivity) {
            instance = new ClickEventHelper(mainActivity);
            return instance;
        } else {
            return instance;
        }
    }

    void setTextViewClickListeners() {

        TextView heatNumberText = (TextView) mainActivity.findViewById(R.id.heat_number);
        TextView loadTargetText = (TextView) mainActivity.findViewById(R.id.target_weight);
        TextView commodityText = (TextView) mainActivity.findViewById(R.id.commodity);
        TextView recipeText = (TextView) mainActivity.findViewById(R.id.recipe);

        // Heat number reacts on finger up, while the other three fields react on finger down.
        heatNumberText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_UP) {
                    dataChangeClickHandler(HEAT_NUMBER_CODE);
                }
                // Returning true consumes every touch event, so the view gets no regular click or
                // long-press handling.
                return true;
            }
        });

        loadTargetText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    dataChangeClickHandler(LOAD_TARGET_CODE);
                }
                return true;
            }
        });

        commodityText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    dataChangeClickHandler(COMMODITY_CODE);
                }
                return true;
            }
        });

        recipeText.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent m) {
                if (m.getAction() == MotionEvent.ACTION_DOWN) {
                    dataChangeClickHandler(RECIPE_CODE);
                }
                return true;
            }
        });
    }

    public void setImageViewClickListeners() {
        ImageView mainViewToggle = (ImageView) mainActivity.findViewById(R.id.main_view_toggle_button);
        mainViewToggle.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                LinearLayout recipeTopBox = (LinearLayout) mainActivity.findViewById(R.id.top_box_recipe);
                LinearLayout recipeMiddleBox = (LinearLayout) mainActivity.findViewById(R.id.middle_box_recipe);

                // An invisible middle box is read as scoreboard mode being on; each click flips
                // the current mode.
                boolean scoreBoardOn = (recipeMiddleBox.getVisibility() == View.INVISIBLE);

                // Scoreboard currently off: both recipe boxes are hidden and the icon switches to
                // recipe_toggle, which offers the way back.
                if (!scoreBoardOn) {
                    recipeTopBox.setVisibility(View.INVISIBLE);
                    recipeMiddleBox.setVisibility(View.INVISIBLE);
                    mainViewToggle.setImageResource(R.drawable.recipe_toggle);
                } else {
                    recipeTopBox.setVisibility(View.VISIBLE);
                    recipeMiddleBox.setVisibility(View.VISIBLE);
                    mainViewToggle.setImageResource(R.drawable.scoreboard_toggle);
                }

                String[] miscColumns = {"scoreboard_mode"};
                String[] miscValues = new String[1];

                // Saves the state after the flip: on before the click (scoreBoardOn true) writes
                // "false", off before writes "true".
                miscValues[0] = (scoreBoardOn ? false + "" : true + "");
                mainActivity.sqliteHelper.updateMiscValues(miscColumns, miscValues);
            }
        });
    }

    /**
     * menuID is the menu item's resource id turned into a string, since each branch compares
     * against the id plus "". An unmatched id does nothing.
     */
    public void handleMenuSelect(String menuID) {

        if (menuID.equals(R.id.menu_connect_scales + "")) {
            mainActivity.dialogHelper.showScalesSelect();
        } else if (menuID.equals(R.id.menu_disconnect_scales + "")) {
            // Only asks for confirmation under the DISCONNECT tag; nothing is sent to the service
            // here.
            if (!mainActivity.currentScales.equals(""))
                mainActivity.dialogHelper.showAlertQuestion("Are You Sure You Want To Disconnect " + mainActivity.currentScales + "?", "YES", "NO", MainActivity.DISCONNECT);
            else
                mainActivity.dialogHelper.showAlert("NO SCALES CONNECTED", 40);

        } else if (menuID.equals(R.id.menu_download_recipes + "")) {
            if (mainActivity.currentScales.equals(""))
                mainActivity.dialogHelper.showAlert("NO SCALES CONNECTED", 50);
            else {
                // Download views are shown before DOWNLOAD_DATA goes out with an empty payload.
                mainActivity.mainDrawHelper.toggleDownloadRecipesViews(View.VISIBLE);
                mainActivity.sendMessageToBTService(BluetoothService.DOWNLOAD_DATA, "");
            }
        } else if (menuID.equals(R.id.menu_zero_weight + "")) {
            if (mainActivity.currentScales.equals(""))
                mainActivity.dialogHelper.showAlert("No Scales Connected", 50);
            else
                mainActivity.dialogHelper.showSelectDialog(mainActivity.zeroWeightOptions, "Option", MainActivity.ZERO_WEIGHT);
        } else if (menuID.equals(R.id.menu_record_load + "")) {
            if (mainActivity.currentScales.equals("")) { //these alert dialogs should probably be its own method
                mainActivity.dialogHelper.showAlert("No Scales Connected", 50);
            } else {
                // recordLoad repeats the scales check; here scales are known to be connected, so
                // its justEndedRecipe branch is not reached.
                recordLoad();
            }
        } else if (menuID.equals(R.id.menu_change_number + "")) {
            // These four go through dataChangeClickHandler, which runs its own no-scales check.
            dataChangeClickHandler(HEAT_NUMBER_CODE);
        } else if (menuID.equals(R.id.menu_change_load_target + "")) {
            dataChangeClickHandler(LOAD_TARGET_CODE);
        } else if (menuID.equals(R.id.menu_change_commodity + "")) {
            dataChangeClickHandler(COMMODITY_CODE);
        } else if (menuID.equals(R.id.menu_change_recipe + "")) {
            dataChangeClickHandler(RECIPE_CODE);
        } else if (menuID.equals(R.id.menu_enter_options + "")) {
            mainActivity.startSetupActivity();
        } else if (menuID.equals(R.id.menu_purchase_new_license + "")) {
            mainActivity.getNewLicense();
        }
    }

    /**
     * inputCode is the position of the item chosen in the dialog; a dialog id matching none of the
     * five constants is ignored.
     */
    protected void handleDialogSelect(int inputCode, String dialogID) {

        if (dialogID.equals(MainActivity.SCALES_CONNECT_MSG))
            handleScalesSelect(inputCode);
        else if (dialogID.equals(MainActivity.SELECT_COMMODITY))
            handleCommoditySelect(inputCode);
        else if (dialogID.equals(MainActivity.SELECT_PILE))
            handlePileSelect(inputCode);
        else if (dialogID.equals(MainActivity.SELECT_RECIPE))
            handleRecipeSelect(inputCode);
        else if (dialogID.equals(MainActivity.ZERO_WEIGHT))
            handleZeroSelect(inputCode);
    }

    protected void handleScalesSelect(int inputCode) {

        // The same position indexes licenseIDs and appNames, so the two lists must stay parallel;
        // a position past either end throws.
        String licenseID = mainActivity.licenseIDs.get(inputCode);
        String appNameOfSelectedScales = mainActivity.appNames.get(inputCode);
        // Choosing the scales already connected only shows an alert.
        if (!appNameOfSelectedScales.equals(mainActivity.currentScales)) {
            if (!mainActivity.currentScales.equals("")) {
                // Marked as reconnecting only when switching away from a connected scale, not on a
                // first connection.
                mainActivity.reconnecting = true;
            }

            mainActivity.mainDrawHelper.setConnectingMessage("SCALES");
            // Both messages carry the same license id and are sent in this order, DISCONNECT and then
            // CONNECT_TO_SCALES.
            mainActivity.sendMessageToBTService(BluetoothService.DISCONNECT, licenseID);
            mainActivity.sendMessageToBTService(BluetoothService.CONNECT_TO_SCALES, licenseID);
            // Recorded as soon as the messages are sent, before any connection result is known.
            mainActivity.currentLicenseID = licenseID;
        } else {
            mainActivity.dialogHelper.showAlert("Already connected to " + mainActivity.currentScales, 40);
        }
    }

    void handleRecipeSelect(int inputCode) {
        // The list is rebuilt with the same query the dialog used, since the recipe argument does
        // not affect RECIPE lists, so the position maps back to the same name while the table is
        // unchanged.
        changeRecipe(getDataList("RECIPE", "").get(inputCode));
    }

    protected void handleCommoditySelect(int inputCode) {

        String recipe = getRecipeText();
        // The recipe comes from the on-screen text, as in dataChangeClickHandler, so the commodity
        // list matches the one shown in the dialog.
        List<String> commodityList = getDataList("COMMODITY", recipe);
        // Only an empty list is guarded; a position past the end of a non-empty list still throws.
        if (commodityList.size() > 0) {
            int index = getMeterIndex(commodityList.get(inputCode), "COMMODITY", recipe);
            mainActivity.sendMessageToBTService(BluetoothService.CHANGE_COMMODITY, index + "");
        }
    }

    protected void handlePileSelect(int inputCode) {
        // The pile list ignores its recipe argument, so this list equals the one the dialog showed
        // even though it passes "" here.
        mainActivity.currentPile = getDataList("PILE", "").get(inputCode);
        // The index lookup uses "" as the recipe, so it matches only PILE rows with an empty
        // recipe column, and yields 0 otherwise.
        int index = getMeterIndex(mainActivity.currentPile, "PILE", "");
        mainActivity.sendMessageToBTService(BluetoothService.CHANGE_PILE, index + "");
    }

    /**
     * Position 0 asks about LOAD, 1 about TOTAL, 2 about NET; any other value shows nothing. No
     * scales check is needed because the menu only offers this dialog when scales are connected.
     */
    protected void handleZeroSelect(int loadTotalOrNet) {

        switch (loadTotalOrNet) {
            case 0:
                mainActivity.dialogHelper.showAlertQuestion("Are you sure you want to zero the LOAD weight of " + mainActivity.currentScales + "?", "YES", "NO", MainActivity.ZERO_LOAD);
                break;
            case 1:
                mainActivity.dialogHelper.showAlertQuestion("Are you sure you want to zero the TOTAL weight of " + mainActivity.currentScales + "?", "YES", "NO", MainActivity.ZERO_TOTAL);
                break;
            case 2:
                mainActivity.dialogHelper.showAlertQuestion("Are you sure you want to zero the NET weight of " + mainActivity.currentScales + "?", "YES", "NO", MainActivity.ZERO_NET);
                break;
        }
    }

    protected void dataChangeClickHandler(int which) { //the which value comes from their clicking button

        if (mainActivity.currentScales.equals("") && which != MIN_LOAD_CODE) {
            mainActivity.dialogHelper.showAlert("No Scales Connected", 50);
            return;
        }
        // Read from the recipe text view rather than currentRecipe.
        String recipe = getRecipeText();
        switch (which) {
            case HEAT_NUMBER_CODE:
                mainActivity.startChangeNumberActivity(R.string.menu_change_heat_number, BluetoothService.CHANGE_HEAT_NUMBER, "0");
                break;
            case COMMODITY_CODE:
                // Commodities are listed per recipe, so they can be chosen only after a recipe is
                // known.
                if (!recipe.equals(MainActivity.RECIPE_UNKNOWN)) {
                    mainActivity.dialogHelper.showSelectDialog(getDataList("COMMODITY", recipe), "Commoditie", MainActivity.SELECT_COMMODITY);
                } else {
                    mainActivity.dialogHelper.showAlert("Please Select a Recipe", 40);
                }
                break;
            case PILE_CODE:
                if (!recipe.equals(MainActivity.RECIPE_UNKNOWN)) {
                    mainActivity.dialogHelper.showSelectDialog(getDataList("PILE", recipe), "Pile", MainActivity.SELECT_PILE);
                } else
                    mainActivity.dialogHelper.showAlert("Please Select a Recipe", 40);
                break;
            case RECIPE_CODE:
                mainActivity.dialogHelper.showSelectDialog(getDataList("RECIPE", recipe), "Recipe", MainActivity.SELECT_RECIPE);
                break;
            case LOAD_TARGET_CODE:
                mainActivity.startChangeNumberActivity(R.string.menu_change_load_target, BluetoothService.CHANGE_LOAD_TARGET, "0");
                break;
        }
    }

    /**
     * Sets currentRecipe and sends its meter index, looked up with the recipe as both the name and
     * the recipe column. For a known recipe it then auto-selects the first commodity by _id; for
     * example, with commodities X then Y it sends CHANGE_RECIPE and then CHANGE_COMMODITY with X's
     * index. RECIPE_UNKNOWN still sends CHANGE_RECIPE, using index 0 when no row matches, but
     * sends no commodity.
     */
    public void changeRecipe(String recipe) {

        mainActivity.currentRecipe = recipe;
        int index = getMeterIndex(mainActivity.currentRecipe, "RECIPE", mainActivity.currentRecipe);
        mainActivity.sendMessageToBTService(BluetoothService.CHANGE_RECIPE, index + "");
        if (!mainActivity.currentRecipe.equals(MainActivity.RECIPE_UNKNOWN)) {
            List<String> commodityList = getDataList("COMMODITY", mainActivity.currentRecipe);
            if (commodityList.size() > 0) {
                index = getMeterIndex(commodityList.get(0), "COMMODITY", mainActivity.currentRecipe);
                mainActivity.sendMessageToBTService(BluetoothService.CHANGE_COMMODITY, index + "");
            }
        }
    }

    /**
     * Names match exactly, as the meter sent them. The recipe argument is ignored for PILE. Any
     * other type returns the recipe column of every row, unordered, with blank entries removed.
     */
    public List<String> getDataList(String typeOfData, String recipe) {
        // Overwritten in every branch by a query result.
        List<String> dataList = new ArrayList<>();
        if (typeOfData.equals("COMMODITY")) {
            // Commodities come back in _id order, which is why changeRecipe treats element 0 as
            // the default.
            dataList = mainActivity.sqliteHelper.readSingleColumnFromSQLite("RecipeData", "name", "type = ? AND recipe = ? ", new String[]{"COMMODITY", recipe}, "_id");
        } else if (typeOfData.equals("PILE")) {
            // LIKE without wildcards matches "PILE" exactly except that SQLite compares ASCII
            // letters case-insensitively, also in _id order.
            dataList = mainActivity.sqliteHelper.readSingleColumnFromSQLite("RecipeData", "name", "type LIKE ?", new String[]{"PILE"}, "_id");
        } else {
            dataList = mainActivity.sqliteHelper.readSingleColumnFromSQLite("RecipeData", "recipe", null, null, null);
            ArrayList<String> recipeListWithNoBlanks = new ArrayList();
            for (int i = 0; i < dataList.size(); i++) {
                if (!dataList.get(i).equals(""))
                    recipeListWithNoBlanks.add(dataList.get(i));
            }
            dataList = recipeListWithNoBlanks;
        }
        return dataList;
    }

    /**
     * Returns the meter_index of the first row matching type, name and recipe, parsed as an int;
     * for example a stored "3" gives 3. With no match it returns 0, which cannot be told apart
     * from a real index 0, and a non-numeric value throws NumberFormatException.
     */
    public int getMeterIndex(String name, String type, String recipe) {
        List<String> indexList = new ArrayList<>();
        int index = 0;
        indexList = mainActivity.sqliteHelper.readSingleColumnFromSQLite("RecipeData", "meter_index",
                "type = ? AND name = ? AND recipe = ? ", new String[]{type, name, recipe}, null);
        if (indexList.size() > 0)
            index = Integer.parseInt(indexList.get(0));
        return index;
    }

    public String getRecipeText() {
        TextView recipeText = (TextView) mainActivity.findViewById(R.id.recipe);
        // A missing view gives "", which is not RECIPE_UNKNOWN, so callers treat it as a recipe
        // name.
        return recipeText != null ? recipeText.getText().toString() : "";
    }

    public void zeroLoad() {
        zeroWeight(MainActivity.ZERO_LOAD);
    }

    public void zeroTotal() {
        zeroWeight(MainActivity.ZERO_TOTAL);
        // The flag is set once the question is shown or the alert is raised, whether or not the
        // user confirms or scales are connected.
        mainActivity.justClickedZeroTotalBtn = true;
    }

    public void zeroNet() {
        zeroWeight(MainActivity.ZERO_NET);
    }

    void zeroWeight(String type) {
        // Any type other than ZERO_LOAD or ZERO_TOTAL is worded as NET.
        String option = type.equals(MainActivity.ZERO_LOAD) ? "LOAD" : type.equals(MainActivity.ZERO_TOTAL) ? "TOTAL" : "NET";
        if (mainActivity.currentScales.equals(""))
            mainActivity.dialogHelper.showAlert("No Scales Connected", 50);
        else
            mainActivity.dialogHelper.showAlertQuestion("Are you sure you want to zero the " + option + " weight of " + mainActivity.currentScales + "?", "YES", "NO", type);
    }

    public void recordLoad() {
        if (mainActivity.currentScales.equals("")) { //these alert dialogs should probably be its own method
            // Right after a recipe has ended, the no-scales alert is suppressed.
            if (!mainActivity.justEndedRecipe)
                mainActivity.dialogHelper.showAlert("No Scales Connected", 50);
        } else {
            // Nothing is sent until recipe data has been downloaded.
            if (mainActivity.downloadedData) {
                // A commodity containing the END_RECIPE marker sets justEndedRecipe before the
                // load is sent.
                if (mainActivity.currentCommodity.contains(MainActivity.END_RECIPE))
                    mainActivity.justEndedRecipe = true;
                mainActivity.sendMessageToBTService(BluetoothService.RECORD_LOAD, mainActivity.currentCommodity);
                // The record button is hidden and the progress wheel shown while the load is
                // recorded, which blocks a second tap meanwhile.
                mainActivity.recordLoad.setVisibility(View.INVISIBLE);
                mainActivity.findViewById(R.id.record_load_wheel).setVisibility(View.VISIBLE);
            }
        }
    }

    public void reconnect() {
        // Does nothing without a previous license id. Unlike a manual scale selection, only
        // CONNECT_TO_SCALES is sent.
        if (!mainActivity.previousLicenseID.equals("")) {
            mainActivity.mainDrawHelper.setConnectingMessage("SCALES");
            // Shows the main progress wheel while the connection is attempted.
            mainActivity.findViewById(R.id.main_wheel).setVisibility(View.VISIBLE);
            mainActivity.sendMessageToBTService(BluetoothService.CONNECT_TO_SCALES, mainActivity.previousLicenseID);
        }
    }
}
