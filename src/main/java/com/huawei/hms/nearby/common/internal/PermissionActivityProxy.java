/*
 * Relays a permission request through an invisible activity. A caller registers a
 * PermissionListener under an id, then starts this activity with that id and a PendingIntent as
 * extras. onCreate fires the PendingIntent for a result with request code 0, and onActivityResult
 * turns the returned granted and denied arrays into one listener callback. The static map is
 * shared by all instances, and an entry is removed once its result or send failure has been
 * reported, so an id serves one request.
 */
package com.huawei.hms.nearby.common.internal;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;

import com.huawei.hms.nearby.ApiLogger;
import com.huawei.hms.nearby.framework.internal.SafeIntent;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Permission request agent
 */
public class PermissionActivityProxy extends Activity {
    /**
     * Static so that a listener registered before the activity exists can be found by the instance
     * started later; ConcurrentHashMap rejects a null id or listener.
     */
    private static final Map<String, PermissionListener> listeners = new ConcurrentHashMap<>();

    /**
     * Set in onCreate from the launching intent and read again when the result arrives.
     */
    private String proxyId;

    /**
     * Register the applied authorized listener
     *
     * @param id id
     * @param listener listener
     */
    public static void registerListener(String id, PermissionListener listener) {
        listeners.put(id, listener);
    }

    private static void notifyResult(String id, List<String> granted, List<String> denied, int status) {
        PermissionListener listener = listeners.get(id);
        if (listener != null) {
            listener.onResult(granted, denied, status);
        } else {
            ApiLogger.info("PermissionActivityProxy", "can't get listener");
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Avoid app close animation with disable animation
        overridePendingTransition(0, 0);
        ApiLogger.info("PermissionActivityProxy", "finish");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        ApiLogger.info("PermissionActivityProxy", "onActivityResult");
        // Only request code 0 is handled, which is the code onCreate passes when firing the
        // PendingIntent. The result code is not looked at.
        if (requestCode != 0) {
            return;
        }

        SafeIntent intent = new SafeIntent(data);
        String[] granted = intent.getStringArrayExtra("granted_permissions");
        String[] denied = intent.getStringArrayExtra("denied_permissions");
        // Both extras must be present for status 0. If either is missing, the listener gets status
        // -1 and two empty lists, even when the other array came back.
        if (granted == null || denied == null) {
            notifyResult(proxyId, Collections.emptyList(), Collections.emptyList(), -1);
        } else {
            notifyResult(proxyId, Arrays.asList(granted), Arrays.asList(denied), 0);
        }
        // Removed after notifying, so a later result under the same id finds no listener and is
        // only logged.
        listeners.remove(proxyId);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ApiLogger.info("PermissionActivityProxy", "onCreate");
        super.onCreate(savedInstanceState);

        // FLAG_TRANSLUCENT_STATUS | FLAG_NOT_TOUCHABLE
        getWindow().addFlags(67108880);

        Intent intent = getIntent();
        proxyId = intent.getStringExtra("activity_proxy_id");

        PendingIntent pendingIntent = intent.getParcelableExtra("pending_intent");

        // Without an id or a pending intent, nothing is launched and the activity does not finish
        // by itself. A send failure is reported as status -1 and finishes.
        if (!TextUtils.isEmpty(proxyId) && pendingIntent != null) {
            try {
                startIntentSenderForResult(pendingIntent.getIntentSender(),
                    0, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                ApiLogger.error("PermissionActivityProxy", e.getMessage());
                notifyResult(proxyId, Collections.emptyList(), Collections.emptyList(), -1);
                listeners.remove(proxyId);
                finish();
            }
        }
    }
}
