package com.example.loadman_steel_kankakee;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.TextView;

import com.example.kevin.loadman_mining.R;
import com.example.loadman_steel_kankakee.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Scale;

@RunWith(RobolectricTestRunner.class)
public class ScaleTest {

    static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void bondedScaleStreams() throws Exception {
        MainActivity main = Host.startMain("1193046", "1193047");
        Scale scale = new Scale("1193046", true);
        Dialog scales = Host.waitForDialog("Select Scales");
        ListView list = ((android.support.v7.app.AlertDialog) scales).getListView();
        list.performItemClick(list.getChildAt(0), 0, 0);
        Host.waitFor(() -> { try { scale.cycle(); } catch (Exception e) { throw new RuntimeException(e); } return text(main, R.id.scales_connection).startsWith("Connected to"); });
        System.out.println(text(main, R.id.scales_connection) + " " + text(main, R.id.load_weight) + " " + text(main, R.id.heat_number));
    }
}
