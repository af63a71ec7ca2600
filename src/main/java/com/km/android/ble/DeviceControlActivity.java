package com.km.android.ble;

import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Control screen for one device, opened from the scan list with DEVICE_NAME, DEVICE_ADDRESS and
 * DEVICE_RSSI; it shows them.
 */
public class DeviceControlActivity extends AppCompatActivity{

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_control);

		((TextView) findViewById(R.id.device_name)).setText(getIntent().getStringExtra("DEVICE_NAME"));
		((TextView) findViewById(R.id.device_address)).setText(getIntent().getStringExtra("DEVICE_ADDRESS"));
		((TextView) findViewById(R.id.device_rssi)).setText(getIntent().getStringExtra("DEVICE_RSSI"));
	}
}
