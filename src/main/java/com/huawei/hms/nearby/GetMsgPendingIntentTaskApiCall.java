package com.huawei.hms.nearby;

import android.app.PendingIntent;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.message.GetMsgPendingIntentRequest;

public class GetMsgPendingIntentTaskApiCall extends BaseApiCall<ApiResponse, GetMsgPendingIntentRequest> {
    /**
     * Constructor of GetMsgPendingIntentTaskApiCall.
     *
     * @param getMsgPendingIntentRequest a request of getting pendingIntent.
     * @param pendingIntent Refers to PendingIntent.
     */
    public GetMsgPendingIntentTaskApiCall(GetMsgPendingIntentRequest getMsgPendingIntentRequest, PendingIntent pendingIntent) {
        super("nearby.getPendingMessage", getMsgPendingIntentRequest);
        setParcelable(pendingIntent);
    }

    /**
     * Logs the received error code and hands it on to the base class.
     *
     * @param errorCode the received response code
     * @param taskCompletionSource the source of the task to complete
     */
    @Override
    public void onReceive(ResponseErrorCode errorCode, TaskCompletionSource<Void> taskCompletionSource) {
        ApiLogger.info(
            "GetMsgPendingIntentTaskApiCall",
            "SDK onRecv err code: "
                + errorCode.getErrorCode()
                + " status reason: "
                + StatusCode.getStatusCode(errorCode.getErrorCode()));
        super.onReceive(errorCode, taskCompletionSource);
    }

    @Override
    protected void onResult(ApiResponse response, ResponseErrorCode errorCode, String json,
        TaskCompletionSource<Void> taskCompletionSource) {
        if (errorCode.getStatusCode() == 0) {
            taskCompletionSource.setResult(null);
        } else {
            taskCompletionSource.setException(toException(errorCode.getStatusCode()));
        }
    }
}
