/*
 * True on Android M (API 23) or later, where runtime permission requests apply.
 */
package com.km.android.ble.utils;

import android.os.Build;

public class ApiHelper{
	public static boolean isMOrHigher(){
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
}
