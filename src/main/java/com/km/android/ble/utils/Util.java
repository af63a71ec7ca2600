/*
 * Pairs and unpairs a device by calling BluetoothDevice's createBond and removeBond through
 * reflection, returning the Boolean each call gives; a method that can't be found or fails is
 * thrown to the caller.
 */
package com.km.android.ble.utils;

import android.bluetooth.BluetoothDevice;

import java.lang.reflect.Method;

/**
 * Pairing through BluetoothDevice's hidden createBond and removeBond methods.
 */
public class Util{
	public static boolean createBond(BluetoothDevice device) throws Exception{
		Method method = BluetoothDevice.class.getMethod("createBond");
		return (Boolean) method.invoke(device);
	}

	public static boolean removeBond(BluetoothDevice device) throws Exception{
		Method method = BluetoothDevice.class.getMethod("removeBond");
		return (Boolean) method.invoke(device);
	}
}
