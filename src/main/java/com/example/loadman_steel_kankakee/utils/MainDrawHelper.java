/*
 * Draws the main screen's scale readouts: connection status, per-channel weights for the
 * scoreboard, a bar graph of channel weights, and left/right and front/back distribution graphs,
 * and switches which panels, buttons and borders show. Every method finds views through
 * findViewById on one MainActivity and reads or sets that activity's flags, such as
 * zeroingWeights, reconnecting and previousLicenseID. Per-channel views are found by resource
 * name, for example c3_weight or c3_box, so the layout must use that naming. toggleDataMessages is
 * the central switch: it runs toggleChannelData, then clearText, setInvisible and setVisible in
 * that order, and then sets the loading wheel. getDistGraphData turns raw scale lines into four
 * values, and setDistributionGraphViews draws them.
 */
package com.example.loadman_steel_kankakee.utils;

import android.content.res.Resources;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.helper.StaticLabelsFormatter;
import com.jjoe64.graphview.series.BarGraphSeries;
import com.jjoe64.graphview.series.DataPoint;

import java.util.ArrayList;
import java.util.List;

public class MainDrawHelper {

    /**
     * Every lookup goes through this activity, so the views must belong to its current layout;
     * when the activity changes, getInstance replaces the helper rather than updating this field.
     */
    private MainActivity mainActivity;
    /**
     * Starts as the four-channel size and is overwritten by setChannelTextViews for the current
     * channel count; setLoadAndNetScoreBoardFontSize reads it so the load and net rows match the
     * channel rows.
     */
    public float fontSize;

    /**
     * Holds the single helper for the most recent activity that asked for one.
     */
    private static MainDrawHelper instance = null;

    private MainDrawHelper(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
        fontSize = mainActivity.getResources().getDimension(R.dimen.four_channels_text_font_size);
    }

    /**
     * Created on first use and again for each new activity, such as one made anew on rotation, so
     * it always draws on the activity that asked for it.
     */
    public static MainDrawHelper getInstance(MainActivity mainActivity) {
        if (instance == null || instance.mainActivity != mainActivity) {
            instance = new MainDrawHelper(mainActivity);
            return instance;
        }
        else {
            return instance;
        }
    }

    /**
     * Looks up the display name for the license ID through the activity's SQLite helper and writes
     * the same message to the normal view and the scoreboard view. The ID is kept as
     * previousLicenseID, which setInvisible later checks before it offers the reconnect button.
     * The downloadedData and reconnecting flags are reset here.
     */
    public void connectedToScales(String licenseID){
        TextView scalesConnection = mainActivity.findViewById(R.id.scales_connection);
        TextView scalesConnectionSB = mainActivity.findViewById(R.id.scales_connection_sb);

        // Status Message
        String name = mainActivity.sqliteHelper.getAppNameFromID(licenseID);

        String connectionMessage = "Connected to " + name;

        mainActivity.previousLicenseID = licenseID;
        mainActivity.downloadedData = false;
        mainActivity.reconnecting = false;

        scalesConnection.setText(connectionMessage);
        scalesConnectionSB.setText(connectionMessage);
        mainActivity.currentScales = name;
        TextView mainMsg = mainActivity.findViewById(R.id.main_msg);
        // Hides the wheel and blanks the message only if a message such as the one from
        // setConnectingMessage is still showing.
        if (!mainMsg.getText().equals("")) {
            clearConnectionMessage();
        }
        mainActivity.recordLoad.setEnabled(true);
    }

    /**
     * Example: "LOAD  1234 LB" splits on single spaces into ["LOAD", "", "1234", "LB"]. The first
     * token "LOAD" becomes the label, the second-to-last token "1234" becomes the weight, and the
     * last token "LB" becomes the unit, so an empty token from a doubled space does not shift the
     * weight.
     */
    public void setWeightText(int textId, int weightId, int lbId, String weightText) {

        // If zeroingWeights == true -> Don't Change any weights in UI
        // If length of weightText <= 1 -> Dont Overwrite Weight with nothing!
        if (!mainActivity.zeroingWeights && weightText.length() > 1) {

            // Parse weight string before displaying
            String[] weightArr = weightText.trim().split(" ");
            // A single token is skipped. With exactly two tokens, as in "A B", the label and the
            // weight are both "A".
            if (weightArr.length > 1) {
                String weight;
                String whichWeight;
                weight = weightArr[weightArr.length - 2];
                whichWeight = weightArr[0];

                // Set TextViews
                TextView whichTextView = mainActivity.findViewById(textId);
                TextView weightTextView = mainActivity.findViewById(weightId);
                TextView lbTextView = mainActivity.findViewById(lbId);
                whichTextView.setText(whichWeight);
                weightTextView.setText(weight);
                lbTextView.setText(weightArr[weightArr.length - 1]);
            }
        }
    }

    /**
     * The flags clear old text, hide the data views and show the wheel, all before the message is
     * written, so the message is the only text left on screen.
     */
    public void setConnectingMessage(String target) {
        toggleDataMessages(true, false, true, true);
        TextView mainMsg = mainActivity.findViewById(R.id.main_msg);
        mainMsg.setText("CONNECTING TO " + target);
    }

    public void clearConnectionMessage() {
        mainActivity.findViewById(R.id.main_wheel).setVisibility(View.INVISIBLE);
        ((TextView) mainActivity.findViewById(R.id.main_msg)).setText("");
    }

    /**
     * Each string is one channel's integer weight; index i fills views c(i+1)_text, c(i+1)_weight
     * and c(i+1)_lb. The weights are summed into the scoreboard NET row. Example: ["100", " 250 ",
     * "-30"] shows CH1 to CH3 and NET 320, because the values are trimmed first and parseInt
     * accepts the minus sign. An empty array changes nothing.
     */
    public void setChannelTextViews(String[] channelDataArr) {
        try {
            if (channelDataArr.length > 0) {
                int net = 0;
                for (int i = 0; i < channelDataArr.length; i++) {

                    Resources resources = mainActivity.getResources();
                    int textId = resources.getIdentifier("c" + (i + 1) + "_text", "id", mainActivity.getPackageName());
                    int weightId = resources.getIdentifier("c" + (i + 1) + "_weight", "id", mainActivity.getPackageName());
                    int LBId = resources.getIdentifier("c" + (i + 1) + "_lb", "id", mainActivity.getPackageName());

                    // Set TextViews
                    TextView channelText = mainActivity.findViewById(textId);
                    TextView channelWeight = mainActivity.findViewById(weightId);
                    TextView channelLB = mainActivity.findViewById(LBId);
                    channelText.setText("CH" + (i + 1));

                    // Allow for scoreboard mode to display net weight
                    String weight = channelDataArr[i].trim();
                    channelWeight.setText(weight);
                    // If parsing throws, the channels filled before the bad value keep their new
                    // text. The NET row, the font sizes of the later channels, and the load and
                    // net sizes are left as they were.
                    net += Integer.parseInt(weight);
                    channelLB.setText("LB");

                    // Set Score Board Font Size Based on total channels
                    if (channelDataArr.length <= 4) {
                        fontSize = mainActivity.getResources().getDimension(R.dimen.four_channels_text_font_size);
                    } else if (channelDataArr.length > 4 && channelDataArr.length <= 6) {
                        fontSize = mainActivity.getResources().getDimension(R.dimen.six_channels_text_font_size);
                    } else {
                        fontSize = mainActivity.getResources().getDimension(R.dimen.eight_channels_text_font_size);
                    }

                    channelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    channelWeight.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                    channelLB.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                }
                // Set Net
                TextView netText = mainActivity.findViewById(R.id.total_text_sb);
                TextView netWeight = mainActivity.findViewById(R.id.total_weight_sb);
                TextView netLB = mainActivity.findViewById(R.id.total_lb_sb);
                netText.setText("NET");
                netWeight.setText(net + "");
                netLB.setText("LB");

                // This runs after the loop so the load and net rows take the size just chosen for
                // the channels.
                setLoadAndNetScoreBoardFontSize();
            }
        } catch (NumberFormatException e) {
            // Ignore non-numeric channel data
        }
    }

    /**
     * Uses the fontSize field as it stands. Before any channel data arrives, that is the
     * four-channel size set in the constructor.
     */
    public void setLoadAndNetScoreBoardFontSize() {
        TextView loadText = mainActivity.findViewById(R.id.load_text_sb);
        TextView loadWeightText = mainActivity.findViewById(R.id.load_weight_sb);
        TextView loadLB = mainActivity.findViewById(R.id.load_lb_sb);

        loadText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        loadWeightText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        loadLB.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);

        TextView netText = mainActivity.findViewById(R.id.total_text_sb);
        TextView netWeight = mainActivity.findViewById(R.id.total_weight_sb);
        TextView netLB = mainActivity.findViewById(R.id.total_lb_sb);

        netText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        netWeight.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        netLB.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
    }

    /**
     * Each channel gets its own series, so each bar can take its own color. Odd indices (CH2, CH4
     * and so on) use the oddBar color, and the others keep the library default. Old series are
     * removed first so that bars don't pile up across updates.
     */
    public void setChannelGraphViews(double[] data) {
        // Make Graphview
        GraphView channelGraph = mainActivity.findViewById(R.id.channel_graph);
        channelGraph.removeAllSeries();
        String label = "";
        BarGraphSeries<DataPoint> bar;
        for (int i = 0; i < data.length; i++) {
            // Zero points at x=0 and x=2 frame the single value at x=1, so every channel's bar is
            // drawn over the centre label.
            bar = new BarGraphSeries<>(new DataPoint[] {
                    new DataPoint(0, 0),
                    new DataPoint(1, data[i]),
                    new DataPoint(2, 0)
            });
            // Alternate Colors
            if (i % 2 != 0) {
                bar.setColor(mainActivity.getResources().getColor(R.color.oddBar));
            }
            channelGraph.addSeries(bar);
            // Example: 3 channels build "CH1   CH2   CH3" as one centre label, spaced to sit under
            // the bars.
            label += "CH" + (i + 1);
            if (i != data.length - 1) {
                label += "   ";
            }
        }
        // Set Text Size for graph
        Resources resources = mainActivity.getResources();
        // The dimen is chosen by count, for example c4_channels_graph_font_size, so a dimen must
        // exist for each channel count passed in. This local size is separate from the fontSize
        // field, which stays unchanged.
        int fontSizeId = resources.getIdentifier("c" + data.length + "_channels_graph_font_size","dimen", mainActivity.getPackageName());
        float fontSize = resources.getDimension(fontSizeId);

        // Static labels
        StaticLabelsFormatter labelsFormatter = new StaticLabelsFormatter(channelGraph);

        // The blank outer labels match x=0 and x=2, so only the centre position carries text.
        labelsFormatter.setHorizontalLabels(new String[]{" ", label, " "});
        channelGraph.getGridLabelRenderer().setLabelFormatter(labelsFormatter);
        channelGraph.getGridLabelRenderer().setTextSize(fontSize);
        channelGraph.getGridLabelRenderer().reloadStyles();
    }

    /**
     * Needs at least four raw lines. Each value is scaled so that the four add up to 20. Example:
     * left 300, right 100, front 0, back 100 give a net of 500, so left = 300 / 500 * 20 = 12,
     * right = 4, front = 0 and back = 4.
     */
    public double[] getDistGraphData(String[] data) {
        // NOTE: 0=Left , 1=Right, 2=Front, 3=Back

        /* get data */
        double left = getDistValueFromData(data[0], false);
        double right = getDistValueFromData(data[1], false);
        double front = getDistValueFromData(data[2], false);
        double back = getDistValueFromData(data[3], false);

        double net = left + right + front + back;

        // With a zero net, all four values stay 0 and no division takes place.
        if (net > 0) {
            // calculate percentages
            left = (left / net) * 20.0;
            right = (right / net) * 20.0;
            front = (front / net) * 20.0;
            back = (back / net) * 20.0;
        }

        return new double[]{left, right, front, back};
    }

    /**
     * Skips token 0, which is the line's label, and returns the first later token that is
     * non-empty and digits-only. When isNetOrGross is true, any non-empty token is accepted and
     * passed to parseDouble. If nothing matches, the result is 0.0.
     */
    public double getDistValueFromData(String data, boolean isNetOrGross) {
        String[] values = data.split(" ");
        double value = 0.0;
        for (int i = 1; i < values.length; i++) {
            boolean isValidNumber = TextUtils.isDigitsOnly(values[i]);
            // Example: "LEFT  250 LB" gives ["LEFT", "", "250", "LB"], and the empty token is
            // skipped, so the result is 250.0. With isNetOrGross false, tokens such as "-50" or
            // "12.5" are not digits-only and are passed over.
            if (!values[i].equals("") && (isValidNumber || isNetOrGross)) {
                value = Double.parseDouble(values[i]);
                break;
            }
        }
        return value;
    }

    /**
     * Builds a bar for every entry, but only indices 0 to 3 are drawn, so fewer than four entries
     * cannot be handled. Both graphs are emptied first, so calling this with zeros, as clearText
     * does, replaces the old bars.
     */
    public void setDistributionGraphViews(double[] data) {
        // NOTE: 0=Left , 1=Right, 2=Front, 3=Back
        // Make Graphviews
        GraphView LRGraph = mainActivity.findViewById(R.id.LRGraph);
        GraphView FBGraph = mainActivity.findViewById(R.id.FBGraph);

        LRGraph.removeAllSeries();
        FBGraph.removeAllSeries();

        BarGraphSeries<DataPoint> bar;
        List<BarGraphSeries<DataPoint>> bars = new ArrayList<>();

        for (int i = 0; i < data.length; i++) {
            bar = new BarGraphSeries<>(new DataPoint[] {
                    new DataPoint(0, 0),
                    new DataPoint(1, data[i]),
                    new DataPoint(2, 0)
            });
            // Draws each bar's value above it, so the scaled number can be read off the graph.
            bar.setDrawValuesOnTop(true);
            bars.add(bar);
        }
        applyDistributionGraphData(LRGraph, bars.get(0), bars.get(1), "Left  /  Right");
        applyDistributionGraphData(FBGraph, bars.get(2), bars.get(3), "Front  /  Back");
    }

    /**
     * Puts two single-bar series on one graph under a shared centre label. The labels are set and
     * the styles reloaded before the series are added.
     */
    public void applyDistributionGraphData(GraphView graph, BarGraphSeries<DataPoint> bar1,
                                           BarGraphSeries<DataPoint> bar2, String label) {
        // Static labels
        StaticLabelsFormatter labelsFormatter = new StaticLabelsFormatter(graph);
        labelsFormatter.setHorizontalLabels(new String[]{"", label, ""});
        // The three vertical labels are fixed text spread over the axis; they are not computed
        // from the bar values.
        labelsFormatter.setVerticalLabels(new String[]{"0%", "50%", "100%"});
        graph.getGridLabelRenderer().setLabelFormatter(labelsFormatter);
        graph.getGridLabelRenderer().setTextSize(28);
        graph.getGridLabelRenderer().reloadStyles();

        // Draw Graphs
        bar1.setSpacing(30);
        bar2.setSpacing(30);

        // Set Color for Bar 1
        bar1.setColor(Color.RED);

        // bar1 is drawn in red and added first, and bar2 keeps the library's default color, so the
        // two sides differ by color.
        graph.addSeries(bar1);
        graph.addSeries(bar2);
    }

    /**
     * Hiding runs before showing, so if both flags are true the views end up visible. The wheel is
     * shown when asked for or while the activity is reconnecting, and hidden otherwise.
     */
    public void toggleDataMessages(boolean clearText, boolean setVisible, boolean setInvisible, boolean showMainWheel){

        // Show Channel Box Data and Clear Text
        toggleChannelData(setVisible, setInvisible, clearText);
        // Clear Main Text TextViews and Graph
        if (clearText) {
            clearText();
        }
        // Hide data views
        if (setInvisible) {
            setInvisible(showMainWheel);
        }
        // Set all data views visible
        if (setVisible) {
            setVisible();
        }
        // Show Wheel in Main Screen (Getting Data)
        if (showMainWheel || mainActivity.reconnecting) {
            mainActivity.findViewById(R.id.main_wheel).setVisibility(View.VISIBLE);
        } else {
            mainActivity.findViewById(R.id.main_wheel).setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Shows, hides or blanks the per-channel boxes. The channel count comes from which views the
     * current layout holds, not from any data.
     */
    public void toggleChannelData(boolean setVisible, boolean setInvisible, boolean clearText) {

        // If c8_text exists the layout has 8 channels; otherwise if c6_text exists it has 6;
        // otherwise the count stays at 4.
        int channels = 4;
        if (mainActivity.findViewById(R.id.c8_text) != null) {
            channels = 8;
        }
        else if (mainActivity.findViewById(R.id.c6_text) != null) {
            channels = 6;
        }

        for (int i = 0; i < channels; i++) {

            Resources resources = mainActivity.getResources();
            // Text is blanked only in layouts that hold c1_text; without it, only the box
            // visibility and borders are changed.
            if (mainActivity.findViewById(R.id.c1_text) != null && clearText) {

                int textId = resources.getIdentifier("c" + (i + 1) + "_text", "id", mainActivity.getPackageName());
                int weightId = resources.getIdentifier("c" + (i + 1) + "_weight", "id", mainActivity.getPackageName());
                int LBId = resources.getIdentifier("c" + (i + 1) + "_lb", "id", mainActivity.getPackageName());

                // Set TextViews
                TextView channelText = mainActivity.findViewById(textId);
                TextView channelWeight = mainActivity.findViewById(weightId);
                TextView channelLB = mainActivity.findViewById(LBId);

                channelText.setText("");
                channelWeight.setText("");
                channelLB.setText("");
            }

            // The box id is looked up by name on each pass, for example c5_box when i is 4.
            int boxId = resources.getIdentifier("c" + (i + 1) + "_box", "id", mainActivity.getPackageName());

            // Make Boxes Invisible if nothing from scales
            if (setInvisible) {
                mainActivity.findViewById(boxId).setVisibility(View.INVISIBLE);
            }

            // Make Boxes Visible from scales
            if (setVisible) {
                mainActivity.findViewById(boxId).setVisibility(View.VISIBLE);
                // Last channel of each column also gets a bottom border
                if ((channels == 6 && (i == 2 || i == 5)) || (channels == 8 && (i == 3 || i == 7))) {
                    mainActivity.findViewById(boxId).setBackgroundResource(R.drawable.border_bottom_right_black);
                } else {
                    mainActivity.findViewById(boxId).setBackgroundResource(R.drawable.border_right_black);
                }
            }
        }
    }

    /**
     * Resets both distribution graphs to zero bars and hides the channel graph. All the listed
     * text views are blanked only when the layout holds c1_text, so those views must exist in any
     * layout that holds it.
     */
    public void clearText() {
        setDistributionGraphViews(new double[]{0.0, 0.0, 0.0, 0.0});
        mainActivity.findViewById(R.id.channel_graph).setVisibility(View.INVISIBLE);
        if (mainActivity.findViewById(R.id.c1_text) != null) {
            ((TextView) mainActivity.findViewById(R.id.heat_number)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_lb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_lb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_weight_sb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_text_sb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_lb_sb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_weight_sb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_text_sb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_lb_sb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.net_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.net_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.net_lb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.gross_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.gross_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.gross_lb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.target_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.target_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.target_lb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.commodity_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.commodity)).setText("");
            ((TextView) mainActivity.findViewById(R.id.recipe_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.recipe)).setText("");
            ((TextView) mainActivity.findViewById(R.id.LR_not_enough)).setText("");
            ((TextView) mainActivity.findViewById(R.id.FB_not_enough)).setText("");
        }
    }

    /**
     * Shows the scoreboard boxes and hides the reconnect button. The zero buttons appear only when
     * no zeroing is in progress. The record button appears only when its wheel is invisible and
     * justEndedRecipe is false.
     */
    public void setVisible() {

        // Scoreboard View
        mainActivity.findViewById(R.id.total_box_sb).setVisibility(View.VISIBLE);
        mainActivity.findViewById(R.id.load_box_sb).setVisibility(View.VISIBLE);

        // Load, Total, and Net Boxes
        if (!mainActivity.zeroingWeights) {
            mainActivity.findViewById(R.id.load_zero_btn).setVisibility(View.VISIBLE);
            mainActivity.findViewById(R.id.total_zero_btn).setVisibility(View.VISIBLE);
            mainActivity.findViewById(R.id.net_zero_btn).setVisibility(View.VISIBLE);
        }

        // Set Reconnect Button to INVISIBLE
        mainActivity.findViewById(R.id.reconnect_btn).setVisibility(View.INVISIBLE);

        // Set Record Load Button to visible if wheel not visible
        if (mainActivity.findViewById(R.id.record_load_wheel).getVisibility() == View.INVISIBLE && !mainActivity.justEndedRecipe) {
            mainActivity.findViewById(R.id.record_load_btn).setVisibility(View.VISIBLE);
        }

        // Borders
        mainActivity.findViewById(R.id.load_weight_box).setBackgroundResource(R.drawable.border_right_black);
        mainActivity.findViewById(R.id.total_weight_box).setBackgroundResource(R.drawable.border_right_black);
        mainActivity.findViewById(R.id.net_weight_box).setBackgroundResource(R.drawable.border_right_black);
        mainActivity.findViewById(R.id.gross_weight_box).setBackgroundResource(R.drawable.border_right_black);
        // Showing data uses the bottom_left and top_left corner drawables, while setInvisible
        // swaps them for bottom_right and top_right.
        mainActivity.findViewById(R.id.bottom_left_box).setBackgroundResource(R.drawable.bottom_left);
        mainActivity.findViewById(R.id.top_left_box).setBackgroundResource(R.drawable.top_left);

        // Scoreboard
        mainActivity.findViewById(R.id.bottom_left_box_sb).setBackgroundResource(R.drawable.bottom_left);
        mainActivity.findViewById(R.id.top_left_box_sb).setBackgroundResource(R.drawable.top_left);
    }

    /**
     * Hides the data views and buttons and clears the weight-box borders to the background color.
     * The reconnect button is shown only when a scale was connected before, no wheel is asked for,
     * and no reconnect is under way.
     */
    public void setInvisible(boolean showMainWheel) {
        // Scoreboard View
        mainActivity.findViewById(R.id.total_box_sb).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.load_box_sb).setVisibility(View.INVISIBLE);

        // Channel Graph
        mainActivity.findViewById(R.id.channel_graph).setVisibility(View.INVISIBLE);

        // Load, Total, and Net Boxes
        mainActivity.findViewById(R.id.load_zero_btn).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.total_zero_btn).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.net_zero_btn).setVisibility(View.INVISIBLE);
        mainActivity.findViewById(R.id.record_load_btn).setVisibility(View.INVISIBLE);

        // Borders
        mainActivity.findViewById(R.id.load_weight_box).setBackgroundResource(R.color.backgroundColor);
        mainActivity.findViewById(R.id.total_weight_box).setBackgroundResource(R.color.backgroundColor);
        mainActivity.findViewById(R.id.net_weight_box).setBackgroundResource(R.color.backgroundColor);
        mainActivity.findViewById(R.id.gross_weight_box).setBackgroundResource(R.color.backgroundColor);
        mainActivity.findViewById(R.id.bottom_left_box).setBackgroundResource(R.drawable.bottom_right);
        mainActivity.findViewById(R.id.top_left_box).setBackgroundResource(R.drawable.top_right);

        // Scoreboard
        mainActivity.findViewById(R.id.bottom_left_box_sb).setBackgroundResource(R.drawable.bottom_right);
        mainActivity.findViewById(R.id.top_left_box_sb).setBackgroundResource(R.drawable.top_right);

        // previousLicenseID must be non-null here; an empty value means no scale has connected
        // yet, so no reconnect is offered.
        if (!mainActivity.previousLicenseID.equals("") && !showMainWheel && !mainActivity.reconnecting) {
            mainActivity.findViewById(R.id.reconnect_btn).setVisibility(View.VISIBLE);
        } else {
            mainActivity.findViewById(R.id.reconnect_btn).setVisibility(View.INVISIBLE);
        }

        // Hide Downloading Recipe and Zeroing Weights views
        toggleDownloadRecipesViews(View.INVISIBLE);
        // Hiding the data views also closes the recipe download and zeroing panels, so neither is
        // left over the blank screen.
        toggleZeroNetViews(View.INVISIBLE);
    }

    /**
     * Showing the recipe download panel blanks the target, commodity and recipe fields; hiding it
     * leaves their text untouched.
     */
    public void toggleDownloadRecipesViews(int visibility) {
        mainActivity.findViewById(R.id.downloading_recipes_views).setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            ((TextView) mainActivity.findViewById(R.id.target_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.target_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.target_lb)).setText("");
            ((TextView) mainActivity.findViewById(R.id.commodity_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.commodity)).setText("");
            ((TextView) mainActivity.findViewById(R.id.recipe_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.recipe)).setText("");
        }
    }

    /**
     * Showing the zeroing panel blanks the load, total, net and gross fields and hides the three
     * zero buttons; gross has no zero button. Hiding the panel leaves the text and the buttons as
     * they were.
     */
    public void toggleZeroNetViews(int visibility) {
        mainActivity.findViewById(R.id.zeroing_weights_views).setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            ((TextView) mainActivity.findViewById(R.id.load_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.load_lb)).setText("");
            mainActivity.findViewById(R.id.load_zero_btn).setVisibility(View.INVISIBLE);

            ((TextView) mainActivity.findViewById(R.id.total_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.total_lb)).setText("");
            mainActivity.findViewById(R.id.total_zero_btn).setVisibility(View.INVISIBLE);

            ((TextView) mainActivity.findViewById(R.id.net_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.net_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.net_lb)).setText("");
            mainActivity.findViewById(R.id.net_zero_btn).setVisibility(View.INVISIBLE);

            ((TextView) mainActivity.findViewById(R.id.gross_text)).setText("");
            ((TextView) mainActivity.findViewById(R.id.gross_weight)).setText("");
            ((TextView) mainActivity.findViewById(R.id.gross_lb)).setText("");
        }
    }
}
