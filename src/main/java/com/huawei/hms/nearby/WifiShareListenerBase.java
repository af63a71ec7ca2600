package com.huawei.hms.nearby;

import com.huawei.hms.nearby.wifishare.WifiShareListener;

/**
 * The base of the SDK's own Wi-Fi share listeners, which a client registers with its delegate.
 */
abstract class WifiShareListenerBase implements WifiShareListener {
}
