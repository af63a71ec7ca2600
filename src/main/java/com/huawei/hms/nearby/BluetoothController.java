package com.huawei.hms.nearby;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.UserManager;

/**
 * The engine's view of the local Bluetooth adapter: whether it is on, whether the device policy
 * forbids Bluetooth, turning it on, and its address.
 */
public final class BluetoothController {
    private static final BluetoothController INSTANCE = new BluetoothController();

    private BluetoothController() {
    }

    public static BluetoothController getInstance() {
        return INSTANCE;
    }

    private static BluetoothAdapter adapter() {
        return BluetoothAdapter.getDefaultAdapter();
    }

    /** False also when the device has no Bluetooth. */
    public boolean isEnabled() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.isEnabled();
    }

    /** True when a user restriction forbids Bluetooth for this user. */
    public boolean isRestricted() {
        Context context = AppContextHolder.getContext();
        if (context == null) {
            return false;
        }
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);
        return userManager != null && userManager.hasUserRestriction(UserManager.DISALLOW_BLUETOOTH);
    }

    /** Asks the adapter to turn on; false when there is none or it refuses. */
    public boolean enable() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.enable();
    }

    /** The local adapter's address, null without an adapter. */
    public String getMacAddress() {
        BluetoothAdapter adapter = adapter();
        return adapter == null ? null : adapter.getAddress();
    }

    /** getMacAddress under the name LocalBluetoothAdapter's callers use. */
    public String getLocalAddress() {
        return getMacAddress();
    }

    /** True while the adapter is on its way on (STATE_ON follows). */
    public boolean isTurningOn() {
        BluetoothAdapter adapter = adapter();
        return adapter != null && adapter.getState() == BluetoothAdapter.STATE_TURNING_ON;
    }
}
