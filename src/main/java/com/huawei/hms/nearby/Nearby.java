package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.api.Api;
import com.huawei.hms.common.internal.Preconditions;
import com.huawei.hms.nearby.discovery.DiscoveryEngine;
import com.huawei.hms.nearby.discovery.internal.DiscoveryEngineImpl;
import com.huawei.hms.nearby.message.MessageEngine;
import com.huawei.hms.nearby.message.MessageOption;
import com.huawei.hms.nearby.message.Messages;
import com.huawei.hms.nearby.message.MessagesOptions;
import com.huawei.hms.nearby.transfer.TransferEngine;
import com.huawei.hms.nearby.wifishare.WifiShareEngine;

/**
 * Static entry point. Every getter calls NearbyInitializer.initialize() before its null check, so
 * initialization runs even when the check throws. Each call returns a new engine instance.
 */
public final class Nearby {

    /**
     * 拒绝实例化
     */
    private Nearby() {
    }

    /**
     * 获取NearbyVersion
     *
     * @return NearbyVersion
     */
    public static String getVersion() {
        // This is a fixed string; it is not read from the package or the service.
        return "5.0.4.302";
    }

    /**
     * Provides the discovery engine.
     *
     * @param context Activity context
     * @return discovery engine
     */
    public static DiscoveryEngine getDiscoveryEngine(Activity context) {
        // This overload and the other Activity overloads for discovery, transfer and WiFi share
        // pass only the application context on, so those engines never receive the Activity
        // itself.
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(context, "Activity must not be null");
        return new DiscoveryEngineImpl(context.getApplicationContext());
    }

    /**
     * Provides the discovery engine.
     *
     * @param context context
     * @return discovery engine
     */
    public static DiscoveryEngine getDiscoveryEngine(Context context) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(context, "Context must not be null");
        return new DiscoveryEngineImpl(context);
    }

    /**
     * Provides the message engine with default options.
     *
     * @param activity Activity context
     * @return message engine
     */
    public static MessageEngine getMessageEngine(Activity activity) {
        // Unlike the other Activity overloads, the message engine is given the Activity itself.
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(activity, "Activity must not be null");
        // Uses the options of a default builder, the same defaults as the Context overload.
        return new MessageEngineImpl(activity, new MessageOption.Builder().build());
    }

    /**
     * Provides the message engine.
     *
     * @param activity Activity context
     * @param msgEngineOption Message engine option
     * @return message engine
     */
    public static MessageEngine getMessageEngine(Activity activity, MessageOption msgEngineOption) {
        // Both arguments are checked before the engine is built, so a null option throws instead
        // of falling back to defaults.
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(activity, "Activity must not be null");
        Preconditions.checkNotNull(msgEngineOption, "MessageOption must not be null");
        return new MessageEngineImpl(activity, msgEngineOption);
    }

    /**
     * Provides the message engine with default options.
     *
     * @param context context
     * @return message engine
     */
    public static MessageEngine getMessageEngine(Context context) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(context, "Context must not be null");
        return new MessageEngineImpl(context, new MessageOption.Builder().build());
    }

    /**
     * Provides the message engine.
     *
     * @param context context
     * @param msgEngineOption Message engine option
     * @return message engine
     */
    public static MessageEngine getMessageEngine(Context context, MessageOption msgEngineOption) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(context, "Context must not be null");
        Preconditions.checkNotNull(msgEngineOption, "MessageOption must not be null");
        return new MessageEngineImpl(context, msgEngineOption);
    }

    /**
     * Provides the transfer engine.
     *
     * @param activity Activity context
     * @return Transfer engine
     */
    public static TransferEngine getTransferEngine(Activity activity) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(activity, "Activity must not be null");
        return new TransferEngineImpl(activity.getApplicationContext());
    }

    /**
     * Provides the transfer engine.
     *
     * @param context context
     * @return Transfer engine
     */
    public static TransferEngine getTransferEngine(Context context) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(context, "Context must not be null");
        return new TransferEngineImpl(context);
    }

    /**
     * App requests wifiShareEngine when apply wifi share
     *
     * @param activity Activity context
     * @return wifiShare engine object
     */
    public static WifiShareEngine getWifiShareEngine(Activity activity) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(activity, "Activity must not be null");
        return new WifiShareEngineImpl(activity.getApplicationContext());
    }

    /**
     * App requests wifiShareEngine when apply wifi share
     *
     * @param context context
     * @return wifiShare engine object
     */
    public static WifiShareEngine getWifiShareEngine(Context context) {
        NearbyInitializer.initialize();
        Preconditions.checkNotNull(context, "Context must not be null");
        return new WifiShareEngineImpl(context);
    }

    /**
     * nearby old api
     */
    @Deprecated
    public static final Api<MessagesOptions> MESSAGES_API = new Api<>("Messages.API");

    /**
     * nearby old api
     */
    @Deprecated
    public static final Messages MESSAGES = MessagesImpl.INSTANCE;
}
