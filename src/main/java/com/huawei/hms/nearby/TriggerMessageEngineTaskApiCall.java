/*
 * Carries out the nearby.onTriggerMessageEngine call and keeps the message engine record in step
 * with the result. The record is keyed by the request's callback: failures remove it, and success
 * marks it with status 1.
 */
package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.framework.internal.MessageEngineRecord;
import com.huawei.hms.nearby.message.TriggerMessageEngineRequest;

public class TriggerMessageEngineTaskApiCall extends BaseApiCall<NearbyResponse, TriggerMessageEngineRequest>
{
    private TriggerMessageEngineRequest request;

    public TriggerMessageEngineTaskApiCall(TriggerMessageEngineRequest triggerMessageEngineRequest)
    {
        super("nearby.onTriggerMessageEngine", triggerMessageEngineRequest);
        this.request = triggerMessageEngineRequest;
    }

    @Override
    protected void onRecvError(ResponseErrorCode responseErrorCode, TaskCompletionSource<Void> taskCompletionSource)
    {
        // The record is removed before the base class reports the error.
        RecordRegistry.removeEngineRecord(request.getCallback());
        super.onRecvError(responseErrorCode, taskCompletionSource);
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode responseErrorCode, String json, TaskCompletionSource<Void> taskCompletionSource)
    {
        // The task completes successfully even when no record is found; only the log shows the
        // miss.
        MessageEngineRecord record = RecordRegistry.findEngineRecord(request.getCallback());
        if(record != null)
        {
            ApiLogger.info("TriggerMessageEngineTaskApiCall", "MsgEngine Trigger success");
            record.setStatus(1);
        }
        else
        {
            ApiLogger.error("TriggerMessageEngineTaskApiCall", "Can not find the record.");
        }
        taskCompletionSource.setResult(null);
    }
}
