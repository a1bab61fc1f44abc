/*
 * Runs an Android service that connects over Bluetooth RFCOMM to a scale meter whose device name
 * carries a licence id, sends it fixed byte commands and turns its line-based replies into local
 * broadcasts. Bound clients send Message codes through the Messenger, and IncomingHandler maps
 * each code to a connect, disconnect, zero, record or change-setting call that writes bytes via
 * sendPacketToMeter. Connecting tries a bonded device first, else runs discovery through
 * mReceiver; BTConnectAsyncTask then opens the socket and starts a polling worker thread. That
 * thread feeds handleIncomingPacket, which splits lines and routes them by shared mode flags
 * either to handleNormalStream for live readings or to handleRecipeDataStream for a downloaded
 * recipe list. A timer reports silence from the scale after 20 seconds.
 */
package com.example.loadman_steel_kankakee.network;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written by the main thread and by the worker thread; only handleIncomingPacket and
 * the silence timer task take the service's lock.
 */
public class BluetoothService extends Service {
    /**
     * The worker arms a new silence timer only while this is false, which first happens when
     * cancelScalesTimer runs after a burst of input.
     */
    boolean scalesTimerSet;
    Timer noInputFromScalesTimer;
    /**
     * One-shot task run 20 seconds after input stops: unless disconnectedFromScales is set, it
     * broadcasts NO_SIGNAL_FROM_SCALES and resets the section counter and the field index, so live
     * lines are ignored until the next one-byte 12 message.
     */
    class disconnectedFromScalesTask extends TimerTask{

        @Override
        public void run() {
            // Takes turns with handleIncomingPacket, so the counters are not reset mid-parse.
            synchronized (BluetoothService.this) {
                if (disconnectedFromScales == false) {
                    sendIntentToActivities(NO_SIGNAL_FROM_SCALES, "");
                    recipeDataCount = 0;
                    dataMessageIndex = MAX_DATA_MESSAGE_INDEX;
                }
            }
        }
    }
    /**
     * Any dataMessageIndex at or past dataMessages.length makes handleNormalStream drop lines, so
     * this value parks the parser until a field cycle starts.
     */
    public final static int MAX_DATA_MESSAGE_INDEX = 999999;

    //Intent messages
    public static final String CONNECTING_TO_SCALES = "connecting-to-scales";
    /**
     * Each of these strings is the extra key of a broadcast whose action is bluetooth-data, so
     * receivers tell events apart by which key is present.
     */
    public static final String CONNECTED_TO_SCALES = "connected-to-scales";
    public static final String DISCONNECTED_FROM_SCALES = "disconnected-from-scales";
    public static final String ASK_TO_CONNECT_TO_SCALES = "ask-to-connect-to-scales";
    public static final String CHANGED_COMMODITY = "changed-commodity", RECORDED_LOAD = "recorded-load";
    public static final String CHANGED_RECIPE = "changed-recipe";
    public static final String CHANGED_PILE = "changed-pile";
    public static final String COULD_NOT_CONNECT_TO_SCALES = "could-not-connect-to-scales";
    public static final String CLEAR_TEXT = "clear-text";
    public static final String CHANNEL_DATA = "channel-data";
    public static final String RECIPE_DATA = "recipe-data";
    public static final String FIND_VEHICLE_BT_NAMES_MSG = "find-vehicle-bt-names";
    public static final String NO_SIGNAL_FROM_SCALES = "no-signal-from-scales";
    public static final String DISTRIBUTION_DATA = "distribution-data";
    public static final String HEAT_NUMBER = "heat-number";
    public static final String LOAD_WEIGHT = "load-weight";
    public static final String TOTAL_WEIGHT = "total-weight";
    public static final String ZEROED_WEIGHT = "zeroed_weight";
    public static final String HIDE_SCANNING = "hide_setup_scanning";
    public static final String SHOW_SCANNING = "show_setup_scanning";
    //Incoming commands
    public static final int CONNECT_TO_SCALES = 1, DISCONNECT = 5, RECORD_LOAD = 7, CHANGE_COMMODITY = 8;
    public static final int CHANGE_PILE = 9, DOWNLOAD_DATA = 10, FIND_VEHICLE_BT_NAMES_COMMAND = 11;
    public static final int CHANGE_HEAT_NUMBER = 12; public static final int CHANGE_RECIPE = 13;
    public static final int ZERO_LOAD = 14, ZERO_TOTAL = 15, ZERO_NET = 16; public static final int CHANGE_LOAD_TARGET = 19;
    public static final int INIT_DOWNLOAD_DATA= 20;
    /**
     * While true, live fields are consumed but not broadcast and the silence task stays quiet;
     * cancelScalesTimer clears it.
     */
    boolean disconnectedFromScales;
    public List<HashMap<String,String>> btNameData = new ArrayList<>();
    public String licenseID;
    public final static String COMMODITY = "Commodity", PILE = "Pile", RECIPE = "Recipe", COMMODITIES = "Commoditie";
    public static final String TYPE_COMMODITY = "COMMODITY", TYPE_PILE = "PILE", TYPE_RECIPE = "RECIPE";
    /**
     * Field order of one live cycle: after the start marker, the first non-empty line goes out
     * under HEAT_NUMBER, the second under DISTRIBUTION_DATA, and so on through TOTAL_WEIGHT.
     */
    public static final String[] dataMessages = {HEAT_NUMBER, DISTRIBUTION_DATA, CHANNEL_DATA, COMMODITY,
            PILE, RECIPE, LOAD_WEIGHT, TOTAL_WEIGHT};
    /**
     * Indexed by recipeDataCount and by the type index of addRowToRecipeData: 0 commodities, 1
     * piles, 2 recipes.
     */
    public static final String[] recipeDataTypes = {TYPE_COMMODITY, TYPE_PILE, TYPE_RECIPE};
    public final static List<String> channelData = new ArrayList<>();
    int dataMessageIndex;
    //Bluetooth
    BluetoothAdapter mBluetoothAdapter;

    /**
     * mmDevice is set before connecting and left null when connecting fails, which the connect
     * callbacks read as the outcome.
     */
    BluetoothSocket mmSocket; BluetoothDevice mmDevice; InputStream mmInputStream; OutputStream mmOutputStream;
    int bytesAvailable;
    /**
     * The two listening flags pick which handler gets complete lines; downloadingData mutes live
     * broadcasts during a download; justDisconnected hides the failure report of a scan that ends
     * after a user disconnect.
     */
    boolean listeningForData, listeningForBTAddress, listeningForNormalStream, listeningForRecipeData,
    downloadingData, justDisconnected;
    /**
     * currentPacket holds the line being read, starting with the byte 10 that ended the previous
     * line; lastByte lets a terminator split across two reads still be seen.
     */
    List<Byte> currentPacket; byte lastByte;
    /**
     * recipeDataCount counts empty lines in a download and so names the section being read.
     */
    JSONArray recipeData; int recipeDataCount;
    List<String> incomingCommodityNames, incomingPileNames, incomingRecipeNames,
            incomingCommodityIndexes, incomingPileIndexes, incomingRecipeIndexes;

    //Threads
    Thread workerThread; volatile boolean stopListeningForData;

    /**
     * Clients bind to get this binder; each Message's what is one of the command codes above, and
     * obj carries a string argument where one is used.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());

/**
 * The six section buffers are built once here and only cleared afterwards.
 */
public BluetoothService() {
    incomingCommodityNames = new ArrayList<>();
    incomingPileNames = new ArrayList<>();
    incomingRecipeNames = new ArrayList<>();
    incomingCommodityIndexes = new ArrayList<>();
    incomingPileIndexes = new ArrayList<>();
    incomingRecipeIndexes = new ArrayList<>();
    mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
}


@Override
public void onCreate() {
    // The timer made here has no task, and scalesTimerSet true keeps the worker from arming one
    // until input first cancels it.
    listeningForNormalStream = true;
    recipeData = new JSONArray();
    noInputFromScalesTimer = new Timer();
    scalesTimerSet = true;
}

@Override
public int onStartCommand(Intent intent, int flags, int startId) {
    // START_STICKY asks the system to recreate the service after it is killed.
    return START_STICKY;
}

@Override
public IBinder onBind(Intent intent) {
    return mMessenger.getBinder();
}

@Override
public void onDestroy() {
    // Stops the worker loop and drops any pending silence task before the socket is closed.
    stopListeningForData = true;
    if (noInputFromScalesTimer != null) {
        noInputFromScalesTimer.cancel();
    }
    try {
        unregisterReceiver(mReceiver);
    } catch (IllegalArgumentException e) {} // not registered: no scan was started
    closeSocket();
}

/**
 * Returns the bonded device whose name contains the id as given or in upper-case hex, e.g. id 255
 * matches a name containing 255 or FF; with several matches the last one iterated wins, and with
 * none it returns null so the caller falls back to discovery.
 */
public BluetoothDevice getScalesIfPaired(String id) {
    Set<BluetoothDevice> pairedDevices = mBluetoothAdapter.getBondedDevices();
    BluetoothDevice pairedDevice = null;
    if (pairedDevices.size() > 0) {
        for (BluetoothDevice device : pairedDevices) {
            // The scale's name holds the licence id in decimal or, as discovery expects, in hex.
            if (device.getName() != null && (device.getName().contains(id) || device.getName().contains(decimalToHex(id)))) {
                pairedDevice = device;
            }
        }
    }

    return pairedDevice;
}

//class for activity  to send commands to service
class IncomingHandler extends Handler {
    /**
     * Runs on the looper of the thread that built the service, normally the main thread, so
     * commands are handled one at a time in arrival order.
     */
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case CONNECT_TO_SCALES:
                // Any exception, such as a missing obj or a non-numeric id, is swallowed, so a
                // request that fails here sends no broadcast.
                try {
                    licenseID = msg.obj.toString();
                    BluetoothDevice pairedDevice = getScalesIfPaired(licenseID);
                    // Cleared so that a scan that finds nothing reports
                    // COULD_NOT_CONNECT_TO_SCALES.
                    justDisconnected = false;

                    if (pairedDevice != null) {
                        mmDevice = pairedDevice;
                        new BTConnectAsyncTask().execute();
                    } else {
                        scanForScales();
                    }
                    sendIntentToActivities(CLEAR_TEXT, "");
                } catch (Exception e) {}
                break;
            case DISCONNECT:
                // This broadcast is sent even when no device was set; justDisconnected makes a
                // scan still running finish without a failure report.
                disconnectFromScales();
                sendIntentToActivities(DISCONNECTED_FROM_SCALES, "");
                justDisconnected = true;
                if (noInputFromScalesTimer != null) {
                    noInputFromScalesTimer.cancel();
                }
                break;
            case RECORD_LOAD:
                recordLoad();
                break;
            case CHANGE_COMMODITY:
                String newCommodity = msg.obj.toString();
                // Commodity, pile and recipe changes share one packet layout and differ only in
                // the id byte; the 500 ms sleep holds the handler thread and delays the next
                // queued command.
                changeRecipeData(Integer.parseInt(newCommodity), (byte) 99, CHANGED_COMMODITY);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case CHANGE_PILE:
                String newPile = msg.obj.toString();
                changeRecipeData(Integer.parseInt(newPile), (byte) 112, CHANGED_PILE);
                break;
            case DOWNLOAD_DATA:
                // downloadingData stays true, muting live broadcasts, until resetRecipeDataValues
                // runs after the third section; INIT_DOWNLOAD_DATA does the same without
                // CLEAR_TEXT.
                downloadingData = true;
                downloadRecipeData();
                sendIntentToActivities(CLEAR_TEXT, "");
                break;
            case INIT_DOWNLOAD_DATA:
                downloadingData = true;
                downloadRecipeData();
                break;
            case CHANGE_HEAT_NUMBER:
                String heatNumber = msg.obj.toString();
                changeHeatNumber(heatNumber);
                break;
            case CHANGE_LOAD_TARGET:
                String loadTarget = msg.obj.toString();
                changeLoadTarget(loadTarget);
                break;
            case CHANGE_RECIPE:
                String newRecipe = msg.obj.toString();
                changeRecipeData(Integer.parseInt(newRecipe), (byte) 109, CHANGED_RECIPE);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case ZERO_LOAD:
                zeroLoad();
                break;
            case ZERO_TOTAL:
                zeroTotal();
                break;
            case ZERO_NET:
                zeroNet();
                break;
            default:
                super.handleMessage(msg);

        }
    }
}

/**
 * The receiver is registered before discovery starts and unregisters itself when discovery
 * finishes or a matching device is found.
 */
void scanForScales() {

    // Register for broadcasts when a device is discovered
    IntentFilter filter = new IntentFilter();
    filter.addAction(BluetoothDevice.ACTION_FOUND);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
    filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

    registerReceiver(mReceiver, filter);
    // Start discovery
    mBluetoothAdapter.startDiscovery();
}

/**
 * Called on the AsyncTask background thread because connect blocks; on failure it closes the
 * socket and nulls mmDevice.
 */
void connectToScales() {
    try {
        UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        mmSocket = mmDevice.createRfcommSocketToServiceRecord(uuid); //Secure
        mmSocket.connect();
        mmOutputStream = mmSocket.getOutputStream();
        mmInputStream = mmSocket.getInputStream();
    } catch (IOException e) {
        e.printStackTrace();
        closeSocket();
        mmDevice = null; // onPostExecute then reports the failure
    }
}

/**
 * Parks the field index, then starts a thread that polls available() and hands each chunk to
 * handleIncomingPacket; the loop ends when stopListeningForData is set, the thread is interrupted,
 * or a read throws.
 */
private void beginListenForData() {
    stopListeningForData = false;
    currentPacket = new ArrayList<>();
    dataMessageIndex = MAX_DATA_MESSAGE_INDEX;
    listeningForData = true;

    workerThread = new Thread(new Runnable() {
        public void run() {
            while (!Thread.currentThread().isInterrupted() && !stopListeningForData) {
                try {
                    if (mmInputStream != null) {
                        bytesAvailable = mmInputStream.available();
                        if (bytesAvailable > 0) {
                            // Only a chunk of more than 20 bytes counts as the scale being alive:
                            // it cancels the silence timer and clears scalesTimerSet, so the next
                            // empty poll arms a fresh 20-second timer.
                            if (bytesAvailable > 20) {
                                cancelScalesTimer();
                            }
                            byte[] packetBytes = new byte[bytesAvailable];
                            mmInputStream.read(packetBytes);
                            handleIncomingPacket(packetBytes);
                        } else {
                            if (scalesTimerSet == false) {
                                setScalesTimer();
                            }
                        }
                    }

                } catch (IOException ex) {
                    stopListeningForData = true;
                }
            }
        }
    });

    workerThread.start();

}

/**
 * Splits the stream into lines ended by a byte 13 then a byte 10, carrying partial lines across
 * calls. The 10 is added after the buffer is cleared, so each later line starts with it: bytes
 * 13,10,65,66,13,10 give the message 65,66 at the second 10. A first line not starting with 10 is
 * never dispatched.
 */
private synchronized void handleIncomingPacket(byte[] packetBytes) {
    for (int i = 0; i < packetBytes.length; i++) {
        if (packetBytes[i] == 10 && lastByte == 13 && currentPacket.size() > 0) {
            byte[] messageBytes = getMessageBytes(currentPacket);
            // Only lines that start with the previous terminator's 10 reach a handler, and only
            // the one for the current mode.
            if (currentPacket.get(0) == 10) {
                if (listeningForNormalStream) {

                    handleNormalStream(messageBytes);

                } else if (listeningForRecipeData) {
                    handleRecipeDataStream(messageBytes);

                }
            }
            // A line beginning 27,116,107,114 switches to download mode; this runs after dispatch,
            // so that header line itself went to the mode active before.
            if (messageBytes.length >= 4) {
                if ((messageBytes[0] == 27 && messageBytes[1] == 116 && messageBytes[2] == 107 && messageBytes[3] == 114)) {//If data packet came in

                    listeningForRecipeData = true;
                    listeningForNormalStream = false;


                }
            }
            currentPacket.clear();

        }
        currentPacket.add(packetBytes[i]);
        lastByte = packetBytes[i];
    }
}

/**
 * The task fires once after 20000 ms unless cancelScalesTimer cancels it first.
 */
private void setScalesTimer() {
    scalesTimerSet = true;
    noInputFromScalesTimer = new Timer();
    noInputFromScalesTimer.schedule(new disconnectedFromScalesTask(), 20000);
}

/**
 * With no timer set this does nothing, leaving scalesTimerSet as it is; otherwise it also clears
 * disconnectedFromScales so live fields are broadcast again.
 */
private void cancelScalesTimer() {
    if (noInputFromScalesTimer != null) {
        noInputFromScalesTimer.cancel();
        noInputFromScalesTimer = null;
        disconnectedFromScales = false;
        scalesTimerSet = false;
    }
}
// Create a BroadcastReceiver for ACTION_FOUND
public final BroadcastReceiver mReceiver = new BroadcastReceiver() {
    // Registered only by scanForScales; it removes itself on the first terminal event, since
    // unregistering twice throws IllegalArgumentException.
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // When discovery has started there is nothing to do
        if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
        }
        // When discovery has finished...
        else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
            unregisterReceiver(this); // the next scan registers it again, once
            // No device set means no match was found; the report is skipped once after a user
            // disconnect.
            if (mmDevice == null) {
                if (justDisconnected) {
                    justDisconnected = false;
                } else {
                    sendIntentToActivities(COULD_NOT_CONNECT_TO_SCALES, "");
                }
            }
        }
        // When discovery has found a device
        else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
            // Get the BluetoothDevice object from the Intent
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Discovery matches only the hex form of the licence id, e.g. 255 as FF, unlike
            // getScalesIfPaired, which also accepts the decimal form.
            if (device != null && device.getName() != null && device.getName().contains(decimalToHex(licenseID))) {
                // Found: the scan ends here, so a repeated report starts no second connect.
                mBluetoothAdapter.cancelDiscovery();
                unregisterReceiver(this);
                mmDevice = device;
                BTConnectAsyncTask btConnectAsyncTask = new BTConnectAsyncTask();
                btConnectAsyncTask.execute();
            }
        }
    }
};

/**
 * onPreExecute broadcasts CONNECTING_TO_SCALES on the main thread, doInBackground connects, and
 * onPostExecute, back on the main thread, starts listening or reports failure.
 */
class BTConnectAsyncTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... voids) {
        connectToScales();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        // A non-null device means the socket opened; the counters are reset so stale download or
        // field state is not carried into the new session.
        if (mmDevice != null && mmDevice.getName() != null) {
            sendPacketToMeter(new byte[]{0x1B, 0x74, 0x6B, 0x61});
            sendIntentToActivities(CONNECTED_TO_SCALES, licenseID);
            recipeDataCount = 0;
            dataMessageIndex = MAX_DATA_MESSAGE_INDEX;
            listeningForNormalStream = true;
            beginListenForData();
        } else {
            sendIntentToActivities(COULD_NOT_CONNECT_TO_SCALES, "");
        }
        super.onPostExecute(aVoid);
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        sendIntentToActivities(CONNECTING_TO_SCALES, "");
    }
}

/**
 * Gives upper-case hex without padding, e.g. 4660 gives 1234; non-numeric input throws
 * NumberFormatException.
 */
String decimalToHex(String decimalStr) {
    int decimal = Integer.parseInt(decimalStr);
    return Integer.toString(decimal, 16).toUpperCase();
}

/**
 * Accepts either case, e.g. 0003E8 gives 1000; invalid hex throws NumberFormatException.
 */
String hexToDecimal(String hexStr) {
    int decimal = Integer.parseInt(hexStr, 16);
    return "" + decimal;
}

/**
 * Maps live lines to field names by position: after a one-byte 12 message resets the index to 0,
 * each non-empty line is broadcast under the next name in dataMessages, so the fourth goes out as
 * COMMODITY; after all eight, lines are ignored until the next 12.
 */
public void handleNormalStream(byte[] messageBytes) {
    if (dataMessageIndex < dataMessages.length) {
        String message = new String(messageBytes, StandardCharsets.US_ASCII);
        if (!message.equals("")) {//Skip empty messages

            if (dataMessages[dataMessageIndex].equals(COMMODITY)) {
                // A commodity line longer than 16 characters is skipped without advancing, so the
                // next shorter line still fills the COMMODITY slot.
                if (message.length() <= 16) {
                    if (!downloadingData && disconnectedFromScales == false) {
                        sendIntentToActivities(dataMessages[dataMessageIndex], message);

                    }
                    dataMessageIndex++;
                }
            } else {
                if (!downloadingData && disconnectedFromScales == false) {
                    sendIntentToActivities(dataMessages[dataMessageIndex], message);
                }

                dataMessageIndex++;
            }
        }
    }

    // The start marker is checked after field handling, so the line after it becomes HEAT_NUMBER.
    if (messageBytes.length == 1) {

        if (messageBytes[0] == 12) {
            dataMessageIndex = 0;
        }
    }
}

/**
 * A download comes in three sections ended by empty lines: commodities, piles, then recipes. Each
 * line's first byte is the item's meter index, kept as a signed decimal string, so 200 becomes
 * -56, and the rest is its name; one-byte lines are ignored. The third empty line builds the JSON,
 * broadcasts it as RECIPE_DATA and returns to live mode.
 */
public void handleRecipeDataStream(byte[] messageBytes) {
    String message = new String(messageBytes, StandardCharsets.US_ASCII);
    if (message.equals("")) {

        recipeDataCount++;
        if (recipeDataCount == 3) {
            filterRecipeData();
            sendIntentToActivities(RECIPE_DATA, recipeData.toString());
            resetRecipeDataValues();
        }
    } else if (messageBytes.length > 1) {
        byte[] tempMessageBytes = Arrays.copyOfRange(messageBytes, 1, messageBytes.length);
        String name = new String(tempMessageBytes, StandardCharsets.US_ASCII);

        if (recipeDataCount == 0) {
            incomingCommodityNames.add(name);
            incomingCommodityIndexes.add(messageBytes[0] + "");
        } else if (recipeDataCount == 1) {
            incomingPileNames.add(name);
            incomingPileIndexes.add(messageBytes[0] + "");
        } else if (recipeDataCount == 2) {
            incomingRecipeNames.add(name);
            incomingRecipeIndexes.add(messageBytes[0] + "");
        }
    }
}

/**
 * A commodity line whose first 16 characters equal a whole recipe line becomes the heading for the
 * commodity lines after it; other commodity lines carry a hex target in characters 16 to 21, e.g.
 * ROD padded to 16 then 0003E8 gives name ROD, target 1000, under the current heading.
 */
void filterRecipeData() {
    for (int i = 0; i < recipeDataTypes.length; i++) {
        if (i == 0) {
            String currentRecipe = "";
            //In this case names has order with spaces for recipes
            for (int j = 0; j < incomingCommodityNames.size(); j++) {
                String incomingName = incomingCommodityNames.get(j);
                // Lines shorter than 16 characters, or than 22 for items, or with a target that is
                // not hex, add no row.
                if (incomingName.length() < 16) {
                    continue;
                }
                String name = incomingName.substring(0, 16);

                if (incomingRecipeNames.contains(name)) {
                    currentRecipe = name;
                } else {
                    if (incomingName.length() < 22) {
                        continue;
                    }
                    String target;
                    try {
                        target = "" + Integer.parseInt(hexToDecimal(incomingName.substring(16, 22)));
                    } catch (NumberFormatException e) {
                        continue;
                    }
                    String index = incomingCommodityIndexes.get(j);
                    addRowToRecipeData(name.trim(), currentRecipe.trim(), index, i, target);
                }
            }
        } else if (i == 1) {
            // Pile rows take the first 16 characters as the name and have no recipe or target.
            for (int j = 0; j < incomingPileNames.size(); j++) {
                if (incomingPileNames.get(j).length() < 16) {
                    continue;
                }
                String name = incomingPileNames.get(j).substring(0, 16);
                String index = incomingPileIndexes.get(j);
                addRowToRecipeData(name.trim(), "", index, i, "");
            }
        } else {
            // Recipe rows use their trimmed name as their own recipe; rows are appended in type
            // order: commodities, piles, recipes.
            for (int j = 0; j < incomingRecipeNames.size(); j++) {
                addRowToRecipeData(incomingRecipeNames.get(j).trim(), incomingRecipeNames.get(j).trim(), incomingRecipeIndexes.get(j), i, "");
            }
        }
    }
}

/**
 * Every value is a string; type is taken from recipeDataTypes by the given index.
 */
void addRowToRecipeData(String name, String recipe, String RecipeIndex, int RecipeTypeIndex, String target) {
    try {
        JSONObject row = new JSONObject();
        row.put("meter_index", RecipeIndex);
        row.put("type", recipeDataTypes[RecipeTypeIndex]);
        row.put("name", name);
        row.put("recipe", recipe);
        row.put("target", target);
        recipeData.put(row);
    } catch (JSONException e) {
        e.printStackTrace();
    }
}

/**
 * Returns to live mode and empties every buffer; recipeData gets a new array rather than being
 * cleared.
 */
void resetRecipeDataValues() {
    listeningForNormalStream = true;
    listeningForBTAddress = false;
    listeningForRecipeData = false;
    downloadingData = false;

    recipeDataCount = 0;
    recipeData = new JSONArray();
    incomingCommodityNames.clear();
    incomingPileNames.clear();
    incomingRecipeNames.clear();
    incomingCommodityIndexes.clear();
    incomingPileIndexes.clear();
    incomingRecipeIndexes.clear();

}


/**
 * Strips the first and last bytes of a buffered line, for dispatched lines the previous 10 and
 * this line's 13: 10,65,66,13 gives 65,66, and a 2-byte buffer gives an empty message. A 1-byte
 * buffer yields the single byte 31.
 */
public byte[] getMessageBytes(List<Byte> currentPacket) {
    byte[] messageBytes = new byte[]{31};
    if (currentPacket.size() > 1) {
        messageBytes = new byte[currentPacket.size() - 2];
        for (int i = 0; i < messageBytes.length; i++) {
            messageBytes[i] = currentPacket.get(i + 1);
        }
    }
    return messageBytes;
}

//Method to send bytes to meter
public void sendPacketToMeter(byte[] outgoingPacket) {
    try {
        if (mmOutputStream == null && mmSocket != null) {
            mmOutputStream = mmSocket.getOutputStream();
        }
        if (mmOutputStream != null) {

            mmOutputStream.write(outgoingPacket);

        }
    } catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * Closes the socket, then unbonds the device through removeBond found by reflection, so the next
 * connect will not find it bonded and must scan; stopping the worker and the broadcast happen only
 * if a device was set and unbonding did not throw.
 */
void disconnectFromScales() {
    try {
        closeSocket();
        if (mmDevice != null) {
            Method m = mmDevice.getClass()
                    .getMethod("removeBond", (Class[]) null);
            m.invoke(mmDevice, (Object[]) null);
            mmDevice = null;
            stopListeningForData = true;
            sendIntentToActivities(DISCONNECTED_FROM_SCALES, "");
        }
    } catch (Exception e) {
    }
}

/**
 * With no socket this does nothing; if close throws, the error is printed and mmSocket keeps its
 * value.
 */
void closeSocket() {
    try {
        if (mmSocket != null) {
            mmSocket.close(); // its streams close with it, which ends the listening thread's reads
            mmSocket = null;
        }
    } catch (IOException e) {
        e.printStackTrace();
    }
}

/**
 * Each event is one local broadcast with a single extra whose key is the event name and whose
 * value is the payload, often empty.
 */
private void sendIntentToActivities(String extra, String message) {
    Intent intent = new Intent("bluetooth-data");
    intent.putExtra(extra, message);
    LocalBroadcastManager.getInstance(BluetoothService.this).sendBroadcast(intent);
}

/**
 * The request is written in any mode; recipe mode starts only when the meter's header line
 * arrives.
 */
public void downloadRecipeData() {
    try {
        sendPacketToMeter(new byte[]{0x1B, 0x74, 0x6B, 0x64});
    } catch (Exception e) {
    }
}

/**
 * The three zero commands differ only in the last byte, and each broadcasts ZEROED_WEIGHT right
 * after writing, without waiting for the meter.
 */
public void zeroLoad() {
    sendPacketToMeter(new byte[]{0x1B, 0x74, 0x6B, 0x6C});
    sendIntentToActivities(ZEROED_WEIGHT, "");
}

public void zeroTotal() {
    sendPacketToMeter(new byte[]{0x1B, 0x74, 0x6B, 0x74});
    sendIntentToActivities(ZEROED_WEIGHT, "");
}

public void zeroNet() {
    sendPacketToMeter(new byte[]{0x1B, 0x74, 0x6B, 0x6E});
    sendIntentToActivities(ZEROED_WEIGHT, "");
}

/**
 * RECORDED_LOAD is broadcast even when no socket is open, since the write is then skipped without
 * error.
 */
public void recordLoad() {
    sendPacketToMeter(new byte[]{0x1B, 0x74, 0x6B, 0x65});
    sendIntentToActivities(RECORDED_LOAD, "");
}

/**
 * Sends the index as two big-endian bytes after the id, keeping its low 16 bits: index 300 gives
 * 0x01, 0x2C.
 */
public void changeRecipeData(int index, byte id, String intentMessage) {
    byte firstIndexByte = (byte) ((index >> 8) & 0xFF);
    byte secondIndexByte = (byte) (index & 0xFF);

    byte[] setRecipeDataByte = new byte[]{0x1B, 0x74, 0x6B, id, firstIndexByte, secondIndexByte};
    sendPacketToMeter(setRecipeDataByte);
    sendIntentToActivities(intentMessage, "");
}

/**
 * Encodes the number as three big-endian bytes, keeping its low 24 bits, e.g. 70000 gives 0x01,
 * 0x11, 0x70; an empty string sends nothing, and a non-numeric or untrimmed one throws
 * NumberFormatException.
 */
public void changeHeatNumber(String heatNumberStr) {
    if (!heatNumberStr.equals("")) {
        long heatNumber = Integer.parseInt(heatNumberStr);
        byte b1 = (byte) (heatNumber >> 16 & 0xFF);
        byte b2 = (byte) (heatNumber >> 8 & 0xFF);
        byte b3 = (byte) (heatNumber & 0xFF);

        byte[] setHeatNumberByte = new byte[]{0x1B, 0x74, 0x6B, 0x68, b1, b2, b3};
        sendPacketToMeter(setHeatNumberByte);
    }
}

/**
 * Same three-byte layout with another command byte, e.g. 500 gives 0x00, 0x01, 0xF4; trimming
 * first lets input with surrounding spaces parse.
 */
public void changeLoadTarget(String loadTargetStr) {
    if (!loadTargetStr.equals("")) {
        long loadTarget = Integer.parseInt(loadTargetStr.trim()); //Trim to prevent extra whitespace

        byte b1 = (byte) (loadTarget >> 16 & 0xFF);
        byte b2 = (byte) (loadTarget >> 8 & 0xFF);
        byte b3 = (byte) (loadTarget & 0xFF);

        byte[] setLoadTargetByte = new byte[]{0x1B, 0x74, 0x6B, 0x75, b1, b2, b3};
        sendPacketToMeter(setLoadTargetByte);
    }
}

}
