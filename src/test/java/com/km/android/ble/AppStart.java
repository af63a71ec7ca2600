/*
 * Launches the app's launcher activity on a fake phone with BLE, Bluetooth on and location
 * granted. It then feeds two LE scan results through the adapter's registered callback, advances
 * the main looper one second and prints a text dump of the toolbar title, menu and list rows. The
 * helpers are static so DeviceScanActivityTest reuses preparePhone, launcherIntent and device.
 */
package com.km.android.ble;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The app's start: launches the launcher activity from the manifest's MAIN/LAUNCHER intent, with
 * Robolectric's Bluetooth as the radio, feeds two scan results and prints what the screen shows.
 * Run: mvn -q -B test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Stands in for a phone with BLE, Bluetooth on and the location permission granted. */
    static BluetoothAdapter preparePhone() {
        Application app = RuntimeEnvironment.getApplication();
        // BLE feature, fine location and an enabled adapter are all set here; tests of a missing
        // prerequisite call this and then undo one of them.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        return adapter;
    }

    /** The launcher intent as Android resolves it from the manifest. */
    static Intent launcherIntent() {
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(context.getPackageName());
        // Takes the first activity resolved for MAIN/LAUNCHER in this package; get(0) throws if
        // none is declared.
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(intent, 0);
        return intent.setClassName(context, found.get(0).activityInfo.name);
    }

    static BluetoothDevice device(BluetoothAdapter adapter, String address, String name) {
        // The adapter hands out the device for the address, and the shadow gives it the name scan
        // results should show.
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Builds a text dump of the screen. An item with an action view prints as [spinner]; visible
     * items with a title print the title; others are left out. Each list row is rendered through
     * the adapter as name, address, RSSI and advert data, separated by bars.
     */
    static String screen(AppCompatActivity activity) {
        StringBuilder out = new StringBuilder();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        out.append("title: ").append(toolbar.getTitle()).append('\n');
        Menu menu = toolbar.getMenu();
        out.append("menu:");
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getActionView() != null) out.append(" [spinner]");
            else if (item.isVisible() && item.getTitle().length() > 0) out.append(" [").append(item.getTitle()).append(']');
        }
        out.append('\n');
        ListView list = activity.findViewById(R.id.device_list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            out.append("row ").append(i).append(": ")
                    .append(((TextView) row.findViewById(R.id.device_name)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.device_address)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.device_rssi)).getText()).append(" | ")
                    .append(((TextView) row.findViewById(R.id.device_advertData)).getText()).append('\n');
        }
        return out.toString();
    }

    @Test
    public void start() throws Exception {
        BluetoothAdapter adapter = preparePhone();
        // The launcher class is found by name from the resolved intent, so the test never names
        // the activity.
        Class<? extends Activity> launcher = Class.forName(launcherIntent().getComponent().getClassName())
                .asSubclass(Activity.class);
        AppCompatActivity activity = (AppCompatActivity) Robolectric.buildActivity(launcher, launcherIntent())
                .setup().get();
        // getSingleLeScanCallback throws unless exactly one LE callback is registered, so this
        // also checks that launch started one scan.
        BluetoothAdapter.LeScanCallback callback = shadowOf(adapter).getSingleLeScanCallback();
        callback.onLeScan(device(adapter, "00:11:22:33:44:55", "Thermometer"), -48, new byte[] {2, 1, 6});
        callback.onLeScan(device(adapter, "66:77:88:99:AA:BB", "Heart rate"), -71, new byte[] {3, 3, 13, 24});
        // Results only show after the looper runs; DeviceScanActivityTest sees an empty list until
        // then.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.print(screen(activity));
    }
}
