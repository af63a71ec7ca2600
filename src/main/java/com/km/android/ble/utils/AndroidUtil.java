/*
 * True when the device runs Android KitKat (API 19) or a later version.
 */
package com.km.android.ble.utils;

import android.os.Build;

public class AndroidUtil{
	public static boolean isKitKatOrLater(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
	}
}
