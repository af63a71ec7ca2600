/*
 * Each MessageEngine call wraps its request in its own TaskApiCall and passes it to doWrite, which
 * returns the Task. put, get with a handler, and trigger record state in RecordRegistry before
 * they write. unget reads back the request that get recorded for the same handler, so the get must
 * come first. trigger and cancel send the engineId fixed for this instance, so cancel names the
 * engine this instance triggered.
 */
package com.huawei.hms.nearby;

import android.app.PendingIntent;
import android.content.Context;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.api.Api;
import com.huawei.hms.nearby.framework.internal.MessageEngineRecord;
import com.huawei.hms.nearby.framework.internal.PutMessageRecord;
import com.huawei.hms.nearby.message.CancelMessageEngineRequest;
import com.huawei.hms.nearby.message.GetMessageRequest;
import com.huawei.hms.nearby.message.GetMsgPendingIntentRequest;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.MessagePicker;
import com.huawei.hms.nearby.message.PutMessageRequest;
import com.huawei.hms.nearby.message.PutOption;
import com.huawei.hms.nearby.message.TriggerMessageEngineRequest;
import com.huawei.hms.nearby.message.UnGetMessageRequest;

import java.util.UUID;

/**
 * The message engine Nearby.getMessageEngine builds: each call records what its ApiCall looks up
 * and sends the request through doWrite.
 */
public class MessageEngineImpl extends BaseNearbyApi<MessageOption> implements MessageEngine {
    private static final Api<MessageOption> API = new Api<>("nearby.message.api");

    /** The request id this engine is triggered and cancelled under. */
    private final String engineId = UUID.randomUUID().toString();

    /**
     * All instances share the one API constant; only the context and options differ.
     */
    public MessageEngineImpl(Context context, MessageOption option) {
        super(context, API, option);
    }

    @Override
    public Task<Void> put(Message message, PutOption option) {
        // A new PutMessageRecord is stored under the message before the request goes out.
        RecordRegistry.addPutRecord(message, new PutMessageRecord());
        return doWrite(new PutMessageTaskApiCall(buildRequestBody(new PutMessageRequest(message, option)), option));
    }

    @Override
    public Task<Void> get(MessageHandler handler, MessagePicker picker) {
        // The same built request is both recorded and sent, so unget later finds and sends this
        // exact object.
        GetMessageRequest request = buildRequestBody(new GetMessageRequest(picker));
        // Keyed by handler, which is how unget(handler) locates it.
        RecordRegistry.addRequest(handler, request);
        return doWrite(new GetMessageTaskApiCall(request, null, handler));
    }

    @Override
    public Task<Void> get(PendingIntent pendingIntent) {
        // Nothing is recorded here, so a later unget(handler) cannot find a get made with a
        // PendingIntent.
        return doWrite(new GetMsgPendingIntentTaskApiCall(buildRequestBody(new GetMsgPendingIntentRequest()),
                pendingIntent));
    }

    /** A handler with no live get names no request, and the service fails the unget. */
    @Override
    public Task<Void> unget(MessageHandler handler) {
        // Returns the request recorded by get for this handler.
        GetMessageRequest request = RecordRegistry.findRequest(handler);
        // The record is dropped before the write, so it is gone whatever the service answers.
        RecordRegistry.removeRequest(request);
        return doWrite(new UnGetMessageTaskApiCall(buildRequestBody(new UnGetMessageRequest(request))));
    }

    @Override
    public Task<Void> trigger() {
        // Recorded before doWrite, so the record exists by the time the request is sent.
        RecordRegistry.addEngineRecord(new MessageEngineRecord(engineId, this));
        return doWrite(new TriggerMessageEngineTaskApiCall(
                buildRequestBody(new TriggerMessageEngineRequest(engineId, this))));
    }

    @Override
    public Task<Void> cancel() {
        return doWrite(new CancelMessageEngineTaskApiCall(buildRequestBody(new CancelMessageEngineRequest(engineId))));
    }
}
