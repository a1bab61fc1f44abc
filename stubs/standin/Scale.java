/*
 * Plays a Bluetooth weighing meter under Robolectric. The constructor registers a shadow device
 * whose name carries the id, decimal when bonded and hex when found by discovery, and appear()
 * broadcasts that device as found. Each cycle() drains what the app wrote to the RFCOMM socket
 * into a buffer. act() then parses ESC 't' 'k' commands with zero, two or three big-endian
 * argument bytes, and keeps a command that is not yet complete for the next cycle. cycle() then
 * writes one CR LF frame in ISO-8859-1, preceded by the recipe list once after a 'd' command.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;

import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the loader's Bluetooth weighing meter, for the app under Robolectric. It shows
 * itself as a bonded device (its name holds the decimal licence id) or as a device found by
 * discovery (its name holds the hex id), reads the ESC 't' 'k' commands the app writes to the
 * RFCOMM socket, keeps its own weights, heat number, load target, recipes, commodities and piles,
 * and writes the stream the app reads, every line ending in CR LF. Each call of cycle() acts on
 * the commands heard so far and writes one cycle of the stream.
 */
public class Scale {
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private static final String UNKNOWN_RECIPE = "RECIPE UNKNOWN", UNKNOWN_COMMODITY = "COM UNKNOWN";

    /** One commodity, pile or recipe of the meter, by its meter index. */
    public static class Item {
        final int index;
        public final String name;
        final int target;
        final int[] commodities;

        public Item(int index, String name, int target, int... commodities) {
            this.index = index;
            this.name = name;
            this.target = target;
            this.commodities = commodities;
        }
    }

    public final List<Item> commodities = new ArrayList<>(Arrays.asList(
            new Item(1, "START CHARGE  #", 0), new Item(2, "SCRAP A", 4000), new Item(3, "SCRAP B", 3000),
            new Item(4, "END CHARGE  #", 0), new Item(5, "LIME", 500)));
    public final List<Item> piles = new ArrayList<>(Arrays.asList(new Item(1, "PILE NORTH", 0), new Item(2, "PILE SOUTH", 0)));
    public final List<Item> recipes = new ArrayList<>(Arrays.asList(
            new Item(1, "HEAT MIX", 0, 1, 2, 3, 4), new Item(2, "LIGHT MIX", 0, 1, 5, 4)));

    public int[] channels = {1000, 1000, 1000, 1000};
    public String heatNumber = "1001";
    public int loadTarget;
    public int total;
    public Item recipe, commodity, pile;
    private int loadZero, netZero;
    private boolean downloadAsked;

    public final boolean bonded;
    private final BluetoothDevice device;
    private static int made;
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();

    public Scale(String licenseId, boolean bonded) {
        this.bonded = bonded;
        device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", ++made));
        String id = bonded ? licenseId : Integer.toHexString(Integer.parseInt(licenseId)).toUpperCase();
        shadowOf(device).setName("SCALES " + id);
        pile = piles.get(0);
        if (bonded) {
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(new HashSet<>(Collections.singletonList(device)));
        }
    }

    /** Answers a discovery: the ACTION_FOUND broadcast that carries this scale. */
    public void appear(Context context) {
        context.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
    }

    public int gross() {
        int gross = 0;
        for (int weight : channels) gross += weight;
        return gross;
    }

    public int load() {
        return gross() - loadZero;
    }

    public int net() {
        return gross() - netZero;
    }

    /** Acts on the commands the app has written, then writes one cycle of the stream. */
    public void cycle() throws IOException {
        BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
        InputStream fromApp = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[fromApp.available()];
        heard.write(bytes, 0, fromApp.read(bytes, 0, bytes.length));
        act();
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        StringBuilder out = new StringBuilder("\r\n");
        if (downloadAsked) {
            downloadAsked = false;
            out.append(recipeData());
        }
        int half = channels.length / 2, left = 0, front = 0;
        StringBuilder channelLine = new StringBuilder();
        for (int i = 0; i < channels.length; i++) {
            left += i < half ? channels[i] : 0;
            front += i % 2 == 0 ? channels[i] : 0;
            channelLine.append(i > 0 ? "," : "").append(channels[i]);
        }
        line(out, "\f");
        line(out, heatNumber);
        line(out, "L " + left + ",R " + (gross() - left) + ",F " + front + ",B " + (gross() - front)
                + ",NET " + net() + ",GROSS " + gross() + ",TARGET " + loadTarget);
        line(out, channelLine.toString());
        line(out, commodity == null ? UNKNOWN_COMMODITY : commodity.name);
        line(out, pile.name);
        line(out, recipe == null ? UNKNOWN_RECIPE : recipe.name);
        line(out, "LOAD " + load() + " LB");
        line(out, "TOTAL " + total + " LB");
        toApp.write(out.toString().getBytes(StandardCharsets.ISO_8859_1));
        toApp.flush();
    }

    private static void line(StringBuilder out, String text) {
        out.append(text).append("\r\n");
    }

    private static String name16(String name) {
        return String.format("%-16s", name);
    }

    /** The download answer: the header, then commodities under their recipes, piles and recipes, each list closed by an empty line. */
    private String recipeData() {
        StringBuilder out = new StringBuilder();
        line(out, "\u001Btkr");
        for (Item each : recipes) {
            line(out, (char) each.index + name16(each.name));
            for (int index : each.commodities) {
                Item item = find(commodities, index);
                line(out, (char) item.index + name16(item.name) + String.format("%06X", item.target));
            }
        }
        line(out, "");
        for (Item each : piles) line(out, (char) each.index + name16(each.name));
        line(out, "");
        for (Item each : recipes) line(out, (char) each.index + name16(each.name));
        line(out, "");
        return out.toString();
    }

    private static Item find(List<Item> items, int index) {
        for (Item item : items) if (item.index == index) return item;
        return null;
    }

    private void act() {
        byte[] b = heard.toByteArray();
        int i = 0;
        while (i + 3 < b.length) {
            if (b[i] != 0x1B || b[i + 1] != 't' || b[i + 2] != 'k') {
                i++;
                continue;
            }
            char command = (char) b[i + 3];
            int arguments = "cpm".indexOf(command) >= 0 ? 2 : "hu".indexOf(command) >= 0 ? 3 : 0;
            if (i + 4 + arguments > b.length) break;
            int value = 0;
            for (int k = 0; k < arguments; k++) value = (value << 8) | (b[i + 4 + k] & 0xFF);
            switch (command) {
                case 'd': downloadAsked = true; break;
                case 'm': recipe = find(recipes, value); commodity = recipe == null ? null : find(commodities, recipe.commodities[0]); break;
                case 'c': commodity = find(commodities, value); break;
                case 'p': pile = find(piles, value); break;
                case 'h': heatNumber = "" + value; break;
                case 'u': loadTarget = value; break;
                case 'l': loadZero = gross(); break;
                case 't': total = 0; break;
                case 'n': netZero = gross(); break;
                case 'e': total += load(); nextCommodity(); break;
            }
            i += 4 + arguments;
        }
        heard.reset();
        heard.write(b, i, b.length - i);
    }

    private void nextCommodity() {
        if (recipe == null || commodity == null) return;
        int position = 0;
        while (position < recipe.commodities.length && recipe.commodities[position] != commodity.index) position++;
        commodity = find(commodities, recipe.commodities[(position + 1) % recipe.commodities.length]);
    }
}
