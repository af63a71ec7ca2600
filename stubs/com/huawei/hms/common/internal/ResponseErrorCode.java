// Stand-in for the base SDK's response header: the codes, reason and parcelable the hosting service answers a call with.
package com.huawei.hms.common.internal;

import android.os.Parcelable;

/**
 * errorCode is the answer to the call itself, statusCode the outcome of the work it asked for.
 */
public class ResponseErrorCode {
    private final int errorCode;

    private final int statusCode;

    private final String errorReason;

    private final Parcelable parcelable;

    public ResponseErrorCode(int errorCode, int statusCode, String errorReason, Parcelable parcelable) {
        this.errorCode = errorCode;
        this.statusCode = statusCode;
        this.errorReason = errorReason;
        this.parcelable = parcelable;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorReason() {
        return errorReason;
    }

    public Parcelable getParcelable() {
        return parcelable;
    }

    @Override
    public String toString() {
        return "errorCode=" + errorCode + ", statusCode=" + statusCode + ", errorReason=" + errorReason;
    }
}
