/*
 * Sends the nearby.onCancelMessageEngine request. On a reply, it finds the EngineHandle registered
 * under the request's id, cancels that engine's work in DelayedTaskScheduler and drops the
 * registry entry. On failure it logs the error code, status code and reason before the base class
 * handles the task.
 */
package com.huawei.hms.nearby;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.framework.internal.EngineHandle;
import com.huawei.hms.nearby.message.CancelMessageEngineRequest;

import java.util.Locale;

public class CancelMessageEngineTaskApiCall extends BaseApiCall<NearbyResponse, CancelMessageEngineRequest> {

    /**
     * Kept so that onResult can look up the registry entry by the same request id that was sent.
     */
    private CancelMessageEngineRequest request;

    public CancelMessageEngineTaskApiCall(CancelMessageEngineRequest request) {
        super("nearby.onCancelMessageEngine", request);
        this.request = request;
    }

    @Override
    protected void onFailure(ResponseErrorCode errorCode, TaskCompletionSource<Void> completionSource) {
        logger.error("CancelMessageEngineTaskApiCall", String.format(Locale.ENGLISH,
            "Cancel message engine fail, errorCode[%d], statusCode[%d], errorReason[%s]", errorCode.getErrorCode(),
            errorCode.getStatusCode(), errorCode.getErrorReason()));
        super.onFailure(errorCode, completionSource);
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode errorCode, String json,
                               TaskCompletionSource<Void> completionSource) {
        // When no record exists for this id, the miss is only logged. The task below still
        // completes with a null result, so callers see success either way.
        EngineHandle engineHandle = RecordRegistry.find(request.getRequestId());
        if (engineHandle != null) {
            logger.info("CancelMessageEngineTaskApiCall", "Cancel messageEngine task success");
            DelayedTaskScheduler.getInstance().cancel(engineHandle.getEngine());
            RecordRegistry.remove(request.getRequestId());
        } else {
            logger.error("CancelMessageEngineTaskApiCall", "Can not find the record.");
        }
        // Completion happens after the cancel and remove, so a caller waiting on the task finds
        // the record already gone.
        completionSource.setResult(null);
    }
}
