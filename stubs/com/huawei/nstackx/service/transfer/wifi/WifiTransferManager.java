// Stand-in for the Wi-Fi transfer manager: keeps the file path of each transfer and records every other call it is told.
package com.huawei.nstackx.service.transfer.wifi;

import com.huawei.nstackx.core.NstackxCoreMsg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class WifiTransferManager {
    private static final WifiTransferManager INSTANCE = new WifiTransferManager();

    private final Map<String, String> filePaths = new ConcurrentHashMap<>();

    private final List<List<Object>> calls = new ArrayList<>();

    private WifiTransferManager() {
    }

    public static WifiTransferManager getInstance() {
        return INSTANCE;
    }

    private static String key(int sessionId, long transId) {
        return sessionId + "/" + transId;
    }

    private void record(Object... call) {
        synchronized (calls) {
            calls.add(Arrays.asList(call));
        }
    }

    /** Every call told so far, each as its method name followed by its arguments. */
    public List<List<Object>> getCalls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public void putFilePath(int sessionId, long transId, String path) {
        filePaths.put(key(sessionId, transId), path);
    }

    public String getFilePath(int sessionId, long transId) {
        return filePaths.get(key(sessionId, transId));
    }

    public boolean hasFilePath(int sessionId, long transId) {
        return filePaths.containsKey(key(sessionId, transId));
    }

    /** The transfer is over: its path is forgotten. */
    public void clearTransfer(int sessionId, long transId) {
        filePaths.remove(key(sessionId, transId));
        record("clearTransfer", sessionId, transId);
    }

    public void onTransferUpdate(int type, int code, boolean success, NstackxCoreMsg message) {
        record("onTransferUpdate", type, code, success, message);
    }

    public void finishTransfer(int type, boolean success, int sessionId, long transId) {
        record("finishTransfer", type, success, sessionId, transId);
    }

    public void onDataReceived(int type, NstackxCoreMsg message, Object data) {
        record("onDataReceived", type, message, data);
    }

    public void onSessionEvent(int code, NstackxCoreMsg message) {
        record("onSessionEvent", code, message);
    }

    public void refreshSession(int type, NstackxCoreMsg message) {
        record("refreshSession", type, message);
    }

    public void closeSession(int type, int sessionId) {
        record("closeSession", type, sessionId);
    }

    public void recordPayloadId(int type, boolean sending, int sessionId, long transId, long payloadId) {
        record("recordPayloadId", type, sending, sessionId, transId, payloadId);
    }

    public void onMessageStatus(int code, NstackxCoreMsg message) {
        record("onMessageStatus", code, message);
    }

    public void onDisconnected(int type, NstackxCoreMsg message) {
        record("onDisconnected", type, message);
    }

    public void onSendCoreSuccess(int type, NstackxCoreMsg message) {
        record("onSendCoreSuccess", type, message);
    }
}
