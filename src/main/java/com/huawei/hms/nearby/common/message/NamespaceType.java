/*
 * Holds a namespace and a type string as a value that can be compared, hashed and passed through a
 * Parcel. The nested creator reads back the two strings in the order writeToParcel writes them.
 */
package com.huawei.hms.nearby.common.message;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Arrays;

/**
 * Contains namespace type.
 */
public class NamespaceType implements Parcelable {
    /**
     * Parcel CREATOR.
     */
    public static final Creator<NamespaceType> CREATOR = new NamespaceTypeCreator();

    private String namespace;

    private String type;

    public NamespaceType(String namespace, String type) {
        this.namespace = namespace;
        this.type = type;
    }

    /**
     * Only the type has a getter; the namespace is seen only through equals, hashCode and
     * toString.
     */
    public String getType() {
        return type;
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
        if (!(obj instanceof NamespaceType)) {
            return false;
        }
        NamespaceType other = (NamespaceType) obj;
        // TextUtils.equals treats two nulls as equal and Arrays.hashCode accepts nulls, so null
        // fields keep equals and hashCode consistent.
        return TextUtils.equals(namespace, other.namespace)
            && TextUtils.equals(type, other.type);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(new Object[] {namespace, type});
    }

    @Override
    public String toString() {
        return "namespace=" + namespace + ", type=" + type;
    }

    @Override
    public final void writeToParcel(Parcel out, int flags) {
        out.writeString(namespace);
        out.writeString(type);
    }

    public static class NamespaceTypeCreator implements Creator<NamespaceType> {

        @Override
        public NamespaceType createFromParcel(Parcel in) {
            // Read order must match writeToParcel: namespace first, then type.
            String namespace = in.readString();
            String type = in.readString();
            return new NamespaceType(namespace, type);
        }

        @Override
        public NamespaceType[] newArray(int size) {
            return new NamespaceType[size];
        }
    }
}
