package com.km.android.ble.utils;

public class StringUtil{
	/**
	 * Two upper-case hex digits per byte, each followed by a space; empty for null.
	 */
	public static String bytesToHexString(byte[] bytes){
		StringBuilder sb = new StringBuilder();
		if (bytes == null)
			return sb.toString();
		for (byte b : bytes)
			sb.append(String.format("%02X ", b & 0xff));
		return sb.toString();
	}
}
