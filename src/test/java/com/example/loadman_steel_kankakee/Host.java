package com.example.loadman_steel_kankakee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;

import com.example.loadman_steel_kankakee.activities.MainActivity;
import com.example.loadman_steel_kankakee.activities.SetupActivity;
import com.example.loadman_steel_kankakee.models.LicenseDataDBHelper;
import com.example.loadman_steel_kankakee.network.BluetoothService;
import com.example.loadman_steel_kankakee.utils.BroadcastReceiverHelper;
import com.example.loadman_steel_kankakee.utils.ClickEventHelper;
import com.example.loadman_steel_kankakee.utils.DialogHelper;
import com.example.loadman_steel_kankakee.utils.MainDrawHelper;
import com.example.loadman_steel_kankakee.utils.SQLiteHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import standin.Scale;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

/** Test helper: the host's part (a fresh process, time passing on the main thread) and dialog reading. */
public class Host {

    /** A new process: the helpers' singletons forget the last test's activity. */
    public static void reset() throws Exception {
        if (service != null) {
            // the last test's service stops listening to its scale
            Field listening = BluetoothService.class.getDeclaredField("stopListeningForData");
            listening.setAccessible(true);
            listening.set(service, true);
        }
        for (Class<?> helper : new Class<?>[]{SQLiteHelper.class, DialogHelper.class, ClickEventHelper.class,
                BroadcastReceiverHelper.class, MainDrawHelper.class, LocalBroadcastManager.class}) {
            Field instance = helper.getDeclaredField(helper == LocalBroadcastManager.class ? "mInstance" : "instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** A licence stored before, in the rows that SplashActivity writes: each meter's id is its name too. */
    public static void storeLicense(String... meters) {
        SQLiteDatabase db = new LicenseDataDBHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
        for (String meter : meters) {
            ContentValues row = new ContentValues();
            row.put("licenseID", meter);
            row.put("appName", meter);
            db.insert("LicenseData", null, row);
        }
        db.close();
    }

    /** MainActivity behind the licence, with Bluetooth on, location granted and BluetoothService bound as Android binds it. */
    public static MainActivity startMain(String... meters) throws Exception {
        reset();
        storeLicense(meters);
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        service = Robolectric.buildService(BluetoothService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothService.class), service.onBind(null));
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    public static BluetoothService service;

    /**
     * Picks the scale at that place in the scale dialog; a bonded stand-in then streams until the app shows it
     * connected. The host's one socket takes a single listener a test: after it, the stand-in streams no more.
     */
    public static Scale connect(MainActivity main, int place, String meter, boolean bonded) {
        return connect(main, place, meter, new Scale(meter, bonded));
    }

    public static Scale connect(MainActivity main, int place, String meter, Scale scale) {
        pick("Select Scales", place);
        BooleanSupplier connected = () -> text(main, R.id.scales_connection).equals("Connected to " + meter);
        if (scale.bonded) {
            stream(scale, connected);
        } else {
            scale.appear(main);
            waitFor(connected);
        }
        return scale;
    }

    /** The scale streams, a cycle at a time, until the condition holds. */
    public static void stream(Scale scale, BooleanSupplier condition) {
        waitFor(() -> {
            try {
                scale.cycle();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }, condition);
    }

    public static void waitFor(BooleanSupplier condition) {
        waitFor(() -> { }, condition);
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(Runnable step, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            step.run();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The newest dialog on screen that shows the text, once there is one. */
    public static Dialog waitForDialog(String text) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog.isShowing() && text(dialog).contains(text)) found[0] = dialog;
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** Every text the dialog shows, its title, items and buttons, one after another. */
    public static String text(Dialog dialog) {
        StringBuilder all = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), all);
        return all.toString();
    }

    private static void collect(View view, StringBuilder all) {
        if (view instanceof TextView && ((TextView) view).length() > 0) all.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), all);
        }
    }

    public static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    public static void closeDialogs() {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) dialog.dismiss();
    }

    /** Picks the item at that place in the list dialog that shows the text. */
    public static void pick(String text, int place) {
        ListView list = ((AlertDialog) waitForDialog(text)).getListView();
        list.performItemClick(list.getChildAt(place), place, place);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void menu(MainActivity main, int id) {
        main.onNavigationItemSelected(((NavigationView) main.findViewById(R.id.nav_view)).getMenu().findItem(id));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger down and up on the view. */
    public static void tap(View view) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Types the number into the number screen that MainActivity started for a result, saves it and hands the result back. */
    public static void enterNumber(MainActivity main, int editId, String number) {
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        SetupActivity setup = Robolectric.buildActivity(SetupActivity.class, request).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) setup.findViewById(editId)).setText(number);
        find(setup.findViewById(R.id.layout), "Save").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(main).receiveResult(request, shadowOf(setup).getResultCode(), shadowOf(setup).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static View find(Dialog dialog, Class<?> type) {
        return find(dialog.getWindow().getDecorView(), type::isInstance);
    }

    /** The view in the tree that shows the text. */
    public static View find(View view, String text) {
        return find(view, each -> each instanceof TextView && ((TextView) each).getText().toString().equals(text));
    }

    private static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), wanted);
                if (found != null) return found;
            }
        }
        return null;
    }

    public static void press(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
