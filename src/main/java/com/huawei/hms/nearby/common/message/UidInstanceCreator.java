/*
 * Rebuilds a UidInstance from a Parcel in the layout that UidInstance.writeToParcel produces.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;

final class UidInstanceCreator implements Parcelable.Creator<UidInstance> {
    @Override
    public UidInstance createFromParcel(Parcel in) {
        String uid = in.readString();

        String instance = null;
        // A flag of 0 leaves instance null, which the constructor turns back into an absent
        // instance.
        boolean isIncludeInstance = in.readInt() > 0;
        if (isIncludeInstance) {
            instance = in.readString();
        }
        return new UidInstance(uid, instance);
    }

    @Override
    public UidInstance[] newArray(int size) {
        return new UidInstance[size];
    }
}
