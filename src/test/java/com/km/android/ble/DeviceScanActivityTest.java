/*
 * Tests DeviceScanActivity's BLE scan screen on AppStart's fake phone. Scan results go through the
 * adapter's single LE callback and reach the list only after the main looper is advanced.
 * Advancing it also moves the app's clock, which greys quiet rows and drives the time and activity
 * sort orders. select() runs a menu item, idles and re-prepares the menu so visibility and titles
 * can be read. Other tests cover the long-press row menu, opening DeviceControlActivity, bond
 * broadcasts, and the Bluetooth-off, denied-location and no-BLE paths.
 */
package com.km.android.ble;

import static com.km.android.ble.AppStart.device;
import static com.km.android.ble.AppStart.launcherIntent;
import static com.km.android.ble.AppStart.preparePhone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/** The app's clock (System.currentTimeMillis) follows Robolectric's looper clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.km.android.ble")
public class DeviceScanActivityTest {
    private BluetoothAdapter adapter;
    private DeviceScanActivity activity;
    private ListView list;

    @Before
    public void start() {
        // Each test starts from the prepared phone; tests of a missing prerequisite change one
        // setting after this, before launching.
        adapter = preparePhone();
    }

    private void launch() {
        activity = Robolectric.buildActivity(DeviceScanActivity.class, launcherIntent()).setup().get();
        list = activity.findViewById(R.id.device_list);
    }

    private void scan(String address, String name, int rssi) {
        // One result with one byte of advert data; getSingleLeScanCallback throws when no scan, or
        // more than one, is registered.
        shadowOf(adapter).getSingleLeScanCallback().onLeScan(device(adapter, address, name), rssi, new byte[] {1});
    }

    private TextView cell(int row, int id) {
        // Renders the row fresh with no recycled view, so it shows the adapter's current data.
        return list.getAdapter().getView(row, null, list).findViewById(id);
    }

    private String names() {
        StringBuilder out = new StringBuilder();
        // Each name ends in a comma, so an unnamed row shows as an empty slot and the whole order
        // reads from one string.
        for (int i = 0; i < list.getAdapter().getCount(); i++) out.append(cell(i, R.id.device_name).getText()).append(',');
        return out.toString();
    }

    private Menu menu() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    private void select(int id) {
        // Idles so posted work runs, then re-prepares the menu so visibility, action view and
        // titles show the new state.
        activity.onOptionsItemSelected(menu().findItem(id));
        ShadowLooper.idleMainLooper();
        activity.onPrepareOptionsMenu(menu());
    }

    @Test
    public void scanMergesRowsByAddressGreysQuietOnesAndLocksBonded() {
        launch();
        // While scanning, stop is shown and refresh carries an action view, the spinner in
        // AppStart's dump.
        assertTrue(menu().findItem(R.id.menu_stop).isVisible());
        assertNotNull(menu().findItem(R.id.menu_refresh).getActionView());
        scan("00:00:00:00:00:01", "A", -40);
        scan("00:00:00:00:00:02", "B", -60);
        // A result for a known address replaces that row's name and RSSI instead of adding a row.
        scan("00:00:00:00:00:01", "A2", -45);
        // The list stays empty until the looper runs; after one second it reads A2 then B, with
        // A2's RSSI -45.
        assertEquals(0, list.getAdapter().getCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("A2,B,", names());
        assertEquals("-45", cell(0, R.id.device_rssi).getText().toString());

        BluetoothDevice bonded = adapter.getRemoteDevice("00:00:00:00:00:02");
        shadowOf(adapter).setBondedDevices(Collections.singleton(bonded));
        // After six more silent seconds the unbonded row turns grey500, while the bonded row keeps
        // its colour and shows its pair status.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        int grey = activity.getResources().getColor(R.color.grey500);
        assertEquals(grey, cell(0, R.id.device_name).getCurrentTextColor());
        View bondedRow = list.getAdapter().getView(1, null, list);
        assertEquals(View.VISIBLE, bondedRow.findViewById(R.id.device_pair_status).getVisibility());
        assertEquals(View.GONE, list.getAdapter().getView(0, null, list).findViewById(R.id.device_pair_status).getVisibility());
        assertTrue(grey != ((TextView) bondedRow.findViewById(R.id.device_name)).getCurrentTextColor());

        // Stop must remove the scan callback and bring back scan without a spinner; scanning again
        // clears the list and registers exactly one callback.
        select(R.id.menu_stop);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        assertTrue(menu().findItem(R.id.menu_scan).isVisible());
        assertNull(menu().findItem(R.id.menu_refresh).getActionView());
        select(R.id.menu_scan);
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(1, shadowOf(adapter).getLeScanCallbacks().size());
    }

    @Test
    public void scanAndUpdatesRestWhilePausedAndGoOnAfterResume() {
        ActivityController<DeviceScanActivity> controller =
                Robolectric.buildActivity(DeviceScanActivity.class, launcherIntent()).setup();
        activity = controller.get();
        list = activity.findViewById(R.id.device_list);
        scan("00:00:00:00:00:01", "A", -40);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Pausing must unregister the callback; the six quiet seconds that follow must leave A
        // ungreyed.
        controller.pause();
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);   // no update ticks: A is not greyed
        assertTrue(activity.getResources().getColor(R.color.grey500) != cell(0, R.id.device_name).getCurrentTextColor());
        // After resume, scanning works again and B joins after A.
        controller.resume();
        scan("00:00:00:00:00:02", "B", -50);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals("A,B,", names());
    }

    @Test
    public void sortKeysOrderRowsAndToggleWithTitlesNamingTheNextTap() {
        launch();
        // C is seen a second before B and the unnamed row, which sets up the time and activity
        // orders below.
        scan("00:00:00:00:00:03", "C", -70);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        scan("00:00:00:00:00:01", "B", -30);
        scan("00:00:00:00:00:02", "", -50);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // First tap sorts by name ascending; the unnamed row stays last in both directions, and
        // the title changes to the order the next tap will give.
        select(R.id.menu_sortby_name);
        assertEquals("B,C,,", names());
        assertEquals(activity.getString(R.string.menu_sortby_name_desc), menu().findItem(R.id.menu_sortby_name).getTitle());
        select(R.id.menu_sortby_name);
        assertEquals("C,B,,", names());
        assertEquals(activity.getString(R.string.menu_sortby_name_asc), menu().findItem(R.id.menu_sortby_name).getTitle());
        // By address: 01 B, 02 unnamed, 03 C, then reversed on a second tap.
        select(R.id.menu_sortby_mac);
        assertEquals("B,,C,", names());
        select(R.id.menu_sortby_mac);
        assertEquals("C,,B,", names());
        // By RSSI: B at -30, unnamed at -50, C at -70, strongest first, then reversed.
        select(R.id.menu_sortby_rssi);
        assertEquals("B,,C,", names());
        select(R.id.menu_sortby_rssi);
        assertEquals("C,,B,", names());
        // By time, C comes first; the time title names the next tap's order while the RSSI title
        // reverts to its plain name; a second tap puts C last.
        select(R.id.menu_sortby_time);
        assertEquals("C,", names().substring(0, 2));
        assertEquals(activity.getString(R.string.menu_sortby_time_desc), menu().findItem(R.id.menu_sortby_time).getTitle());
        assertEquals(activity.getString(R.string.menu_sortby_rssi), menu().findItem(R.id.menu_sortby_rssi).getTitle());
        select(R.id.menu_sortby_time);
        assertTrue(names().endsWith("C,"));
        // C goes silent five seconds while the other two are heard again; sorting by activity puts
        // C last, then first on a second tap.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);   // C goes quiet first
        scan("00:00:00:00:00:01", "B", -30);
        scan("00:00:00:00:00:02", "", -50);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        select(R.id.menu_sortby_active);
        assertTrue(names().endsWith("C,"));
        select(R.id.menu_sortby_active);
        assertEquals("C,", names().substring(0, 2));
    }

    /**
     * Long-presses a row, runs meanwhile while the popup is open, then clicks the entry whose text
     * equals title. The popup's list is either android.R.id.list inside the content or the content
     * view itself; no matching entry fails the test.
     */
    private void longPressAndPick(int row, String title, Runnable meanwhile) {
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(row, null, list), row, row);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        meanwhile.run();
        ListView items = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? (ListView) popup.getContentView().findViewById(android.R.id.list)
                : (ListView) popup.getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (title.equals(String.valueOf(items.getAdapter().getItem(i)))) {
                items.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no " + title + " in the row menu");
    }

    @Test
    public void rowMenuPairsUnpairsAndRemoves() {
        launch();
        scan("00:00:00:00:00:01", "A", -40);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BluetoothDevice a = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(a).setCreatedBond(true);   // the peer accepts the bond
        // Pair on an unbonded row must bond the device.
        longPressAndPick(0, "Pair", () -> { });
        assertEquals(BluetoothDevice.BOND_BONDED, a.getBondState());

        // Once the adapter reports it bonded, the row menu offers Unpair, which must clear the
        // bond.
        shadowOf(adapter).setBondedDevices(Collections.singleton(a));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        longPressAndPick(0, "Unpair", () -> { });
        assertEquals(BluetoothDevice.BOND_NONE, a.getBondState());

        // B is pressed, then falls behind A in the RSSI order before Remove is picked: B goes
        scan("00:00:00:00:00:02", "B", -30);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        select(R.id.menu_sortby_rssi);
        // In RSSI order B, at -30, is row 0 when pressed; its -90 rescan puts it behind A before
        // Remove is picked, and A must remain.
        longPressAndPick(0, "Remove", () -> {
            scan("00:00:00:00:00:02", "B", -90);
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        });
        assertEquals("A,", names());
        // Removing the last row empties the list.
        longPressAndPick(0, "Remove", () -> { });
        assertEquals(0, list.getAdapter().getCount());
    }

    @Test
    public void tapOnActiveRowOpensControlScreenWithTheDevice() {
        launch();
        scan("00:00:00:00:00:01", "Lamp", -42);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // A tap on an active row starts DeviceControlActivity and stops scanning; a second tap
        // starts nothing further.
        list.performItemClick(null, 0, 0);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(DeviceControlActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        list.performItemClick(null, 0, 0);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The control screen must show the name, address and RSSI carried by the intent.
        Activity control = Robolectric.buildActivity(DeviceControlActivity.class, next).setup().get();
        assertEquals("Lamp", ((TextView) control.findViewById(R.id.device_name)).getText().toString());
        assertEquals("00:00:00:00:00:01", ((TextView) control.findViewById(R.id.device_address)).getText().toString());
        assertEquals("-42", ((TextView) control.findViewById(R.id.device_rssi)).getText().toString());
    }

    @Test
    public void completedBondInFrontOpensControlScreen() {
        launch();
        scan("00:00:00:00:00:01", "Lamp", -42);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        BluetoothDevice a = adapter.getRemoteDevice("00:00:00:00:00:01");
        shadowOf(a).setBondState(BluetoothDevice.BOND_BONDED);
        // A bond-state broadcast for the bonded device must start the next screen with
        // DEVICE_ADDRESS set to its address.
        activity.sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, a));
        ShadowLooper.idleMainLooper();
        assertEquals("00:00:00:00:00:01", shadowOf(activity).getNextStartedActivity().getStringExtra("DEVICE_ADDRESS"));
    }

    @Test
    public void bluetoothOffAsksToEnableAndDecliningCloses() {
        // With Bluetooth off, launch asks to enable it and starts no scan; a cancelled answer
        // finishes the activity.
        shadowOf(adapter).setEnabled(false);
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).setup();
        activity = controller.get();
        Intent ask = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.getAction());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(activity).receiveResult(ask, Activity.RESULT_CANCELED, null);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedLocationPermissionShowsTheExplanation() {
        // Revokes the grant preparePhone made, so launch must request fine location.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        launch();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial answered with request code 2 must show the dialog titled permissions_title.
        activity.onRequestPermissionsResult(2, new String[] {Manifest.permission.ACCESS_FINE_LOCATION},
                new int[] {PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.permissions_title), shadowOf(dialog).getTitle().toString());
    }

    @Test
    public void noBleFeatureToastsAndFinishes() {
        // Without the BLE feature, create alone must finish the activity with the
        // ble_not_supported toast and start no scan.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        ActivityController<DeviceScanActivity> controller = Robolectric.buildActivity(DeviceScanActivity.class).create();
        activity = controller.get();
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.ble_not_supported), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(adapter).getLeScanCallbacks().size() > 0);
        controller.destroy();   // nothing was registered or started to undo
    }
}
