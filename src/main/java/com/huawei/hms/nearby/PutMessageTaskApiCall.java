/*
 * Carries out the nearby.putMessage call and settles its task. Responses with error code 0 or 8052
 * are decompressed and passed to onResult; other errors go to onRecvError. onResult fails the task
 * on a non-zero status code; otherwise it stores the returned message id and token on the
 * message's put record and may schedule a timeout. Every failure path removes the put record from
 * RecordRegistry, keyed by the message.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.framework.internal.PutMessageRecord;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.PutMessageRequest;
import com.huawei.hms.nearby.message.PutMessageResponse;
import com.huawei.hms.nearby.message.PutOption;

import java.util.concurrent.TimeUnit;

public class PutMessageTaskApiCall extends BaseApiCall<NearbyResponse, PutMessageRequest>
{
    private Message message;

    private PutOption putOption;

    /**
     * The request's timeout in milliseconds; 30 seconds becomes 30000.
     */
    private long timeoutMillis;

    public PutMessageTaskApiCall(PutMessageRequest putMessageRequest, PutOption putOption)
    {
        super("nearby.putMessage", putMessageRequest);
        this.message = putMessageRequest.getMessage();
        this.putOption = putOption;
        this.timeoutMillis = TimeUnit.SECONDS.toMillis(putMessageRequest.getTimeoutSeconds());
    }

    /**
     * Scheduled by onResult to run after timeoutMillis. It drops the record before telling the
     * callback.
     */
    private void handleTimeout()
    {
        RecordRegistry.removePutRecord(message);
        putOption.getCallback().onTimeout();
    }

    @Override
    public void onRecvError(ResponseErrorCode responseErrorCode, TaskCompletionSource<Void> taskCompletionSource)
    {
        int errorCode = responseErrorCode.getErrorCode();
        RecordRegistry.removePutRecord(message);
        // Code 8061 removes the record but completes the task with a null result instead of
        // failing it.
        if(errorCode == 8061)
        {
            ApiLogger.info("PutMessageTaskApiCall", "Policy FindingMode limited!");
            taskCompletionSource.setResult(null);
        }
        else
        {
            ApiLogger.info("PutMessageTaskApiCall", "SDK onRecv err code: " + errorCode + " status reason: " + StatusCode.getStatusCode(errorCode));
            super.onRecvError(responseErrorCode, taskCompletionSource);
        }
    }

    @Override
    protected void doExecute(NearbyResponse response, ResponseErrorCode responseErrorCode, String json, TaskCompletionSource<Void> taskCompletionSource)
    {
        // 8052 passes along with 0, so onResult receives it and only logs it as an error code.
        if(responseErrorCode.getErrorCode() != 0 && responseErrorCode.getErrorCode() != 8052)
        {
            onRecvError(responseErrorCode, taskCompletionSource);
        }
        else
        {
            String body;
            // A non-empty body is decompressed first; an empty or null body is passed on
            // unchanged.
            if(!TextUtils.isEmpty(json))
            {
                body = CompressionUtils.decompress(json);
            }
            else
            {
                body = json;
            }
            onResult(response, responseErrorCode, body, taskCompletionSource);
        }
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode responseErrorCode, String json, TaskCompletionSource<Void> taskCompletionSource)
    {
        ApiLogger.info("PutMessageTaskApiCall", "SDK onResult:" + responseErrorCode + " body:" + json);
        int statusCode = responseErrorCode.getStatusCode();
        // A non-zero status code drops the record and fails the task before the body is read.
        if(statusCode != 0)
        {
            ApiLogger.info("PutMessageTaskApiCall", "SDK onRecv status code: " + statusCode + " status reason: " + StatusCode.getStatusCode(statusCode));
            RecordRegistry.removePutRecord(message);
            taskCompletionSource.setException(createException(statusCode));
            return;
        }

        int errorCode = responseErrorCode.getErrorCode();
        if(errorCode != 0)
        {
            ApiLogger.info("PutMessageTaskApiCall", "put error code:" + errorCode + " error reason: " + StatusCode.getStatusCode(errorCode));
        }

        ApiLogger.info("PutMessageTaskApiCall", "SDK onRecv msg=" + json);
        // If the body does not parse, or no record exists for the message, nothing is updated, yet
        // the task below still succeeds.
        PutMessageResponse putMessageResponse = JsonParser.fromJson(json, PutMessageResponse.class);
        if(putMessageResponse != null)
        {
            PutMessageRecord record = RecordRegistry.findPutRecord(message);
            if(record != null)
            {
                // Status 2 is set together with the id and token from the response.
                record.setMessageId(putMessageResponse.getMessageId()).setToken(putMessageResponse.getToken()).setStatus(2);
            }
        }

        // A timeout is scheduled only when a callback was given, because handleTimeout calls it.
        if(putOption != null && putOption.getCallback() != null)
        {
            DelayedTaskScheduler.getInstance().postDelayed(() -> handleTimeout(), timeoutMillis);
        }

        taskCompletionSource.setResult(null);
    }
}
