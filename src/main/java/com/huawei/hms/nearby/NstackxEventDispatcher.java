/*
 * Turns core callback messages, delivered as Android Messages, into Wi-Fi device-found
 * notifications and WifiTransferManager calls. A single lazily made dispatcher starts a looper
 * task that provides the Handler; getHandler waits for it. Discovery messages carry raw broadcast
 * bytes, which are decoded into a NearbyEndpoint. The hashed service id is mapped back through
 * serviceIdMap, and the endpoint goes to the callbacks registered for that service. Data messages
 * switch on arg1 to the file, received-message or message-status path. Each reads the first
 * NstackxCoreMsg in the bundle's "callback" list and switches again on its message type.
 */
package com.huawei.hms.nearby;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.huawei.nstackx.core.NstackxCoreMsg;
import com.huawei.nstackx.service.transfer.wifi.WifiTransferManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

public final class NstackxEventDispatcher {

    /**
     * Volatile so that the double-checked read in getInstance never sees a half-built dispatcher
     * from another thread.
     */
    private static volatile NstackxEventDispatcher instance = null;

    /**
     * Volatile so that the spin loop in getHandler sees the write made on the looper thread.
     */
    volatile Handler handler;

    /**
     * Hashed service id, as carried in broadcasts, to the plain service id. It is a
     * ConcurrentHashMap because its methods run without the lock.
     */
    private Map<String, String> serviceIdMap = new ConcurrentHashMap<>();

    /**
     * Listener lists keyed by service id. The map and its lists are only touched inside
     * synchronized (lock), in register, unregister and notifyDeviceFound.
     */
    private final HashMap<String, ArrayList<WifiDeviceEventCallback>> eventListeners = new HashMap<>();

    private final Object lock = new Object();

    private FutureTask looperTask;

    /**
     * Runs only from getInstance under the class lock, so one looper task is started for the one
     * instance.
     */
    private NstackxEventDispatcher() {
        looperTask = new FutureTask(new MessageLooperThread(this), null);
        TaskExecutor.getInstance().execute(looperTask);
    }

    /**
     * Ends a sent message's transfer: onTransferUpdate gets 2 and success true whatever the code,
     * then finishTransfer is marked successful. dispatchMessageStatus passes code 1 for a send
     * success and 2 for a send failure.
     */
    private void reportSendProgress(int code, NstackxCoreMsg message) {
        NearbyLog.info(
                "NearbyMessageHandler",
                "msgType " + code + ", transferred " + message.getBytesTransferred() + ", total " + message.getTotalBytes()
                        + ", SID " + MessageFormatter.maskSessionId(message.getSessionId())
                        + ", transId " + MessageFormatter.maskTransId(message.getTransId()));
        WifiTransferManager.getInstance()
                .onTransferUpdate(2, code, true, message);
        WifiTransferManager.getInstance()
                .finishTransfer(2, true, message.getSessionId(), message.getTransId());
    }

    /**
     * Reports file-path progress to WifiTransferManager with first argument 1. The code is 1 for
     * request types, 2 for fail types, 3 for stream types and 4 for cancels.
     */
    private void handleTransferUpdate(int code, boolean success, NstackxCoreMsg message) {
        NearbyLog.info(
                "NearbyMessageHandler",
                "msgType " + code + ", transferred " + message.getBytesTransferred()
                        + ", total " + message.getTotalBytes()
                        + ", SID " + MessageFormatter.maskSessionId(message.getSessionId())
                        + ", transId " + MessageFormatter.maskLongId(message.getTransId()));
        WifiTransferManager.getInstance()
                .onTransferUpdate(1, code, success, message);
    }

    /**
     * arg1 1 is accepted and dropped, 2 goes to the file callbacks, 3 to received messages and 4
     * to message status. Any other value is only logged.
     */
    private void dispatchDataCallback(Message message) {
        switch (message.arg1) {
            case 1:
                return;
            case 2:
                dispatchMessage(message);
                return;
            case 3:
                dispatchMessageReceived(message);
                return;
            case 4:
                dispatchMessageStatus(message);
                return;
            default:
                NearbyLog.error(
                        "NearbyMessageHandler", "Unknown DataCallback type " + message.arg1);
                break;
        }
    }

    /**
     * User data is an 8-byte prefix, read by ByteUtil.toLong and handed to
     * FileDataMessage.fromBytes, followed by the body. For example, 20 bytes split into 8 and 12.
     * The user data must hold at least 8 bytes for the copies to succeed.
     */
    private void onMessageReceived(NstackxCoreMsg message) {
        byte[] sender = copyBytes(message.getUserData(), 0, 8);
        FileDataMessage fileMessage =
                FileDataMessage.fromBytes(
                        copyBytes(message.getUserData(), 8, message.getUserData().length - 8),
                        ByteUtil.toLong(sender));
        WifiTransferManager.getInstance()
                .onDataReceived(2, message, fileMessage);
    }

    /**
     * The listener list is copied under the lock and the callbacks run outside it. A callback can
     * therefore register or unregister without changing the list being iterated.
     */
    private void notifyDeviceFound(String service, String endpointId, NearbyEndpoint info) {
        ArrayList<WifiDeviceEventCallback> listeners;
        synchronized (lock) {
            ArrayList<WifiDeviceEventCallback> registered = eventListeners.get(service);
            if (registered == null) {
                return;
            }
            listeners = new ArrayList<>(registered);
        }
        for (WifiDeviceEventCallback callback : listeners) {
            callback.onDeviceFound(endpointId, info);
        }
    }

    /**
     * Drops the event when the data is null, when WifiBroadcastInfo cannot parse it, or when its
     * hashed service id has no entry added by addServiceIdMapping. Otherwise it fills a
     * NearbyEndpoint: the broadcast's extra info becomes the IP address and its version becomes
     * the flags.
     */
    private void onWifiEndpointFound(byte[] data) {
        NearbyLog.info("NearbyMessageHandler", "Wifi find endpoint");
        if (data == null) {
            NearbyLog.info("NearbyMessageHandler", "Endpoint data is null");
            return;
        }
        WifiBroadcastInfo wifiBroadcastingInfo = new WifiBroadcastInfo();
        if (!wifiBroadcastingInfo.convertFromByteArray(data)) {
            return;
        }
        String serviceId = getServiceName(wifiBroadcastingInfo.getServiceId());
        if (serviceId == null) {
            NearbyLog.info(
                    "NearbyMessageHandler",
                    "Cannot find service id hash " + wifiBroadcastingInfo.getServiceId());
            return;
        }
        NearbyLog.info(
                "NearbyMessageHandler",
                "wifiBroadcastingInfo.getServiceId() is " + wifiBroadcastingInfo.getServiceId()
                        + ", serviceID is " + serviceId);
        NearbyEndpoint nearbyEndpoint = new NearbyEndpoint();
        nearbyEndpoint.setServiceId(serviceId);
        nearbyEndpoint.setName(wifiBroadcastingInfo.getEndpointName());
        nearbyEndpoint.setIpAddress(wifiBroadcastingInfo.getExtraInfo());
        nearbyEndpoint.setPort(wifiBroadcastingInfo.getPort());
        nearbyEndpoint.setNstackxPolicy(DiscoverProtocol.decodeMediumType(wifiBroadcastingInfo.getPolicy()));
        nearbyEndpoint.addDeviceTypeFlag((byte) 4);
        nearbyEndpoint.setFlags(wifiBroadcastingInfo.getVersion());
        notifyDeviceFound(serviceId, wifiBroadcastingInfo.getEndpointId(), nearbyEndpoint);
    }

    /**
     * Throws from System.arraycopy if offset plus length runs past the source.
     */
    private byte[] copyBytes(byte[] source, int offset, int length) {
        byte[] output = new byte[length];
        System.arraycopy(source, offset, output, 0, length);
        return output;
    }

    /**
     * Double-checked locking: the unlocked check skips synchronization once the instance exists,
     * and the locked check stops two threads both constructing one.
     */
    public static NstackxEventDispatcher getInstance() {
        if (instance == null) {
            synchronized (NstackxEventDispatcher.class) {
                if (instance == null) {
                    instance = new NstackxEventDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * Used for the disconnected and fatal-error status types. Unlike reportSendProgress, it hands
     * the message to onSessionEvent and finishes no transfer.
     */
    private void reportTransferProgress(int code, NstackxCoreMsg message) {
        NearbyLog.info(
                "NearbyMessageHandler",
                "transferred " + message.getBytesTransferred() + ", total " + message.getTotalBytes()
                        + ", SID " + MessageFormatter.maskSessionId(message.getSessionId())
                        + ", transId " + MessageFormatter.maskTransId(message.getTransId()));
        WifiTransferManager.getInstance()
                .onSessionEvent(code, message);
    }

    /**
     * A Message whose obj is not a byte array is ignored without a log. Only arg1 1 leads to
     * endpoint handling.
     */
    private void dispatchDiscoveryCallback(Message message) {
        Object object = message.obj;
        if (object instanceof byte[]) {
            byte[] data = (byte[]) object;
            switch (message.arg1) {
                case 1:
                    onWifiEndpointFound(data);
                    break;
                default:
                    NearbyLog.error(
                            "NearbyMessageHandler",
                            "Unknown DiscoveryEndpointCallback type " + message.arg1);
                    break;
            }
        }
    }

    /**
     * For type 9 the session is refreshed first. A nonzero transId reports update 4 as success and
     * finishes that transfer. A transId of 0 reports message status 2 and closes the whole
     * session. Type 8 does the same without the refresh and with success false, clearing the
     * transfer before finishing it.
     */
    private void onFileTransferCancel(NstackxCoreMsg message) {
        NearbyLog.info("NearbyMessageHandler","onFileCallbackDataTransferUpdateCancel " + message.getMsgType());
        switch (message.getMsgType()) {
            case 9:
                WifiTransferManager.getInstance()
                        .refreshSession(1, message);
                if(message.getTransId() != 0){
                    handleTransferUpdate(4, true, message);
                    WifiTransferManager.getInstance()
                            .finishTransfer(1, true, message.getSessionId(),
                                    message.getTransId());
                }else{
                    NearbyLog.info("NearbyMessageHandler",
                            "onFileCallbackDataTransferUpdateCancel send SID, transId is 0");
                    reportMessageStatus(2, message);
                    WifiTransferManager.getInstance()
                            .closeSession(1, message.getSessionId());
                }
                break;
            case 8:
                if(message.getTransId() != 0){
                    handleTransferUpdate(4, false, message);
                    WifiTransferManager.getInstance()
                            .clearTransfer(message.getSessionId(),message.getTransId());
                    WifiTransferManager.getInstance()
                            .finishTransfer(1, false, message.getSessionId(),
                                    message.getTransId());
                }else{
                    NearbyLog.info("NearbyMessageHandler",
                            "onFileCallbackDataTransferUpdateCancel recv SID, transId is 0");
                    reportMessageStatus(2, message);
                    WifiTransferManager.getInstance()
                            .closeSession(1, message.getSessionId());
                }
                break;
            default:
                NearbyLog.info(
                        "NearbyMessageHandler", "unknow message type " + message.getMsgType());
                break;
        }
    }

    /**
     * Works only if onFileListReceived (type 3) stored a path for the same session and transId;
     * otherwise nothing happens. The first file name is parsed as the long id of the
     * FileDataMessage, so a non-numeric name throws NumberFormatException, which is not caught
     * here. Only FileNotFoundException is caught. The payload id is recorded and the transfer
     * cleared before onDataReceived delivers the file.
     */
    private void handleFileData(int msgType, NstackxCoreMsg message) {
        String filePath = WifiTransferManager.getInstance().getFilePath(message.getSessionId(), message.getTransId());
        NearbyLog.info("NearbyMessageHandler",
                "file path is exist?:" + WifiTransferManager.getInstance().hasFilePath(message.getSessionId(), message.getTransId()));
        if (filePath != null) {
            try {
                NearbyLog.info("NearbyMessageHandler", "create file data");
                File file = new File(filePath);
                String[] fileNames = message.getFileNames();
                FileDataMessage fileDataMessage = FileDataMessage.fromSource(FileDataMessage.FileDataSource.create(file,file.length()),Long.parseLong(fileNames[0]));
                WifiTransferManager.getInstance()
                        .recordPayloadId(1, false, message.getSessionId(), message.getTransId(),fileDataMessage.getId());
                WifiTransferManager.getInstance()
                        .clearTransfer(message.getSessionId(),message.getTransId());
                WifiTransferManager.getInstance()
                        .onDataReceived(1, message, fileDataMessage);
            } catch (FileNotFoundException e) {
                NearbyLog.error("NearbyMessageHandler", e.getMessage());
            }
        }
    }

    /**
     * Only message type 1 is delivered, through onMessageReceived. Other types are logged and
     * dropped.
     */
    private void dispatchMessageReceived(Message message) {
        Bundle bundle = message.getData();
        ArrayList data = bundle.getParcelableArrayList("callback");
        if (data.get(0) instanceof NstackxCoreMsg) {
            NstackxCoreMsg msg = (NstackxCoreMsg) data.get(0);
            switch (msg.getMsgType()) {
                case 1:
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_MESSAGE_RECEIVED");
                    onMessageReceived(msg);
                    break;
                default:
                    NearbyLog.info("NearbyMessageHandler", "unknow message type " + msg.getMsgType());
                    break;
            }
        }
    }

    /**
     * Types 2 and 10 refresh the session and report message status 2. Type 5 reports update 2 as
     * failed, clears the transfer and finishes it unsuccessfully. Type 7 refreshes the session,
     * reports update 2 as success and finishes successfully.
     */
    private void onFileTransferFail(NstackxCoreMsg message) {
        NearbyLog.info("NearbyMessageHandler","onFileCallbackDataTransferUpdateFail " + message.getMsgType());
        switch (message.getMsgType()) {
            case 2:
            case 10:
                WifiTransferManager.getInstance()
                        .refreshSession(1,message);
                reportMessageStatus(2, message);
                break;
            case 5:
                handleTransferUpdate(2, false, message);
                WifiTransferManager.getInstance()
                        .clearTransfer(message.getSessionId(),message.getTransId());
                WifiTransferManager.getInstance()
                        .finishTransfer(1, false, message.getSessionId(),
                                message.getTransId());
                break;
            case 7:
                WifiTransferManager.getInstance()
                        .refreshSession(1,message);
                handleTransferUpdate(2, true, message);
                WifiTransferManager.getInstance()
                        .finishTransfer(1, true, message.getSessionId(),
                                message.getTransId());
                break;
            default:
                NearbyLog.info("NearbyMessageHandler", "unknow message type " + message.getMsgType());
                break;
        }
    }

    /**
     * Forwards the code and message to onMessageStatus after logging masked ids.
     */
    private void reportMessageStatus(int code, NstackxCoreMsg message) {
        NearbyLog.info(
                "NearbyMessageHandler",
                "transferred " + message.getBytesTransferred() + ", total " + message.getTotalBytes()
                        + ", SID " + MessageFormatter.maskSessionId(message.getSessionId())
                        + ", transId " + MessageFormatter.maskTransId(message.getTransId()));
        WifiTransferManager.getInstance()
                .onMessageStatus(code, message);
    }

    /**
     * Every handled type except 8 refreshes the session with first argument 2; type 8 is only
     * logged. Types 2 and 3 then end the send through reportSendProgress with code 1 or 2. Type 5
     * calls onDisconnected before the refresh. Types 5 and 7 then report through onSessionEvent.
     */
    private void dispatchMessageStatus(Message message) {
        Bundle bundle = message.getData();
        ArrayList data = bundle.getParcelableArrayList("callback");
        if (data.get(0) instanceof NstackxCoreMsg) {
            NstackxCoreMsg msg = (NstackxCoreMsg) data.get(0);
            switch (msg.getMsgType()) {
                case 2:
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_MESSAGE_SEND_SUCCESS");
                    WifiTransferManager.getInstance()
                            .refreshSession(2,msg);
                    reportSendProgress(1,msg);
                    break;
                case 8:
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_MESSAGE_SEND_CORE_SUCCESS");
                    break;
                case 3:
                    WifiTransferManager.getInstance()
                            .refreshSession(2,msg);
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_MESSAGE_SEND_FAIL");
                    reportSendProgress(2,msg);
                    break;
                case 5:
                    WifiTransferManager.getInstance()
                            .onDisconnected(2,msg);
                    WifiTransferManager.getInstance()
                            .refreshSession(2,msg);
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_DISCONNETCTED");
                    reportTransferProgress(2, msg);
                    break;
                case 4:
                    WifiTransferManager.getInstance()
                            .refreshSession(2,msg);
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_CONNETCTED");
                    break;
                case 7:
                    WifiTransferManager.getInstance()
                            .refreshSession(2,msg);
                    NearbyLog.info("NearbyMessageHandler", "DMSG_ON_FATAL_ERROR");
                    reportTransferProgress(2, msg);
                    break;
                default:
                    NearbyLog.info("NearbyMessageHandler", "unknow message type " + msg.getMsgType());
                    break;
            }
        }
    }

    /**
     * Type 12 reports update 3 as success. Type 13 first builds the received file through
     * handleFileData, then reports update 3 as failed. Unknown types return before any update.
     */
    private void handleStreamMessage(NstackxCoreMsg message) {
        boolean success;
        switch (message.getMsgType()) {
            case 12:
                success = true;
                break;
            case 13:
                success = false;
                handleFileData(13, message);
                break;
            default:
                NearbyLog.info("NearbyMessageHandler", "unknow message type " + message.getMsgType());
                return;
        }
        handleTransferUpdate(3, success, message);
    }

    /**
     * Routes file-callback types: 2, 5, 7 and 10 go to onFileTransferFail; 3, 4 and 6 to
     * onFileTransferRequest; 8 and 9 to onFileTransferCancel; 11 to onSendCoreSuccess; 12 and 13
     * to handleStreamMessage.
     */
    private void dispatchMessage(Message message) {
        Bundle bundle = message.getData();
        ArrayList data = bundle.getParcelableArrayList("callback");
        if (data.get(0) instanceof NstackxCoreMsg) {
            NstackxCoreMsg msg = (NstackxCoreMsg) data.get(0);
            NearbyLog.info("NearbyMessageHandler", "message type " + msg.getMsgType());
            switch (msg.getMsgType()) {
                case 2:
                case 5:
                case 7:
                case 10:
                    onFileTransferFail(msg);
                    break;
                case 3:
                case 4:
                case 6:
                    onFileTransferRequest(msg);
                    break;
                case 8:
                case 9:
                    onFileTransferCancel(msg);
                    break;
                case 11:
                    WifiTransferManager.getInstance()
                            .onSendCoreSuccess(1,msg);
                    break;
                case 12:
                case 13:
                    handleStreamMessage(msg);
                    break;
                default:
                    NearbyLog.info("NearbyMessageHandler", "unknow message type " + msg.getMsgType());
                    break;
            }
        }
    }

    /**
     * Type 3 only records the destination path. Type 4 delivers the file, then reports update 1 as
     * failed and finishes unsuccessfully. Type 6 refreshes the session, reports update 1 as
     * success and finishes successfully.
     */
    private void onFileTransferRequest(NstackxCoreMsg message) {
        switch (message.getMsgType()) {
            case 3:
                onFileListReceived(message);
                break;
            case 4:
                handleFileData(4, message);
                handleTransferUpdate(1, false, message);
                WifiTransferManager.getInstance()
                        .finishTransfer(1, false, message.getSessionId(),
                                message.getTransId());
                break;
            case 6:
                WifiTransferManager.getInstance()
                .refreshSession(1, message);
                handleTransferUpdate(1, true, message);
                WifiTransferManager.getInstance()
                        .finishTransfer(1, true, message.getSessionId(),
                                message.getTransId());
                break;
            default:
                NearbyLog.info(
                        "NearbyMessageHandler", "unknow message type " + message.getMsgType());
                break;
        }
    }

    /**
     * Only the first name in the list is used. When the joined path leaves the folder, no path is
     * stored, so a later handleFileData for this transfer does nothing.
     */
    private void onFileListReceived(NstackxCoreMsg message) {
        String fileName;
        String[] fileNames = message.getFileNames();
        if (fileNames.length > 0) {
            // The download folder FileData saves received files in.
            String folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/Nearby/";
            fileName = folder + fileNames[0];
            if (!isInsideFolder(folder, fileName)) {
                NearbyLog.error("NearbyMessageHandler", "recv file path is outside the download folder");
                return;
            }
            WifiTransferManager.getInstance().putFilePath(message.getSessionId(), message.getTransId(), fileName);
            fileName = "recv file path:" + fileName;
        } else {
            fileName = "DFILE_ON_FILE_LIST_RECEIVED no filenames ";
        }
        NearbyLog.info("NearbyMessageHandler", fileName);
    }

    /**
     * Canonical paths resolve ".." and links before comparing. For example, with Downloads at D,
     * the base is D/Nearby; a name "../a.txt" resolves to D/a.txt, which lacks the prefix
     * D/Nearby/, so it is rejected. Appending the separator also rejects the folder itself and a
     * sibling such as D/NearbyX. An IOException counts as outside.
     */
    private static boolean isInsideFolder(String folder, String path) {
        try {
            String base = new File(folder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Spins with Thread.yield and has no timeout, so it blocks its caller until the looper task
     * has set the handler.
     */
    public Handler getHandler() {
        // The looper thread started by the constructor makes the handler: wait until it has.
        while (handler == null) {
            Thread.yield();
        }
        return handler;
    }

    /** what 1: a discovery event of the core. */
    void onDiscoveryEvent(Message message) {
        dispatchDiscoveryCallback(message);
    }

    /** what 2: a data event of the core. */
    void onDataEvent(Message message) {
        dispatchDataCallback(message);
    }

    /**
     * Returns null for a hash with no mapping.
     */
    public String getServiceName(String hashedServiceId) {
        if (!serviceIdMap.containsKey(hashedServiceId)) {
            return null;
        }
        return serviceIdMap.get(hashedServiceId);
    }

    /**
     * Duplicates are detected by identity, not equals. The list is keyed by the value getServiceId
     * returns at registration. The first callback for a service creates its list.
     */
    public void registerListener(WifiDeviceEventCallback callback) {
        synchronized (lock) {
            ArrayList<WifiDeviceEventCallback> listeners = eventListeners.get(callback.getServiceId());
            if (listeners != null) {
                boolean found = false;
                for (WifiDeviceEventCallback wifiCallback : listeners) {
                    if (callback == wifiCallback) {
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    listeners.add(callback);
                    NearbyLog.info(
                            "NearbyMessageHandler",
                            "Register wifi device event for service " + callback.getServiceId());
                }
            } else {
                ArrayList<WifiDeviceEventCallback> callbacks = new ArrayList<>();
                callbacks.add(callback);
                eventListeners.put(callback.getServiceId(), callbacks);
                NearbyLog.info(
                        "NearbyMessageHandler",
                        "Adding entry. Register wifi device event for service " + callback.getServiceId());
            }
        }
    }

    /**
     * The first mapping for a hash wins; a later call returns false and leaves the stored service
     * id unchanged.
     */
    public boolean addServiceIdMapping(String hashedServiceId, String serviceId) {
        if (serviceIdMap.containsKey(hashedServiceId)) {
            return false;
        }
        serviceIdMap.put(hashedServiceId, serviceId);
        return true;
    }

    /**
     * Removes only the first identical callback, found under its current getServiceId. A list left
     * empty is removed from the map, so notifyDeviceFound then returns early for that service.
     */
    public void unregisterListener(WifiDeviceEventCallback callback) {
        synchronized (lock) {
            ArrayList<WifiDeviceEventCallback> listeners = eventListeners.get(callback.getServiceId());
            if (listeners != null) {
                Iterator<WifiDeviceEventCallback> iterator = listeners.iterator();
                while (iterator.hasNext()) {
                    WifiDeviceEventCallback wifiCallback = iterator.next();
                    if (wifiCallback == callback) {
                        NearbyLog.info(
                                "NearbyMessageHandler",
                                "unregister wifi device event for service " + callback.getServiceId());
                        iterator.remove();
                        break;
                    }
                }
                if (listeners.size() == 0) {
                    eventListeners.remove(callback.getServiceId());
                    NearbyLog.info(
                            "NearbyMessageHandler",
                            "Remove entry from event map for service " + callback.getServiceId());
                }
            }
        }
    }

    /**
     * Returns false, changing nothing, when the hash has no mapping.
     */
    public boolean removeServiceIdMapping(String hashedServiceId) {
        if (!serviceIdMap.containsKey(hashedServiceId)) {
            return false;
        }
        serviceIdMap.remove(hashedServiceId);
        return true;
    }

    /**
     * getServiceId is the key for both registering and unregistering. It must return the same
     * value both times, or unregisterListener searches the wrong list.
     */
    public interface WifiDeviceEventCallback {
        String getServiceId();

        void onDeviceFound(String endpointId, NearbyEndpoint info);
    }
}
