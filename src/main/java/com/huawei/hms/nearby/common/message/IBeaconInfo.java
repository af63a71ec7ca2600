/*
 * Holds an iBeacon filter made of a UUID and an optional major and minor, each paired with a flag
 * saying whether it is set. It can be compared, hashed and sent through a Parcel.
 * IBeaconInfoCreator reads back the same five fields in the order writeToParcel writes them.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Defines the iBeacon value of the protocol type.
 */
public class IBeaconInfo implements Parcelable {
    /**
     * Parcel CREATOR.
     */
    public static final Creator<IBeaconInfo> CREATOR = new IBeaconInfoCreator();

    private String uuid;

    /**
     * False means major is not part of the filter, and the first constructor then leaves major at
     * 0.
     */
    private boolean isIncludeMajor;

    private short major;

    private boolean isIncludeMinor;

    private short minor;

    public IBeaconInfo(String uuid, Short major, Short minor) {
        this.uuid = uuid;
        // A null major or minor marks that part as absent. Example: new IBeaconInfo(u, (short) 5,
        // null) gives isIncludeMajor true, major 5, isIncludeMinor false and minor 0.
        if (major == null) {
            isIncludeMajor = false;
        } else {
            isIncludeMajor = true;
            this.major = major;
        }

        if (minor == null) {
            isIncludeMinor = false;
        } else {
            isIncludeMinor = true;
            this.minor = minor;
        }
    }

    public IBeaconInfo(String uuid, boolean isIncludeMajor, Short major, boolean isIncludeMinor, Short minor) {
        this.uuid = uuid;
        this.isIncludeMajor = isIncludeMajor;
        this.major = major;
        this.isIncludeMinor = isIncludeMinor;
        this.minor = minor;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof IBeaconInfo)) {
            return false;
        }
        IBeaconInfo other = (IBeaconInfo) obj;
        // The raw major and minor are compared even when their flag is false, so equality also
        // depends on the value stored for an absent part.
        return TextUtils.equals(uuid, other.uuid)
            && isIncludeMajor == other.isIncludeMajor
            && major == other.major
            && isIncludeMinor == other.isIncludeMinor
            && minor == other.minor;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uuid, isIncludeMajor, major, isIncludeMinor, minor});
    }

    @Override
    public String toString() {
        return "uuid=" + uuid + ", major=" + major + ", minor=" + minor;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(uuid);
        out.writeInt(isIncludeMajor ? 1 : 0);
        // Major and minor are written as ints whatever their flags say, and the creator casts them
        // back to short.
        out.writeInt(major);
        out.writeInt(isIncludeMinor ? 1 : 0);
        out.writeInt(minor);
    }
}
