// Stand-in for the base SDK's api call: a call name, its JSON request and a parcelable, answered through doExecute.
package com.huawei.hms.common.internal;

import android.os.Parcelable;

import com.huawei.hmf.tasks.TaskCompletionSource;

/**
 * What HuaweiApi.doWrite sends. The hosting service answers by calling doExecute, once or (for a
 * call that subscribes) again for each later event, with the same completion source. C is the
 * client object the service hands over; the in-process stand-in has none and gives null.
 */
public abstract class TaskApiCall<C, T> {
    private final String uri;

    private final String requestJson;

    private Parcelable parcelable;

    protected TaskApiCall(String uri, String requestJson) {
        this.uri = uri;
        this.requestJson = requestJson;
    }

    public String getUri() {
        return uri;
    }

    public String getRequestJson() {
        return requestJson;
    }

    public Parcelable getParcelable() {
        return parcelable;
    }

    public void setParcelable(Parcelable parcelable) {
        this.parcelable = parcelable;
    }

    protected abstract void doExecute(C client, ResponseErrorCode responseErrorCode, String body,
                                      TaskCompletionSource<T> taskCompletionSource);
}
