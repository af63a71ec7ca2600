package com.huawei.hms.nearby.common.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.nearby.ApiLogger;
import com.huawei.hms.nearby.framework.internal.SafeIntent;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Agent for receiving result of showing a dialog box for confirming WLAN sharing.
 *
 */
public class WifiShareAlertActivityProxy extends Activity {
    /**
     * Shared by all instances and keyed by proxy id. Each entry is removed after its single
     * notification.
     */
    private static final Map<String, WifiShareAlertListener> listeners = new ConcurrentHashMap<>();

    private String proxyId;

    /**
     * Register listener for Confirming WLAN Sharing
     *
     * @param id id
     * @param listener listener
     */
    public static void registerListener(String id, WifiShareAlertListener listener) {
        listeners.put(id, listener);
    }

    private static void notifyResult(String id, boolean isAllowed) {
        WifiShareAlertListener listener = listeners.get(id);
        if (listener != null) {
            listener.onResult(isAllowed);
        } else {
            ApiLogger.info("WifiShareAlertActivityProxy", "can't get listener");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Avoid app close animation with disable animation
        overridePendingTransition(0, 0);
        ApiLogger.info("WifiShareAlertActivityProxy", "finish");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Unlike the permission proxy, any other request code or a null data intent is reported as
        // not allowed, and the activity finishes in every case.
        if (requestCode == 0 && data != null) {
            SafeIntent intent = new SafeIntent(data);
            // A missing extra counts as not allowed.
            boolean isAllowed = intent.getBooleanExtra("request_wifi_share", false);
            ApiLogger.info("WifiShareAlertActivityProxy", "onActivityResult isAllowed : " + isAllowed);
            notifyResult(proxyId, isAllowed);
        } else {
            ApiLogger.info("WifiShareAlertActivityProxy", "requestCode is not 0 or data is null");
            notifyResult(proxyId, false);
        }
        // The listener is removed whatever the outcome, so each id is notified at most once per
        // registration.
        listeners.remove(proxyId);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApiLogger.info("WifiShareAlertActivityProxy", "onCreate");
        super.onCreate(savedInstanceState);
        // FLAG_TRANSLUCENT_STATUS | FLAG_NOT_TOUCHABLE
        getWindow().addFlags(67108880);
        Intent intent = getIntent();
        proxyId = intent.getStringExtra("activity_proxy_id");
        PendingIntent pendingIntent = intent.getParcelableExtra("pending_intent");

        // Without an id or a pending intent, nothing is launched and no result is reported. A send
        // failure is reported as not allowed and finishes.
        if (!TextUtils.isEmpty(proxyId) && pendingIntent != null) {
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(), 0, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                ApiLogger.error("WifiShareAlertActivityProxy", e.getMessage());
                notifyResult(proxyId, false);
                listeners.remove(proxyId);
                finish();
            }
        }
    }
}
