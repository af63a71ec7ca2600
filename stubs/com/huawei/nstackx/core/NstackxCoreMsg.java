// Stand-in for the transfer core's event message: a Parcelable that keeps the fields it is given.
package com.huawei.nstackx.core;

import android.os.Parcel;
import android.os.Parcelable;

public class NstackxCoreMsg implements Parcelable {
    public static final Creator<NstackxCoreMsg> CREATOR = new Creator<NstackxCoreMsg>() {
        @Override
        public NstackxCoreMsg createFromParcel(Parcel in) {
            return new NstackxCoreMsg(in.readInt(), in.readInt(), in.readLong(), in.readLong(), in.readLong(),
                in.createStringArray(), in.createByteArray());
        }

        @Override
        public NstackxCoreMsg[] newArray(int size) {
            return new NstackxCoreMsg[size];
        }
    };

    private final int msgType;

    private final int sessionId;

    private final long transId;

    private final long bytesTransferred;

    private final long totalBytes;

    private final String[] fileNames;

    private final byte[] userData;

    public NstackxCoreMsg(int msgType, int sessionId, long transId, long bytesTransferred, long totalBytes,
        String[] fileNames, byte[] userData) {
        this.msgType = msgType;
        this.sessionId = sessionId;
        this.transId = transId;
        this.bytesTransferred = bytesTransferred;
        this.totalBytes = totalBytes;
        this.fileNames = fileNames;
        this.userData = userData;
    }

    public int getMsgType() {
        return msgType;
    }

    public int getSessionId() {
        return sessionId;
    }

    public long getTransId() {
        return transId;
    }

    public long getBytesTransferred() {
        return bytesTransferred;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public String[] getFileNames() {
        return fileNames;
    }

    public byte[] getUserData() {
        return userData;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(msgType);
        dest.writeInt(sessionId);
        dest.writeLong(transId);
        dest.writeLong(bytesTransferred);
        dest.writeLong(totalBytes);
        dest.writeStringArray(fileNames);
        dest.writeByteArray(userData);
    }
}
