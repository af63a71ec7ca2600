package com.km.android.ble.device;

/**
 * One row of the scan list: a device's name, address, RSSI text and advert bytes, with the time it
 * was first seen, the time of its latest result, whether it is active and its pairing status
 * (1 = bonded). Rows are merged by address, so two wrappers are equal when their addresses are.
 */
public class DeviceWrapper{
	private String mName;
	private String mAddress;
	private String mRssi;
	private byte[] mAdvertData;
	private long mTime;
	private long mUpdateTime;
	private boolean mActive;
	private int mStatus;

	public DeviceWrapper(String name, String address, String rssi){
		mName = name;
		mAddress = address;
		mRssi = rssi;
	}

	public String getName(){
		return mName;
	}

	public void setName(String name){
		mName = name;
	}

	public String getAddress(){
		return mAddress;
	}

	public String getRssi(){
		return mRssi;
	}

	public void setRssi(String rssi){
		mRssi = rssi;
	}

	public byte[] getAdvertData(){
		return mAdvertData;
	}

	public void setAdvertData(byte[] advertData){
		mAdvertData = advertData;
	}

	public long getTime(){
		return mTime;
	}

	public void setTime(long time){
		mTime = time;
	}

	public long getUpdateTime(){
		return mUpdateTime;
	}

	public void setUpdateTime(long updateTime){
		mUpdateTime = updateTime;
	}

	public boolean isActive(){
		return mActive;
	}

	public void setActive(boolean active){
		mActive = active;
	}

	public int getStatus(){
		return mStatus;
	}

	public void setStatus(int status){
		mStatus = status;
	}

	@Override
	public boolean equals(Object o){
		if (this == o)
			return true;
		if (!(o instanceof DeviceWrapper))
			return false;
		return mAddress != null && mAddress.equals(((DeviceWrapper) o).mAddress);
	}

	@Override
	public int hashCode(){
		return mAddress == null ? 0 : mAddress.hashCode();
	}
}
