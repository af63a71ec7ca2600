/*
 * Keeps three static maps. Every access goes through a synchronized static method, so all of them
 * share the class lock and a reentrant call such as remove to find cannot interleave with others.
 * Entries stay until a caller removes them.
 */
package com.huawei.hms.nearby;

import com.huawei.hms.nearby.framework.internal.EngineHandle;
import com.huawei.hms.nearby.framework.internal.MessageEngineRecord;
import com.huawei.hms.nearby.framework.internal.PutMessageRecord;
import com.huawei.hms.nearby.message.GetMessageRequest;
import com.huawei.hms.nearby.message.Message;
import com.huawei.hms.nearby.message.MessageHandler;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SDK's records of its live message work: a record per put message, the get request per
 * message handler, and a record per triggered message engine (found by its callback or its
 * request id).
 */
public final class RecordRegistry {
    private static final Map<Message, PutMessageRecord> PUT_RECORDS = new HashMap<>();

    private static final Map<MessageHandler, GetMessageRequest> REQUESTS = new HashMap<>();

    /**
     * Keyed by record.getEngine(). Being a LinkedHashMap, it makes find scan in insertion order,
     * so the earliest added record with a matching request id wins.
     */
    private static final Map<Object, MessageEngineRecord> ENGINE_RECORDS = new LinkedHashMap<>();

    private RecordRegistry() {
    }

    public static synchronized void addPutRecord(Message message, PutMessageRecord record) {
        PUT_RECORDS.put(message, record);
    }

    public static synchronized PutMessageRecord findPutRecord(Message message) {
        return PUT_RECORDS.get(message);
    }

    public static synchronized void removePutRecord(Message message) {
        PUT_RECORDS.remove(message);
    }

    public static synchronized void addRequest(MessageHandler handler, GetMessageRequest request) {
        REQUESTS.put(handler, request);
    }

    public static synchronized GetMessageRequest findRequest(MessageHandler handler) {
        return REQUESTS.get(handler);
    }

    /**
     * Removes by value: values().remove drops only the first entry whose request equals the
     * argument, after a linear scan.
     */
    public static synchronized void removeRequest(GetMessageRequest request) {
        REQUESTS.values().remove(request);
    }

    public static synchronized void addEngineRecord(MessageEngineRecord record) {
        ENGINE_RECORDS.put(record.getEngine(), record);
    }

    /**
     * The callback passed here must be the same engine object that addEngineRecord used as the
     * key.
     */
    public static synchronized MessageEngineRecord findEngineRecord(Object callback) {
        return ENGINE_RECORDS.get(callback);
    }

    public static synchronized void removeEngineRecord(Object callback) {
        ENGINE_RECORDS.remove(callback);
    }

    /**
     * Linear scan that compares each record's request id with equals. Returns null when none
     * matches.
     */
    public static synchronized EngineHandle find(String requestId) {
        for (MessageEngineRecord record : ENGINE_RECORDS.values()) {
            if (record.getRequestId().equals(requestId)) {
                return record;
            }
        }
        return null;
    }

    /**
     * Finds the record by request id, then removes it under its engine key. An unknown request id
     * leaves the map unchanged.
     */
    public static synchronized void remove(String requestId) {
        EngineHandle handle = find(requestId);
        if (handle != null) {
            ENGINE_RECORDS.remove(handle.getEngine());
        }
    }
}
