package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Creates IBeaconInfo instances from a Parcel.
 */
final class IBeaconInfoCreator implements Parcelable.Creator<IBeaconInfo> {

    /**
     * createFromParcel
     * @param in Received parcel
     * @return IBeaconInfo
     */
    @Override
    public IBeaconInfo createFromParcel(Parcel in) {
        String uuid = in.readString();
        // Any positive value counts as included, so a written 1 reads back as true.
        boolean isIncludeMajor = in.readInt() > 0;
        int major = in.readInt();
        boolean isIncludeMinor = in.readInt() > 0;
        int minor = in.readInt();
        // The ints are narrowed back to short. They were written from shorts, so no value changes.
        return new IBeaconInfo(uuid, isIncludeMajor, (short) major, isIncludeMinor, (short) minor);
    }

    /**
     * @param size the desired array size
     * @return IBeaconInfo Array
     */
    @Override
    public IBeaconInfo[] newArray(int size) {
        return new IBeaconInfo[size];
    }
}
