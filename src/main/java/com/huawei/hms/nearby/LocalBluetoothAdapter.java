package com.huawei.hms.nearby;

/**
 * Another name of BluetoothController, the one wrapper of the local adapter: getInstance() hands
 * out that controller.
 */
public final class LocalBluetoothAdapter {
    private LocalBluetoothAdapter() {
    }

    public static BluetoothController getInstance() {
        return BluetoothController.getInstance();
    }
}
