package com.example.loadman_steel_kankakee;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.loadman_steel_kankakee.activities.MainActivity;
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

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

/** Test helper: the host's part (a fresh process, time passing on the main thread) and dialog reading. */
public class Host {

    /** A new process: the helpers' singletons forget the last test's activity. */
    public static void reset() throws Exception {
        for (Class<?> helper : new Class<?>[]{SQLiteHelper.class, DialogHelper.class, ClickEventHelper.class,
                BroadcastReceiverHelper.class, MainDrawHelper.class}) {
            Field instance = helper.getDeclaredField("instance");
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

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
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

    public static Dialog waitForDialog(String text) {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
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

    public static View find(Dialog dialog, Class<?> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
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
