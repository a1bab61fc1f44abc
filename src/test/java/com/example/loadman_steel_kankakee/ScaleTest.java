/*
 * Runs MainActivity against a Scale from package standin over the host's one RFCOMM socket:
 * connecting by discovery or bonding, failed and repeated connects, readings spread into weight
 * and channel boxes, recipe download and picks, zeroing and recording loads, the heat number and
 * load target screens, disconnecting, and the no-signal question. Each test begins with
 * Host.startMain for METER and OTHER and connects through Host.connect, which picks a row of the
 * Select Scales dialog. Host.stream then advances the Scale a cycle at a time and idles the main
 * looper until the screen shows the value expected.
 */
package com.example.loadman_steel_kankakee;

import static com.example.loadman_steel_kankakee.Host.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;

import standin.Scale;

/** MainActivity behind the licence, against the scale stand-in: connecting, readings, recipes, zeroing and loads. */
@RunWith(RobolectricTestRunner.class)
public class ScaleTest {
    /**
     * The licensed meter ids, stored in this order, so METER is row 0 of the scale list and OTHER
     * row 1.
     */
    static final String METER = "1193046", OTHER = "1193047";

    @Test
    public void connectsThroughDiscoveryOrBonding() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        // Unbonded, the scale is found by discovery, and discovery must no longer be running once
        // it is connected.
        Scale found = Host.connect(main, 0, METER, false);
        assertFalse(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        // A second found report for the scale already connected must not start another connect, so
        // main_msg stays empty.
        found.appear(main); // reported again: no second connect
        Host.waitFor(() -> true);
        assertEquals("", text(main, R.id.main_msg));

        // a bonded scale, named with its decimal or its hex id, shows connected before it streams
        MainActivity bonded = Host.startMain(METER, OTHER);
        // The Scale is only constructed and never cycled, yet the label must still turn to
        // Connected.
        new Scale(METER, true);
        Host.pick("Select Scales", 0);
        Host.waitFor(() -> text(bonded, R.id.scales_connection).equals("Connected to " + METER));
        MainActivity hexNamed = Host.startMain(METER, OTHER);
        // The bonded device is renamed with METER in hex, as 1193046 is 0x123456, and must still
        // match the licence.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getBondedDevices().iterator().next()).setName("SCALES 123456");
        Host.pick("Select Scales", 0);
        Host.waitFor(() -> text(hexNamed, R.id.scales_connection).equals("Connected to " + METER));

        main = Host.startMain(METER, OTHER);
        Host.connect(main, 0, METER, true);
        // The scoreboard label mirrors the connection label.
        assertEquals("Connected to " + METER, text(main, R.id.scales_connection_sb));
        Host.menu(main, R.id.menu_connect_scales);
        Host.pick("Select Scales", 0);
        // Picking the connected scale again must give the Already connected dialog instead of a
        // second connection.
        Host.waitForDialog("Already connected to " + METER);

        // discovery that ends without the scale
        main = Host.startMain(METER, OTHER);
        Host.pick("Select Scales", 1);
        // Row 1 has no Scale to appear, so the discovery-finished broadcast ends the search with
        // no match.
        main.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        Host.waitForDialog("Could not connect to Scales");
        assertEquals("No Scales Connected", text(main, R.id.scales_connection));
    }

    @Test
    public void failedConnectIsNotShownAsConnected() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        // With the shared socket closed, the found scale cannot be connected, so the error dialog
        // follows and the label stays unchanged.
        socket().close(); // the scale is out of range: the host's socket will not connect
        Host.pick("Select Scales", 0);
        new Scale(METER, false).appear(main);
        Host.waitForDialog("Could not connect to Scales");
        assertEquals("No Scales Connected", text(main, R.id.scales_connection));
    }

    /** The host's RFCOMM socket, the one every device hands out. */
    static BluetoothSocket socket() throws IOException {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:FF")
                .createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
    }

    @Test
    public void streamFillsReadingsAndChannelBoxes() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Scale scale = Host.connect(main, 0, METER, true);
        // The channels sum to 1000 + 1200 + 900 + 1100 = 4200, which fills gross, load, net and
        // both scoreboard weights, while total stays 0 with no load recorded yet.
        scale.channels = new int[]{1000, 1200, 900, 1100};
        Host.stream(scale, () -> text(main, R.id.gross_weight).equals("4200"));
        assertEquals("4200", text(main, R.id.load_weight));
        assertEquals("4200", text(main, R.id.load_weight_sb));
        assertEquals("0", text(main, R.id.total_weight));
        assertEquals("4200", text(main, R.id.net_weight));
        assertEquals("1001", text(main, R.id.heat_number));
        assertEquals("RECIPE UNKNOWN", text(main, R.id.recipe));
        assertEquals("COM UNKNOWN", text(main, R.id.commodity));
        assertEquals("CH4", text(main, R.id.c4_text));
        assertEquals("1100", text(main, R.id.c4_weight));
        assertEquals("4200", text(main, R.id.total_weight_sb));
        assertEquals(View.VISIBLE, main.findViewById(R.id.channel_graph).getVisibility());
        // Four channels draw four boxes, so no sixth channel view exists.
        assertEquals(null, main.findViewById(R.id.c6_text));
    }

    @Test
    public void eightChannelsFillEightBoxes() throws Exception {
        MainActivity eight = Host.startMain(METER, OTHER);
        Scale scale = new Scale(METER, true);
        // Eight channels are set before connecting; c8_weight is null until eight boxes are drawn,
        // hence the null check, and 100 through 800 sum to 3600.
        scale.channels = new int[]{100, 200, 300, 400, 500, 600, 700, 800};
        Host.connect(eight, 0, METER, scale);
        Host.stream(scale, () -> eight.findViewById(R.id.c8_weight) != null && "800".equals(text(eight, R.id.c8_weight)));
        assertEquals("3600", text(eight, R.id.total_weight_sb));
    }

    @Test
    public void downloadReplacesRecipeData() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Scale scale = Host.connect(main, 0, METER, true);
        // download on connect is set on a first run
        Host.stream(scale, () -> main.clickEventHelper.getDataList("RECIPE", "").size() == 2);
        assertEquals(Arrays.asList("START CHARGE  #", "SCRAP A", "SCRAP B", "END CHARGE  #"),
                main.clickEventHelper.getDataList("COMMODITY", "HEAT MIX"));

        // A third recipe added to the Scale arrives with a menu download, and the recipe dialog
        // then lists all three in order.
        scale.recipes.add(new Scale.Item(3, "SLAG MIX", 0, 1, 3, 4));
        Host.menu(main, R.id.menu_download_recipes);
        Host.stream(scale, () -> main.clickEventHelper.getDataList("RECIPE", "").size() == 3);
        Host.tap(main.findViewById(R.id.recipe));
        assertTrue(Host.text(ShadowDialog.getLatestDialog()).contains("HEAT MIX|LIGHT MIX|SLAG MIX|"));

        // recipe data that does not parse leaves the stored recipes as they were
        LocalBroadcastManager.getInstance(main).sendBroadcast(new Intent("bluetooth-data").putExtra("recipe-data", "[{\"name\""));
        // A condition that is true at once idles the looper a single time, enough for the
        // broadcast to be handled before the count is read.
        Host.waitFor(() -> true);
        assertEquals(3, main.clickEventHelper.getDataList("RECIPE", "").size());
    }

    /** Connected, recipes downloaded and LIGHT MIX picked: the stand-in streams its first commodity. */
    static Scale lightMix(MainActivity main) {
        Scale scale = Host.connect(main, 0, METER, true);
        Host.stream(scale, () -> main.clickEventHelper.getDataList("RECIPE", "").size() == 2);
        Host.tap(main.findViewById(R.id.recipe));
        // Row 1 of the recipe list is LIGHT MIX; the commodity shows its first entry once the
        // stream carries the pick back.
        Host.pick("Select a Recipe", 1);
        Host.stream(scale, () -> text(main, R.id.commodity).equals("START CHARGE  #"));
        return scale;
    }

    @Test
    public void recipeAndCommodityPicksReachTheScale() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Scale scale = lightMix(main);
        // The pick must reach the Scale as well as the screen.
        assertEquals("LIGHT MIX", scale.recipe.name);
        assertEquals("LIGHT MIX", text(main, R.id.recipe));

        Host.tap(main.findViewById(R.id.commodity));
        // Row 1 of LIGHT MIX's commodities is LIME, whose target of 500 shows once streamed.
        Host.pick("Select a Commodity for LIGHT MIX", 1);
        Host.stream(scale, () -> text(main, R.id.commodity).equals("LIME"));
        assertEquals("LIME", scale.commodity.name);
        assertEquals("500", text(main, R.id.target_weight));
    }

    @Test
    public void zeroingAndRecordingChangeTheStream() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Scale scale = lightMix(main);
        main.findViewById(R.id.load_zero_btn).performClick();
        Host.press(Host.waitForDialog("zero the LOAD weight of " + METER), DialogInterface.BUTTON_POSITIVE);
        // Confirming the dialog zeroes the load, seen once the stream reports it.
        Host.stream(scale, () -> text(main, R.id.load_weight).equals("0"));

        // The new channel values raise the load above the zero just set; recording it then adds
        // 2000 to the total and moves the commodity on to LIME.
        scale.channels = new int[]{1500, 1500, 1500, 1500};
        Host.stream(scale, () -> text(main, R.id.load_weight).equals("2000"));
        main.findViewById(R.id.record_load_btn).performClick();
        Host.stream(scale, () -> text(main, R.id.total_weight).equals("2000"));
        Host.waitForDialog("Load Recorded for " + METER);
        Host.stream(scale, () -> text(main, R.id.commodity).equals("LIME"));
        // The record button stays visible after a load is recorded.
        assertEquals(View.VISIBLE, main.recordLoad.getVisibility());

        main.findViewById(R.id.total_zero_btn).performClick();
        // Total and net are zeroed the same way, each through its own confirming dialog.
        Host.press(Host.waitForDialog("zero the TOTAL weight"), DialogInterface.BUTTON_POSITIVE);
        Host.stream(scale, () -> text(main, R.id.total_weight).equals("0"));
        main.findViewById(R.id.net_zero_btn).performClick();
        Host.press(Host.waitForDialog("zero the NET weight"), DialogInterface.BUTTON_POSITIVE);
        Host.stream(scale, () -> text(main, R.id.net_weight).equals("0"));

        // END CHARGE, then START CHARGE, completes the recipe
        main.findViewById(R.id.record_load_btn).performClick();
        Host.stream(scale, () -> text(main, R.id.commodity).equals("END CHARGE  #"));
        main.findViewById(R.id.record_load_btn).performClick();
        // The commodity field is read because the recipe wraps back to START CHARGE, and the
        // COMPLETE dialog must name LIGHT MIX first.
        Host.stream(scale, () -> main.currentCommodity.equals("START CHARGE  #"));
        assertTrue(Host.text(Host.waitForDialog("COMPLETE")).startsWith("LIGHT MIX"));
    }

    @Test
    public void netIsZeroedAtRecipeStartWhenSet() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Scale scale = lightMix(main);
        // The field is set directly, not through options; recording the first load must then zero
        // net on the Scale and show the zeroing views.
        main.zeroNetAtRecipeStart = true;
        main.findViewById(R.id.record_load_btn).performClick();
        Host.stream(scale, () -> scale.net() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.zeroing_weights_views).getVisibility());
    }

    @Test
    public void heatNumberAndLoadTargetScreensReachTheScale() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Scale scale = Host.connect(main, 0, METER, true);
        Host.tap(main.findViewById(R.id.heat_number));
        // Tapping the heat number starts the number screen for a result; enterNumber types 4242,
        // saves it and returns it, and the label changes once the Scale streams it back.
        Host.enterNumber(main, R.id.heat_number_edit, "4242");
        Host.stream(scale, () -> text(main, R.id.heat_number).equals("4242"));

        Host.menu(main, R.id.menu_change_load_target);
        Host.enterNumber(main, R.id.load_taregt_edit, "3500");
        // The load target shows at once, and the Scale must receive 3500 as well.
        assertEquals("3500", text(main, R.id.target_weight));
        Host.stream(scale, () -> scale.loadTarget == 3500);
    }

    @Test
    public void disconnectsAndReconnects() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Host.connect(main, 0, METER, false);
        Host.menu(main, R.id.menu_disconnect_scales);
        Host.press(Host.waitForDialog("Are You Sure You Want To Disconnect " + METER), DialogInterface.BUTTON_POSITIVE);
        Host.waitFor(() -> text(main, R.id.scales_connection).equals("No Scales Connected"));
        assertEquals(View.VISIBLE, main.findViewById(R.id.reconnect_btn).getVisibility());
        // After the disconnect the shared socket is closed.
        assertFalse(socket().isConnected());

        ShadowBluetoothDevice.reset(); // the host's next connection gets a socket of its own
        Scale scale = new Scale(METER, false);
        main.findViewById(R.id.reconnect_btn).performClick();
        Host.waitFor(() -> true); // the scan starts, then finds the scale
        scale.appear(main);
        Host.waitFor(() -> text(main, R.id.scales_connection).equals("Connected to " + METER));
    }

    @Test
    public void noSignalQuestionDisconnects() throws Exception {
        MainActivity main = Host.startMain(METER, OTHER);
        Host.connect(main, 0, METER, true);
        // Real time passes with no cycle streamed, long enough for the no-signal question;
        // answering with the negative button must disconnect the scale.
        Thread.sleep(20500);
        Host.press(Host.waitForDialog("No signal from " + METER), DialogInterface.BUTTON_NEGATIVE);
        Host.waitFor(() -> text(main, R.id.scales_connection).equals("No Scales Connected"));
    }
}
