/*
 * Holds a uid string and an optional instance string, with a flag recording whether the instance
 * is present. It passes through a Parcel in a variable layout that UidInstanceCreator reads back.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Define the Eddystone UID message type parameter.
 */
public class UidInstance implements Parcelable {
    /**
     * Parcel CREATOR.
     */
    public static final Creator<UidInstance> CREATOR = new UidInstanceCreator();

    private String uid;

    private boolean isIncludeInstance;

    private String instance;

    public UidInstance(String uid, String instance) {
        this.uid = uid;
        // The flag is derived from whether instance is null, so through this constructor it is
        // false exactly when instance is null.
        if (instance == null) {
            isIncludeInstance = false;
        } else {
            isIncludeInstance = true;
            this.instance = instance;
        }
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

        if (!(obj instanceof UidInstance)) {
            return false;
        }

        UidInstance uidInstance = (UidInstance) obj;
        return TextUtils.equals(uid, uidInstance.uid)
            && TextUtils.equals(instance, uidInstance.instance)
            && isIncludeInstance == uidInstance.isIncludeInstance;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {uid, isIncludeInstance, instance});
    }

    @Override
    public String toString() {
        return "uid=" + uid + ", instance=" + instance;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(uid);

        out.writeInt(isIncludeInstance ? 1 : 0);
        // The instance is written only when present, so the parcel holds either uid, flag 1 and
        // instance, or just uid and flag 0. A reader must check the flag before reading further.
        if (isIncludeInstance) {
            out.writeString(instance);
        }
    }
}
