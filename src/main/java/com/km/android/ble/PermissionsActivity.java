package com.km.android.ble;

import android.Manifest;
import android.app.Activity;
import android.os.Bundle;

/**
 * Asks for fine location, which BLE scans need on M and later, and closes once answered.
 */
public class PermissionsActivity extends Activity{
	private static final int REQUEST_PERMISSIONS = 1;

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSIONS);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults){
		finish();
	}
}
