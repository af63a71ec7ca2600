// Stand-in for the base SDK's api client: keeps the caller's context and sends its calls to the in-memory hosting service (ServiceHost).
package com.huawei.hms.common;

import android.content.Context;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hmf.tasks.Task;
import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.api.Api;
import com.huawei.hms.common.internal.ServiceHost;
import com.huawei.hms.common.internal.TaskApiCall;

/**
 * Each instance is one client of the hosting service. The client builder is taken for the
 * callers' sake; in process there is no connection to build.
 */
public class HuaweiApi<O> {
    private final Context context;

    private final Api<O> api;

    private final O options;

    private final int kitSdkVersion;

    public HuaweiApi(Context context, Api<O> api, O options, Object clientBuilder, int kitSdkVersion) {
        this.context = context;
        this.api = api;
        this.options = options;
        this.kitSdkVersion = kitSdkVersion;
    }

    /** The app id of the app's agconnect-services.json ("client/app_id"), or null. */
    public String getAppID() {
        return AGConnectServicesConfig.fromContext(context).getString("client/app_id");
    }

    public int getKitSdkVersion() {
        return kitSdkVersion;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Hands the call to the hosting service; the returned task completes when the service
     * answers (on the main thread).
     */
    public <C, T> Task<T> doWrite(TaskApiCall<C, T> call) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        ServiceHost.getInstance().call(this, context, call, source);
        return source.getTask();
    }
}
