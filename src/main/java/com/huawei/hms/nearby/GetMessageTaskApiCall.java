/*
 * Starts a nearby.getMessage subscription and routes each reply to the app's MessageHandler.
 * doExecute lets error codes 0 and 8053 through to onResult; any other code goes to onFailure. A
 * non-empty body is decompressed, and the framework is initialised first if it is not ready.
 * onResult uses the status code to choose the path. With status 0, an empty parse completes the
 * task as started, and a parsed message is passed to MessageNotifier or BeaconNotifier according
 * to its type and the picker. Every failure path removes the request from RecordRegistry.
 */
package com.huawei.hms.nearby;

import android.text.TextUtils;

import com.huawei.hmf.tasks.TaskCompletionSource;
import com.huawei.hms.common.internal.ResponseErrorCode;
import com.huawei.hms.nearby.framework.internal.FrameworkManager;
import com.huawei.hms.nearby.message.BeaconNotifier;
import com.huawei.hms.nearby.message.GetCallback;
import com.huawei.hms.nearby.message.GetMessageRequest;
import com.huawei.hms.nearby.message.GetMessageResponse;
import com.huawei.hms.nearby.message.MessageHandler;
import com.huawei.hms.nearby.message.MessageNotifier;
import com.huawei.hms.nearby.message.MessagePicker;

/**
 * 获取消息ApiCall，包含接收消息回调
 *
 * @see BaseApiCall
 */
public class GetMessageTaskApiCall extends BaseApiCall<NearbyResponse, GetMessageRequest> {

    /**
     * 获取消息的请求信息
     */
    private GetMessageRequest request;

    /**
     * 消息接收器
     */
    private MessagePicker picker;

    /**
     * 消息回调
     */
    private MessageNotifier messageNotifier;

    /**
     * 信标消息
     */
    private BeaconNotifier beaconNotifier;

    /**
     * 构造方法
     *
     * @param request        请求信息
     * @param getCallback    回调信息
     * @param messageHandler 消息处理器
     */
    public GetMessageTaskApiCall(GetMessageRequest request, GetCallback getCallback, MessageHandler messageHandler) {
        super("nearby.getMessage", request);
        this.request = request;
        // The picker is captured once here and decides, for every later reply, which message types
        // are passed on.
        this.picker = request.getPicker();
        // Both notifiers wrap the same handler, so app messages and all beacon kinds reach one
        // MessageHandler.
        messageNotifier = new MessageNotifier(messageHandler);
        beaconNotifier = new BeaconNotifier(messageHandler);
    }

    @Override
    public void onFailure(ResponseErrorCode errorCode, TaskCompletionSource<Void> completionSource) {
        int statusCode = errorCode.getErrorCode();
        logger.info("GetMessageTaskApiCall", "SDK get onRecv err code: " + statusCode + " status reason: " + StatusCode
                .getStatusCode(statusCode));

        // get 接收失败
        RecordRegistry.removeRequest(request);
        // The record is removed before the base class fails the task, so a failed get is no longer
        // tracked when the caller sees the error.
        super.onFailure(errorCode, completionSource);
    }

    @Override
    protected void doExecute(NearbyResponse serviceResponse, ResponseErrorCode errorCode, String json,
                             TaskCompletionSource<Void> completionSource) {
        int statusCode = errorCode.getErrorCode();
        // Only 0 and 8053 take the result path. Every other error code goes through onFailure,
        // which also unregisters the request.
        if (statusCode == 0 || statusCode == 8053) {
            // Decompressing here means onResult always receives plain JSON. An empty or null body
            // is passed on unchanged and parses to no message.
            if (!TextUtils.isEmpty(json)) {
                json = CompressionUtils.decompress(json);
            }
            // Lazy initialisation, so FrameworkManager is ready before any notifier runs for this
            // reply.
            if (!FrameworkManager.getInstance().isReady()) {
                FrameworkManager.getInstance().init();
            }
            onResult(serviceResponse, errorCode, json, completionSource);
        } else {
            onFailure(errorCode, completionSource);
        }
    }

    @Override
    protected void onResult(NearbyResponse response, ResponseErrorCode errorCode, String msgInfoJson,
                               TaskCompletionSource<Void> completionSource) {
        logger.info("GetMessageTaskApiCall", "SDK onResult:" + errorCode);
        // This tests getStatusCode, while doExecute tested getErrorCode. A reply can therefore
        // pass doExecute and still fail here.
        int statusCode = errorCode.getStatusCode();
        if (statusCode == 0) {
            GetMessageResponse getMessageResponse = JsonParser.fromJson(msgInfoJson, GetMessageResponse.class);
            if (getMessageResponse == null) {
                // 响应为空表示Get任务启动成功
                logger.info("GetMessageTaskApiCall", "Get task start ok");
                // A reply without a parsable message completes the task as the start
                // acknowledgement. A parsed message is only forwarded and does not complete the
                // task in this method.
                completionSource.setResult(null);
                return;
            }

            int oprMsgType = getMessageResponse.getOprMsgType();

            logger.info("GetMessageTaskApiCall",
                    "isNeedAppMessage:" + MessagePickerUtil.isNeedAppMessage(picker) + " -->>"
                            + "isNeedBeaconMessage:" + MessagePickerUtil.isNeedBeaconMessage(picker) + " -->>"
                            + "isNeedIBeacon:" + MessagePickerUtil.isNeedIBeacon(picker) + " -->>"
                            + "isNeedEddystone:" + MessagePickerUtil.isNeedEddystone(picker) + " -->>"
                            + "type:" + oprMsgType);
            // Each type is forwarded only if the picker asks for it. For example, an IBEACON reply
            // is dropped silently when isNeedIBeacon is false, and an unknown type is only logged.
            switch (oprMsgType) {
                case MessagePicker.APP_MESSAGE:
                    if (MessagePickerUtil.isNeedAppMessage(picker)) {
                        // The request's picker is read again here. When it is null, the notifier
                        // receives null in place of a message type.
                        if (this.request.getPicker() == null) {
                            messageNotifier.notifyMessage(getMessageResponse, null);
                        } else {
                            messageNotifier.notifyMessage(getMessageResponse, this.request.getPicker().getMsgType());
                        }
                    }
                    break;
                case MessagePicker.BEACON:
                    if (MessagePickerUtil.isNeedBeaconMessage(picker)) {
                        beaconNotifier.notifyBeaconMessage(getMessageResponse);
                    }
                    break;
                case MessagePicker.IBEACON:
                    if (MessagePickerUtil.isNeedIBeacon(picker)) {
                        beaconNotifier.notifyIBeacon(getMessageResponse);
                    }
                    break;
                case MessagePicker.EDDYSTONE:
                    if (MessagePickerUtil.isNeedEddystone(picker)) {
                        beaconNotifier.notifyEddystone(getMessageResponse);
                    }
                    break;
                default:
                    logger.info("GetMessageTaskApiCall", "other type, no action.");
                    break;
            }
        } else {
            // A nonzero status gets the same handling as onFailure. The request is unregistered
            // and the task fails with an exception built from that status.
            logger.error("GetMessageTaskApiCall", "something wrong when get");
            RecordRegistry.removeRequest(request);
            completionSource.setException(createException(statusCode));
        }
    }
}
