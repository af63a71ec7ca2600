// Stand-in for the hosting service behind HuaweiApi.doWrite: does each call's work in memory, per call name, and answers on the main thread.
package com.huawei.hms.common.internal;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.util.Base64;

import com.huawei.hmf.tasks.TaskCompletionSource;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.Deflater;

/**
 * One service for the whole process; every HuaweiApi instance is one client of it. Put messages
 * are kept until their timeout and go to the live gets of the other clients, the ones kept before
 * a get starts and the ones put while it lives. The bodies of message answers are deflated and
 * Base64-encoded (the form the SDK's CompressionUtils reads); the other bodies are plain JSON.
 */
public final class ServiceHost {
    /** errorCode of an unget or engine cancel that names no live request, or of an unknown call. */
    public static final int NOT_FOUND = 8070;

    /** errorCode of a put while Bluetooth is off: no nearby device can find it, so it is not kept. */
    public static final int FINDING_MODE_LIMITED = 8061;

    /** errorCode of a service request this host serves, answered with the intent that binds it. */
    public static final int SERVICE_READY = 1212;

    public static final String SERVICE_ACTION = "com.huawei.hms.nearby.BIND_SERVICE";

    private static final ServiceHost INSTANCE = new ServiceHost();

    private final List<Kept> kept = new ArrayList<>();

    private final Map<String, Caller<?>> gets = new LinkedHashMap<>();

    private final List<Caller<?>> pendingGets = new ArrayList<>();

    private final Set<String> engines = new HashSet<>();

    private ServiceHost() {
    }

    public static ServiceHost getInstance() {
        return INSTANCE;
    }

    public <T> void call(Object client, Context context, TaskApiCall<?, T> call, TaskCompletionSource<T> source) {
        Caller<T> caller = new Caller<>(client, context, call, source);
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                handle(context, caller, new JSONObject(call.getRequestJson() == null ? "{}" : call.getRequestJson()));
            } catch (JSONException e) {
                throw new IllegalArgumentException("bad request of " + call.getUri(), e);
            }
        });
    }

    private void handle(Context context, Caller<?> caller, JSONObject request) throws JSONException {
        String requestId = request.optString("requestId");
        switch (caller.call.getUri()) {
            case "nearby.putMessage":
                put(caller, request);
                break;
            case "nearby.getMessage":
                gets.put(requestId, caller);
                caller.answer(0, null, null);
                for (Kept message : new ArrayList<>(kept)) {
                    deliver(caller, message);
                }
                break;
            case "nearby.unGetMessage":
                caller.answer(gets.remove(requestId) != null ? 0 : NOT_FOUND, null, null);
                break;
            case "nearby.getPendingMessage":
                pendingGets.add(caller);
                caller.answer(0, null, null);
                for (Kept message : new ArrayList<>(kept)) {
                    deliver(caller, message);
                }
                break;
            case "nearby.onTriggerMessageEngine":
                engines.add(requestId);
                caller.answer(0, null, null);
                break;
            case "nearby.onCancelMessageEngine":
                caller.answer(engines.remove(requestId) ? 0 : NOT_FOUND, null, null);
                break;
            case "nearby.getNearbyService":
                caller.answer(SERVICE_READY, new Intent(SERVICE_ACTION).setPackage(context.getPackageName()), null);
                break;
            case "nearby.getShareStatus":
                WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                caller.answer(0, null, new JSONObject().put("wifiState", wifi.getWifiState()).toString());
                break;
            case "nearby.checkPermission":
                caller.answer(0, null, checkPermissions(context, request.optJSONArray("permissions")));
                break;
            default:
                caller.answer(NOT_FOUND, null, null);
        }
    }

    private void put(Caller<?> caller, JSONObject request) throws JSONException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            caller.answer(FINDING_MODE_LIMITED, null, null);
            return;
        }
        Kept message = new Kept(caller.client, request.optString("packageName"), request.getJSONObject("message"),
                SystemClock.uptimeMillis() + request.optLong("timeoutSeconds") * 1000);
        kept.add(message);
        caller.answer(0, null, compress(new JSONObject().put("messageId", UUID.randomUUID().toString())
                .put("token", UUID.randomUUID().toString()).toString()));
        for (Caller<?> get : new ArrayList<>(gets.values())) {
            deliver(get, message);
        }
        for (Caller<?> get : new ArrayList<>(pendingGets)) {
            deliver(get, message);
        }
    }

    /**
     * A client is not sent its own messages, nor any whose timeout has passed. A get made with a
     * PendingIntent is sent that intent, the message's content, type and namespace (the putting
     * app's package) in its extras; a cancelled intent ends that get.
     */
    private void deliver(Caller<?> get, Kept message) throws JSONException {
        if (get.client == message.client || SystemClock.uptimeMillis() >= message.expiresAt) {
            return;
        }
        if (!(get.call.getParcelable() instanceof PendingIntent)) {
            get.answer(0, null, compress(new JSONObject().put("oprMsgType", 1).put("message", message.body).toString()));
            return;
        }
        JSONArray content = message.body.optJSONArray("content");
        byte[] bytes = new byte[content == null ? 0 : content.length()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) content.getInt(i);
        }
        Intent found = new Intent().putExtra("content", bytes).putExtra("type", message.body.optString("type", null))
                .putExtra("namespace", message.namespace);
        try {
            ((PendingIntent) get.call.getParcelable()).send(get.context, 0, found);
        } catch (PendingIntent.CanceledException e) {
            pendingGets.remove(get);
        }
    }

    private static String checkPermissions(Context context, JSONArray permissions) throws JSONException {
        JSONArray granted = new JSONArray();
        JSONArray denied = new JSONArray();
        for (int i = 0; permissions != null && i < permissions.length(); i++) {
            String permission = permissions.getString(i);
            boolean isGranted = context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
            (isGranted ? granted : denied).put(permission);
        }
        return new JSONObject().put("granted", granted).put("denied", denied).toString();
    }

    private static String compress(String body) {
        Deflater deflater = new Deflater();
        deflater.setInput(body.getBytes(StandardCharsets.UTF_8));
        deflater.finish();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[256];
        while (!deflater.finished()) {
            out.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    private static final class Kept {
        final Object client;

        final String namespace;

        final JSONObject body;

        final long expiresAt;

        Kept(Object client, String namespace, JSONObject body, long expiresAt) {
            this.client = client;
            this.namespace = namespace;
            this.body = body;
            this.expiresAt = expiresAt;
        }
    }

    /** A call with the source of its task; a live get is answered through it again per message. */
    private static final class Caller<T> {
        final Object client;

        final Context context;

        final TaskApiCall<?, T> call;

        final TaskCompletionSource<T> source;

        Caller(Object client, Context context, TaskApiCall<?, T> call, TaskCompletionSource<T> source) {
            this.client = client;
            this.context = context;
            this.call = call;
            this.source = source;
        }

        void answer(int errorCode, Parcelable parcelable, String body) {
            call.doExecute(null, new ResponseErrorCode(errorCode, 0, errorCode == 0 ? null : "code " + errorCode,
                    parcelable), body, source);
        }
    }
}
