/*
 * Scans for Bluetooth LE devices and shows them in a sortable list; a tap opens
 * DeviceControlActivity and a long press offers pair, unpair or remove. The scan callback only
 * appends fresh sightings to mScanResults under mLock. mDevUpdateRunnable, reposting itself on
 * mHandler, drains that buffer into LeDeviceListAdapter, greys out devices silent for over five
 * seconds and syncs the paired status against the adapter's bonded set. mSortby holds the current
 * order; the adapter's comparator reads it on every addDevice and refresh, and the options menu
 * toggles it. onResume starts scanning or asks to enable Bluetooth, onPause stops the scan and the
 * ticks, and a receiver follows bond and adapter state changes.
 */
package com.km.android.ble;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothAdapter.LeScanCallback;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.km.android.ble.device.DeviceWrapper;
import com.km.android.ble.utils.AndroidUtil;
import com.km.android.ble.utils.ApiHelper;
import com.km.android.ble.utils.StringUtil;
import com.km.android.ble.utils.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class DeviceScanActivity
	extends
		AppCompatActivity
	implements
		OnItemClickListener,
		OnItemLongClickListener{
	private final static String TAG = DeviceScanActivity.class
			.getSimpleName();

	/**
	 * Each sort key has an ascending value and a _DESC value. Tapping the same menu entry again
	 * flips between them, and tapping another entry starts that key ascending.
	 */
	public enum Sortby{
		SORTBY_TIME,
		SORTBY_TIME_DESC,
		SORTBY_NAME,
		SORTBY_NAME_DESC,
		SORTBY_MAC,
		SORTBY_MAC_DESC,
		SORTBY_RSSI,
		SORTBY_RSSI_DESC,
		SORTBY_ACTIVE,
		SORTBY_ACTIVE_DESC

	}

	// Values for permissions that are used on M+
	private boolean mHasCriticalPermissions;

	/**
	 * Request codes that tell the enable-Bluetooth result and the permission result apart in
	 * onActivityResult and onRequestPermissionsResult.
	 */
	private static final int REQUEST_ENABLE_BT = 1;
	private static final int REQUEST_PERMISSIONS = 2;

	/**
	 * Created in onCreate after the BLE and adapter checks, so it stays null when onCreate
	 * finishes early.
	 */
	private LeDeviceListAdapter mLeDeviceListAdapter;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * True while mLeScanCallback is registered with the adapter. onCreateOptionsMenu reads it to
	 * show scan or stop, and the receiver clears it when Bluetooth turns off.
	 */
	private boolean mScanning;
	private Handler mHandler;
	/**
	 * Buffer of raw sightings shared between the scan callback and mDevUpdateRunnable; both touch
	 * it only while holding mLock.
	 */
	private List<DeviceWrapper> mScanResults = new ArrayList<DeviceWrapper>();
	private Lock mLock = new ReentrantLock();
	/**
	 * Set when the user declines the enable-Bluetooth prompt, so onResume and scanLeDevice do not
	 * ask again.
	 */
	private boolean isUserCancel = false;
	/**
	 * Read by the bond receiver so that a finished bond opens the control screen only while this
	 * activity is in the foreground.
	 */
	private boolean isPause = false;
	/**
	 * Read by LeDeviceListAdapter.deviceComparator, so changing it takes effect on the next
	 * refresh or addDevice.
	 */
	private Sortby mSortby = Sortby.SORTBY_TIME;

	private static final long SCAN_PERIOD = 10000L;

	/**
	 * Stops the scan and rebuilds the menu so the stop item turns back into scan; startLeScan and
	 * stopLeScan remove any pending post of it.
	 */
	private Runnable stopLeScanRunnable = new Runnable(){

		@Override
		public void run(){
			stopLeScan();
			invalidateOptionsMenu();
		}
	};

	/**
	 * Each advertisement becomes a new DeviceWrapper stamped active, with both its first-seen time
	 * and its update time set to now. The wrapper is only buffered here; merging into the list
	 * happens on the update tick.
	 */
	private LeScanCallback mLeScanCallback = new LeScanCallback(){

		@Override
		public void onLeScan(BluetoothDevice device, int rssi,
				byte[] scanRecord){
			// The lock keeps this append from interleaving with the tick that iterates and clears
			// the same list.
			mLock.lock();
			DeviceWrapper wrapper = new DeviceWrapper(device.getName(), device.getAddress(), Integer.toString(rssi));
			wrapper.setAdvertData(scanRecord);
			wrapper.setTime(System.currentTimeMillis());
			wrapper.setUpdateTime(System.currentTimeMillis());
			wrapper.setActive(true);


			mScanResults.add(wrapper);
			mLock.unlock();


		}
	};

	/**
	 * Runs every 1000 ms on mHandler and reposts itself at the end, so the list refreshes about
	 * once a second while scheduled. scanLeDevice, onPause and onDestroy remove it.
	 */
	private Runnable mDevUpdateRunnable = new Runnable(){

		@Override
		public void run(){

			// Tracks whether any row changed, so notifyDataSetChanged runs only when needed.
			boolean bUpdated = false;
			mLock.lock();

			for (DeviceWrapper result : mScanResults) {

				// Each buffered wrapper goes through addDevice, which merges a repeat sighting
				// into the existing row by address and re-sorts the list.
				mLeDeviceListAdapter.addDevice(result);
				bUpdated = true;
			}
			// Clearing under the same lock hand-over means each sighting is merged once.
			mScanResults.clear();
			mLock.unlock();

			// The bonded set is read each tick, so pairing changes made outside this screen also
			// show up within about a second.
			Set<BluetoothDevice> mPairedDeviceSet = mBluetoothAdapter.getBondedDevices();

			long now = System.currentTimeMillis();

			// A copy, since addDevice re-sorts the list while it is walked.
			for (DeviceWrapper device : new ArrayList<DeviceWrapper>(mLeDeviceListAdapter.mLeDevices)) {

				// mark devices not seen for 5 seconds as inactive, unless paired
				if ((now - device.getUpdateTime()) > 5 * 1000
					&& device.getStatus() != 1) {
					// Example: a row whose last update was 6000 ms ago is greyed out, and one
					// updated 4000 ms ago stays active. Rows with status 1 are never timed out
					// here.
					device.setActive(false);
					mLeDeviceListAdapter.addDevice(device);
					bUpdated = true;
				}

				// j counts bonded devices whose address differs. The loop breaks on a match, so j
				// reaches the set size only when the row's address is not bonded; with 3 bonded
				// devices and no match, j ends at 3.
				int j = 0;
				for (BluetoothDevice bluetoothDevice : mPairedDeviceSet) {
					if(!bluetoothDevice.getAddress().equals(device.getAddress())) {
						j++;
						continue;
					}

					// A bonded address forces the row to active with status 1, and the row is
					// re-added only when something actually changes.
					if(device.getStatus() != 1
						|| !device.isActive()) {
						device.setActive(true);
						device.setStatus(1);
						mLeDeviceListAdapter.addDevice(device);
						bUpdated = true;
					}
					break;
				}
				// A row marked 1 whose address has left the bonded set is set back to status 0,
				// which hides its lock icon.
				if(j >= mPairedDeviceSet.size()
					&& device.getStatus() == 1) {
					device.setStatus(0);
					mLeDeviceListAdapter.addDevice(device);
					bUpdated = true;
				}
			}

			if (bUpdated)
				mLeDeviceListAdapter.notifyDataSetChanged();

			// Reposting at the end keeps the chain going until scanLeDevice, onPause or onDestroy
			// removes it.
			mHandler.postDelayed(mDevUpdateRunnable, 1000L);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_scan);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// configure support action bar
		ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
			actionBar.setDisplayUseLogoEnabled(true);

		// Created before the capability checks, so it exists even when the activity finishes
		// early.
		mHandler = new Handler();

		// Use this check to determine whether BLE is supported on the device.
		if (!getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE)){
			Toast.makeText(this, R.string.ble_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}


		// Initializes a Bluetooth adapter. For API level 18 and above, get a
		// reference to
		// BluetoothAdapter through BluetoothManager.
		final BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);

		mBluetoothAdapter = bluetoothManager.getAdapter();

		// Checks if Bluetooth is supported on the device.
		if (mBluetoothAdapter == null){
			Toast.makeText(this, R.string.error_bluetooth_not_supported,
					Toast.LENGTH_SHORT).show();
			finish();
			return;
		}

		// check for runtime permissions
		if (ApiHelper.isMOrHigher()) {
			// Only requests the permission here; a denial is handled in
			// onRequestPermissionsResult, and the scan is started from onResume regardless.
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				this.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
			}
		}

		mLeDeviceListAdapter = new LeDeviceListAdapter();
		ListView listView = (ListView)findViewById(R.id.device_list);
		// The activity itself handles both tap and long press on rows.
		listView.setAdapter(mLeDeviceListAdapter);
		listView.setOnItemClickListener(this);
		listView.setOnItemLongClickListener(this);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu){
		super.onPrepareOptionsMenu(menu);

		// Returning false without the sort submenu leaves the menu unshown.
		if (menu == null)
			return false;

		if (menu.findItem(R.id.menu_sortby) == null)
			return false;

		MenuItem item;

		//SORTBY_TIME,
		item = menu.findItem(R.id.menu_sortby_time);
		// Each title names what the next tap will do. For example, while sorting by time ascending
		// the time entry reads as the descending label, while descending it reads as the ascending
		// label, and otherwise it shows the plain label.
		if(mSortby == Sortby.SORTBY_TIME)
			item.setTitle(R.string.menu_sortby_time_desc);
		else if(mSortby == Sortby.SORTBY_TIME_DESC)
			item.setTitle(R.string.menu_sortby_time_asc);
		else
			item.setTitle(R.string.menu_sortby_time);

		//SORTBY_NAME,
		item = menu.findItem(R.id.menu_sortby_name);
		if(mSortby == Sortby.SORTBY_NAME)
			item.setTitle(R.string.menu_sortby_name_desc);
		else if(mSortby == Sortby.SORTBY_NAME_DESC)
			item.setTitle(R.string.menu_sortby_name_asc);
		else
			item.setTitle(R.string.menu_sortby_name);

		//SORTBY_MAC,
		item = menu.findItem(R.id.menu_sortby_mac);
		if(mSortby == Sortby.SORTBY_MAC)
			item.setTitle(R.string.menu_sortby_mac_desc);
		else if(mSortby == Sortby.SORTBY_MAC_DESC)
			item.setTitle(R.string.menu_sortby_mac_asc);
		else
			item.setTitle(R.string.menu_sortby_mac);

		//SORTBY_RSSI,
		item = menu.findItem(R.id.menu_sortby_rssi);
		if(mSortby == Sortby.SORTBY_RSSI)
			item.setTitle(R.string.menu_sortby_rssi_desc);
		else if(mSortby == Sortby.SORTBY_RSSI_DESC)
			item.setTitle(R.string.menu_sortby_rssi_asc);
		else
			item.setTitle(R.string.menu_sortby_rssi);

		//SORTBY_ACTIVE,
		item = menu.findItem(R.id.menu_sortby_active);
		if(mSortby == Sortby.SORTBY_ACTIVE)
			item.setTitle(R.string.menu_sortby_active_desc);
		else if(mSortby == Sortby.SORTBY_ACTIVE_DESC)
			item.setTitle(R.string.menu_sortby_active_asc);
		else
			item.setTitle(R.string.menu_sortby_active);

		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		getMenuInflater().inflate(R.menu.menu_scan, menu);

		// The scan and stop items swap on mScanning, and the refresh item shows a spinner while
		// scanning. Callers use invalidateOptionsMenu to rebuild the menu after mScanning changes.
		if (!mScanning){
			menu.findItem(R.id.menu_stop).setVisible(false);
			menu.findItem(R.id.menu_scan).setVisible(true);
			menu.findItem(R.id.menu_refresh).setActionView(null);
		} else{
			menu.findItem(R.id.menu_stop).setVisible(true);
			menu.findItem(R.id.menu_scan).setVisible(false);
			menu.findItem(R.id.menu_refresh).setActionView(
					R.layout.actionbar_indeterminate_progress);
		}



		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()){
			case R.id.menu_scan:
				// A manual scan first empties the list, so only devices seen in the new scan
				// appear.
				mLeDeviceListAdapter.clear();
				mLeDeviceListAdapter.notifyDataSetChanged();
				scanLeDevice(true);
				break;
			case R.id.menu_stop:
				scanLeDevice(false);
				break;
			case R.id.menu_sortby_time:{
				// Example: TIME becomes TIME_DESC, and a further tap makes it TIME again. Coming
				// from any other key also yields TIME. The same toggle repeats for every key
				// below.
				if(mSortby == Sortby.SORTBY_TIME){
					mSortby = Sortby.SORTBY_TIME_DESC;
				}
				else
				{
					mSortby = Sortby.SORTBY_TIME;
				}
				// refresh re-sorts the existing rows with the new mSortby and redraws them.
				mLeDeviceListAdapter.refresh();
			}break;
			case R.id.menu_sortby_name:{
				if(mSortby == Sortby.SORTBY_NAME){
					mSortby = Sortby.SORTBY_NAME_DESC;
				}
				else
				{
					mSortby = Sortby.SORTBY_NAME;
				}
				mLeDeviceListAdapter.refresh();
			}break;

			case R.id.menu_sortby_mac:{
				if(mSortby == Sortby.SORTBY_MAC){
					mSortby = Sortby.SORTBY_MAC_DESC;
				}
				else
				{
					mSortby = Sortby.SORTBY_MAC;
				}
				mLeDeviceListAdapter.refresh();
			}break;

			case R.id.menu_sortby_rssi:{
				if(mSortby == Sortby.SORTBY_RSSI){
					mSortby = Sortby.SORTBY_RSSI_DESC;
				}
				else
				{
					mSortby = Sortby.SORTBY_RSSI;
				}
				mLeDeviceListAdapter.refresh();
			}break;

			case R.id.menu_sortby_active:{
				if(mSortby == Sortby.SORTBY_ACTIVE){
					mSortby = Sortby.SORTBY_ACTIVE_DESC;
				}
				else
				{
					mSortby = Sortby.SORTBY_ACTIVE;
				}
				mLeDeviceListAdapter.refresh();
			}break;

		}
		return true;
	}





	@Override
	protected void onResume(){
		super.onResume();

		// While the adapter is off and the user has not declined, enabling is requested instead of
		// scanning. The scan then starts on the next onResume, after the enable dialog returns.
		if (!mBluetoothAdapter.isEnabled() && !isUserCancel){
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
		} else
			scanLeDevice(true);

		// The receiver is registered on every resume.
		registerReceiver(mReceiver, makeIntentFilter());
		isPause = false;
	}

	@Override
	protected void onDestroy(){
		// Without BLE or an adapter onCreate finished early: nothing was registered or started.
		if (mBluetoothAdapter == null){
			super.onDestroy();
			return;
		}
		unregisterReceiver(mReceiver);

		mHandler.removeCallbacks(mDevUpdateRunnable);
		scanLeDevice(false);
		mLeDeviceListAdapter.clear();
		mLeDeviceListAdapter.notifyDataSetChanged();

		super.onDestroy();
	}

	@Override
	protected void onPause(){
		super.onPause();
		isPause = true;
		// The scan and the update ticks stop in the background; onResume starts them again.
		mHandler.removeCallbacks(mDevUpdateRunnable);
		if (mScanning)
			stopLeScan();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		if (requestCode == REQUEST_PERMISSIONS && permissions.length > 0 && grantResults.length > 0) {
			// Only the first permission in the result is checked, matching the single permission
			// requested in onCreate.
			if (permissions[0].equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
				if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
					AlertDialog.Builder builder = new AlertDialog.Builder(this);
					builder.setTitle(R.string.permissions_title);
					builder.setMessage(R.string.permissions_tips);

					// Denial only shows an explanation; dismissing it does nothing more and the
					// activity keeps running.
					builder.setPositiveButton(android.R.string.ok, null);
					builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface dialog) {
						}
					});
					builder.show();
				}
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// Declining the enable prompt closes the screen, and isUserCancel keeps the prompt from
		// reappearing if onResume runs before the finish completes.
		if (requestCode == REQUEST_ENABLE_BT
				&& resultCode == Activity.RESULT_CANCELED){
			isUserCancel = true;
			finish();
			return;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id){
		final DeviceWrapper device = mLeDeviceListAdapter.getDevice(position);
		// Marking the row inactive makes a second tap do nothing until a fresh advertisement
		// re-activates it through addDevice.
		if (device != null && device.isActive()) {
			device.setActive(false);
			connectDevice(device);
		}
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		// Always consumes the long press so it is not also treated as a click.
		openContextMenu(view, position);
		return true;
	}

	/**
	 * Passes name, address and RSSI text as extras. The scan is stopped first so it does not keep
	 * running while the control screen is on top.
	 */
	private void connectDevice(DeviceWrapper device) {
		final Intent intent = new Intent(this,DeviceControlActivity.class);
		intent.putExtra("DEVICE_NAME",device.getName());
		intent.putExtra("DEVICE_ADDRESS",device.getAddress());
		intent.putExtra("DEVICE_RSSI",device.getRssi());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		if (mScanning) {
			stopLeScan();
		}
		startActivity(intent);
	}

	private void startLeScan(){
		// Cancels a pending timed stop so it cannot end this new scan early.
		mHandler.removeCallbacks(stopLeScanRunnable);

		// Stopping an active scan first keeps the callback from being registered twice.
		if (mScanning)
			stopLeScan();

		mScanning = true;
		mBluetoothAdapter.startLeScan(mLeScanCallback);
	}

	/**
	 * Clears mScanning before stopping so the menu shows scan on the next rebuild.
	 */
	private void stopLeScan(){
		mHandler.removeCallbacks(stopLeScanRunnable);
		mScanning = false;
		mBluetoothAdapter.stopLeScan(mLeScanCallback);
	}

	private void scanLeDevice(final boolean enable){
		// With the adapter off, this only requests enabling and returns, leaving the scan state
		// and the update ticks untouched.
		if (!mBluetoothAdapter.isEnabled() && !isUserCancel){
			Intent enableBtIntent = new Intent(
					BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return;
		}

		// Removing first keeps a single update chain alive even when scanning is started
		// repeatedly.
		mHandler.removeCallbacks(mDevUpdateRunnable);

		if (enable){
			startLeScan();

			// The first merge happens one second after the scan starts. Stopping does not restart
			// the ticks, so the list freezes at its last state.
			mHandler.postDelayed(mDevUpdateRunnable, 1000L);
		} else{
			stopLeScan();

		}

		invalidateOptionsMenu();
	}

	protected boolean handleContextItemSelected(MenuItem item, int position) {
		// The popup's row may have been removed since it opened (position -1).
		if (position < 0 || mLeDeviceListAdapter.getCount() <= position)
			return false;

		DeviceWrapper device = mLeDeviceListAdapter.getDevice(position);
		// The row's address is turned into a BluetoothDevice for the bond calls.
		BluetoothDevice bluetoothDevice = mBluetoothAdapter.getRemoteDevice(device.getAddress());

		switch (item.getItemId()) {
			case R.id.device_pair: {
				// From KitKat on, BluetoothDevice.createBond is called directly; older releases go
				// through Util.createBond. Failures there and in removeBond are only printed, and
				// the row keeps its state.
				if (AndroidUtil.isKitKatOrLater()) {
					bluetoothDevice.createBond();
				} else {
					try {
						Util.createBond(bluetoothDevice);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			break;
			case R.id.device_unpair: {
				try {
					Util.removeBond(bluetoothDevice);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			break;
			case R.id.device_remove: {
				// Removal lasts only until the next sighting of that address, which addDevice adds
				// back.
				mLeDeviceListAdapter.removeItem(position);
			}
			break;
		}
		return true;
	}

	protected void openContextMenu(View view, final int position) {
		PopupMenu popup = new PopupMenu(this, view);
		// The menu content is chosen from the device at the long-pressed position at the moment
		// the popup opens.
		setContextMenu(popup.getMenuInflater(), popup.getMenu(), position);
		// The list re-sorts while the popup is open, so the row is found again by its device.
		final DeviceWrapper device = mLeDeviceListAdapter.getDevice(position);
		popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			@Override
			public boolean onMenuItemClick(MenuItem item) {
				return handleContextItemSelected(item, mLeDeviceListAdapter.getDevicePosition(device));
			}
		});
		popup.show();
	}

	protected void setContextMenu(MenuInflater inflater, Menu menu, int position) {
		// An out-of-range position leaves the popup menu empty.
		if (mLeDeviceListAdapter.getCount() <= position)
			return;

		DeviceWrapper device = mLeDeviceListAdapter.getDevice(position);
		inflater.inflate(R.menu.menu_context, menu);

		// Pair shows only for an active, not-yet-bonded row, and unpair only for an active bonded
		// one; remove is always offered.
		menu.findItem(R.id.device_pair)
				.setVisible(device.isActive() && device.getStatus() != 1);
		menu.findItem(R.id.device_unpair)
				.setVisible(device.isActive() && device.getStatus() == 1);

	}

	/**
	 * Holds the displayed rows in mLeDevices, always kept in mSortby order. It is touched only
	 * from the UI thread, through the update tick, menu handlers and the receiver.
	 */
	private class LeDeviceListAdapter extends BaseAdapter{

		private ArrayList<DeviceWrapper> mLeDevices;
		private LayoutInflater mInflator;

		LeDeviceListAdapter(){
			super();
			mLeDevices = new ArrayList<DeviceWrapper>();
			mInflator = getLayoutInflater();
		}

		/**
		 * Orders rows by the current mSortby. A negative result places d1 first, and a value of
		 * any other type compares as equal.
		 */
		final Comparator<Object> deviceComparator = new Comparator<Object>() {

			@Override
			public int compare(Object e1, Object e2) {

				if(!(e1 instanceof DeviceWrapper) || !(e2 instanceof DeviceWrapper))
					return 0;

				DeviceWrapper d1 = (DeviceWrapper) e1;
				DeviceWrapper d2 = (DeviceWrapper) e2;

				long t1 = d1.getTime();
				long t2 = d2.getTime();

				String n1 = d1.getName();
				String n2 = d2.getName();

				String mac1 = d1.getAddress();
				String mac2 = d2.getAddress();

				// RSSI is stored as text made by Integer.toString in the scan callback, so it
				// parses back to the original integer.
				int r1 = Integer.valueOf(d1.getRssi());
				int r2 = Integer.valueOf(d2.getRssi());

				// Time compares the first-seen time set in onLeScan, because addDevice never
				// copies setTime onto an existing row.
				if(mSortby == Sortby.SORTBY_TIME) {
					return (int) (t1 - t2);
				} else if(mSortby == Sortby.SORTBY_TIME_DESC) {
					return (int) (t2 - t1);
				}
				else if(mSortby == Sortby.SORTBY_NAME) {

					// Empty or null names go last in both name orders. Otherwise, String.compareTo
					// gives a case-sensitive order.
					if (TextUtils.isEmpty(n1) && TextUtils.isEmpty(n2))
						return 0;

					if (TextUtils.isEmpty(n1))
						return 1;

					if (TextUtils.isEmpty(n2))
						return -1;

					return n1.compareTo(n2);
				}
				else if(mSortby == Sortby.SORTBY_NAME_DESC) {
					if (TextUtils.isEmpty(n1) && TextUtils.isEmpty(n2))
						return 0;

					if (TextUtils.isEmpty(n1))
						return 1;

					if (TextUtils.isEmpty(n2))
						return -1;

					return n2.compareTo(n1);
				}
				else if(mSortby == Sortby.SORTBY_MAC) {
					// In MAC ascending order, empty addresses go last; in the descending branch
					// below, they come first.
					if (TextUtils.isEmpty(mac1))
						return 1;

					if (TextUtils.isEmpty(mac2))
						return -1;

					return mac1.compareTo(mac2);
				}
				else if(mSortby == Sortby.SORTBY_MAC_DESC) {
					if (TextUtils.isEmpty(mac2))
						return 1;

					if (TextUtils.isEmpty(mac1))
						return -1;

					return mac2.compareTo(mac1);
				}
				else if(mSortby == Sortby.SORTBY_RSSI) {
					// The plain RSSI order puts the stronger signal first. Example: -40 against
					// -70 gives -70 - (-40) = -30, so the -40 row leads.
					return r2 - r1;
				}
				else if(mSortby == Sortby.SORTBY_RSSI_DESC) {
					return r1 - r2;
				}
				else if(mSortby == Sortby.SORTBY_ACTIVE) {
					boolean b1 = d1.isActive();
					boolean b2 = d2.isActive();

					// Active rows lead in SORTBY_ACTIVE and trail in SORTBY_ACTIVE_DESC. Two rows
					// with the same state compare as equal and keep their relative order, since
					// Collections.sort is stable.
					if(b1 == b2)
						return 0;

					if(!b1)
						return 1;

					if(!b2)
						return -1;

					return (int) (t1 - t2);
				}
				else if(mSortby == Sortby.SORTBY_ACTIVE_DESC) {
					boolean b1 = d1.isActive();
					boolean b2 = d2.isActive();

					if(b1 == b2)
						return 0;

					if(!b2)
						return 1;

					if(!b1)
						return -1;

					return (int) (t1 - t2);
				}

				return (int)(t1 - t2);
			}
		};

		/**
		 * A new sighting is appended. A repeat sighting, matched by address, updates the existing
		 * row's name, RSSI, advert data, update time and active flag while keeping its first-seen
		 * time and status. Either way the whole list is re-sorted, so positions can shift on every
		 * call.
		 */
		void addDevice(DeviceWrapper device){
			if (!mLeDevices.contains(device)) {
				mLeDevices.add(device);
			}
			else
			{
				int position = getDevicePosition(device);

				if(position >= 0) {
					DeviceWrapper d = mLeDevices.get(position);
					d.setName(device.getName());
					d.setRssi(device.getRssi());
					d.setAdvertData(device.getAdvertData());
					d.setUpdateTime(device.getUpdateTime());
					d.setActive(device.isActive());

					mLeDevices.remove(position);
					mLeDevices.add(position, d);
				}
			}

			Collections.sort(mLeDevices, deviceComparator);
		}

		/**
		 * Linear search by address; returns -1 when absent, which callers treat as gone.
		 */
		int getDevicePosition(DeviceWrapper device){
			for (int i = 0; i < mLeDevices.size(); i++) {
				String address = mLeDevices.get(i).getAddress();
				if (address.equals(device.getAddress()))
					return i;
			}
			return -1;
		}

		void refresh() {
			Collections.sort(mLeDevices, deviceComparator);
			notifyDataSetChanged();
		}

		/**
		 * Throws on an out-of-range position, so callers check getCount first.
		 */
		DeviceWrapper getDevice(int position){
			return mLeDevices.get(position);
		}

		/**
		 * Lookup by address used by the bond receiver; returns null when the device is not listed.
		 */
		DeviceWrapper getDevice(String address){
			for (int i = 0; i < mLeDevices.size(); i++) {
				if (mLeDevices.get(i).getAddress()
						.equals(address))
					return mLeDevices.get(i);
			}
			return null;
		}

		public DeviceWrapper getDevice(DeviceWrapper device){
			for (int i = 0; i < mLeDevices.size(); i++) {
				if (mLeDevices.get(i).getAddress()
						.equals(device.getAddress()))
					return mLeDevices.get(i);
			}
			return null;
		}

		/**
		 * Callers must call notifyDataSetChanged afterwards, since clear does not.
		 */
		void clear(){
			mLeDevices.clear();
		}

		/**
		 * Re-sorts and notifies after removal so the list view drops the row at once.
		 */
		void removeItem(int position) {
			if(getCount() <= position)
				return;

			mLeDevices.remove(position);
			refresh();
		}

		public void removeItem(DeviceWrapper device) {
			int position = getDevicePosition(device);
			if(position >= 0) {
				mLeDevices.remove(position);
				refresh();
			}
		}

		@Override
		public int getCount(){
			return mLeDevices.size();
		}

		@Override
		public Object getItem(int i){
			return mLeDevices.get(i);
		}

		@Override
		public long getItemId(int i){
			// The id is just the position, so it changes whenever the list re-sorts.
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup){
			ViewHolder viewHolder;
			// General ListView optimization code.
			if (view == null){
				view = mInflator.inflate(R.layout.device_list_item, null);
				viewHolder = new ViewHolder();
				viewHolder.icon = (ImageView)view.findViewById(R.id.device_icon);
				viewHolder.deviceAddress = (TextView) view
						.findViewById(R.id.device_address);
				viewHolder.deviceName = (TextView) view
						.findViewById(R.id.device_name);
				viewHolder.deviceRssi = (TextView) view
						.findViewById(R.id.device_rssi);
				viewHolder.deviceAdvertData = (TextView) view
						.findViewById(R.id.device_advertData);
				viewHolder.devicePairStatus = (ImageView) view
						.findViewById(R.id.device_pair_status);

				view.setTag(viewHolder);
			} else{
				viewHolder = (ViewHolder) view.getTag();
			}

			DeviceWrapper device = mLeDevices.get(i);
			final String deviceName = device.getName();
			// A null or empty name shows as blank, so a recycled row never keeps a previous
			// device's name.
			if (deviceName != null && deviceName.length() > 0)
				viewHolder.deviceName.setText(deviceName);
			else
				viewHolder.deviceName.setText("");
			viewHolder.deviceAddress.setText(device.getAddress());
			viewHolder.deviceRssi.setText(device.getRssi());
			// Advertisement bytes are shown as hex between angle brackets.
			viewHolder.deviceAdvertData.setText("< "+StringUtil.bytesToHexString(device.getAdvertData())+">");


			boolean active = device.isActive();

			// Active rows get normal colours and inactive rows are all grey, giving the visual cue
			// for the five-second timeout in the update tick.
			if(active){
				viewHolder.deviceName.setTextColor(getResources().getColor(android.R.color.black));
				viewHolder.deviceAddress.setTextColor(getResources().getColor(android.R.color.black));
				viewHolder.deviceRssi.setTextColor(getResources().getColor(R.color.blue));
				viewHolder.deviceAdvertData.setTextColor(getResources().getColor(android.R.color.holo_green_dark));
				viewHolder.devicePairStatus.setImageDrawable(ContextCompat.getDrawable(DeviceScanActivity.this, android.R.drawable.ic_lock_lock));
			} else{

				viewHolder.deviceName.setTextColor(getResources().getColor(R.color.grey500));
				viewHolder.deviceAddress.setTextColor(getResources().getColor(R.color.grey500));
				viewHolder.deviceRssi.setTextColor(getResources().getColor(R.color.grey500));
				viewHolder.deviceAdvertData.setTextColor(getResources().getColor(R.color.grey500));
				viewHolder.devicePairStatus.setImageDrawable(ContextCompat.getDrawable(DeviceScanActivity.this, android.R.drawable.ic_lock_lock));
			}
			// The lock icon is shown only for status 1, the bonded state that the update tick
			// keeps in sync.
			viewHolder.devicePairStatus.setVisibility(device.getStatus() == 1 ? View.VISIBLE : View.GONE);

			return view;
		}
	}

	static class ViewHolder {
		ImageView icon;
		TextView deviceName;
		TextView deviceAddress;
		TextView deviceRssi;
		TextView deviceAdvertData;
		ImageView devicePairStatus;
	}

	// BroadcastReceiver for handling various Bluetooth adapter events
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Handles the two actions from makeIntentFilter.
			String action = intent.getAction();

			if(BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// Bonding state has changed. Take action based on this if required.
				BluetoothDevice b = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				Log.d(TAG,"ACTION_BOND_STATE_CHANGED: "+b.getBondState());
				// When a bond completes for a listed device while this screen is in the
				// foreground, the control screen opens straight away.
				if(b.getBondState()==BluetoothDevice.BOND_BONDED) {
					DeviceWrapper d = mLeDeviceListAdapter.getDevice(b.getAddress());
					if(d != null) {
						if(!isPause)
							connectDevice(d);
					}
				}
			}
			else if(BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int systemBtState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
				Log.d(TAG,"ACTION_STATE_CHANGED: "+systemBtState);
				// If someone updates the system's Bluetooth status then keep in sync here
				if(systemBtState == BluetoothAdapter.STATE_OFF) {
					mScanning = false;
					invalidateOptionsMenu();

				}
			}
		}
	};

	/**
	 * Bond state and adapter on/off changes are the only broadcasts this screen listens to.
	 */
	private static IntentFilter makeIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		return intentFilter;
	}

	/**
	 * Below M permissions count as granted. From M on, the flag mirrors the fine-location grant,
	 * and a missing grant starts PermissionsActivity.
	 */
	private void checkPermissions() {
		if (!ApiHelper.isMOrHigher()) {
			Log.v(TAG, "not running on M, skipping permission checks");
			mHasCriticalPermissions = true;
			return;
		}

		boolean fineLocation = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
				== PackageManager.PERMISSION_GRANTED;

		mHasCriticalPermissions = fineLocation;

		if (!mHasCriticalPermissions) {
			Intent permissionsIntent = new Intent(this, PermissionsActivity.class);
			startActivity(permissionsIntent);
		}
	}

}
