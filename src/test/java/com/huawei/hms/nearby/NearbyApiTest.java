/*
 * Checks NearbyApiImpl against the Robolectric device state. It covers the auth info built for the
 * app, and the share status, Wi-Fi result and device query tasks, whose answers follow the Wi-Fi
 * switch and the permissions granted or denied in the shadow application. Tasks complete only
 * after the main looper is idled.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.internal.ServiceHost;
import com.huawei.hms.nearby.common.AppAuthInfo;
import com.huawei.hms.nearby.common.internal.QueryResult;
import com.huawei.hms.nearby.wifishare.ShareStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** NearbyApiImpl answered by the hosting-service stand-in from what it knows of the device. */
@RunWith(RobolectricTestRunner.class)
public class NearbyApiTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void authInfoCarriesPackageAndApiKeyThatCodeWins() {
        // With no key set in code the bundled value is used; once one is set in code, it wins.
        assertEquals("YOUR_API_KEY", new NearbyApiImpl(app).getAuthInfo().getApiKey());
        NearbyApiContext.getInstance().setApiKey("key-from-code");
        try {
            AppAuthInfo info = new NearbyApiImpl(app).getAuthInfo();
            assertEquals(app.getPackageName(), info.getPackageName());
            assertEquals("key-from-code", info.getApiKey());
        } finally {
            // Reset in finally so that later tests see no key from code even if an assertion
            // fails.
            NearbyApiContext.getInstance().setApiKey(null);
        }
    }

    @Test
    public void shareStatusWifiResultAndQueryDevices() {
        NearbyApi api = new NearbyApiImpl(app);
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi and permissions are set before the calls, because the answers are read from this
        // state.
        wifi.setWifiEnabled(false);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH);
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

        Task<ShareStatus> status = api.getShareStatus();
        Task<WifiShareResult> result = api.getWifiResult();
        // The queried list is split: BLUETOOTH goes to granted and fine location to denied.
        Task<QueryResult> query = api.queryDevices(
                Arrays.asList(Manifest.permission.BLUETOOTH, Manifest.permission.ACCESS_FINE_LOCATION));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(WifiManager.WIFI_STATE_DISABLED, status.getResult().getWifiState());
        assertTrue(result.getResult().isSuccess());
        // The result intent carries the service action and targets the app's own package.
        assertEquals(ServiceHost.SERVICE_ACTION, result.getResult().getIntent().getAction());
        assertEquals(app.getPackageName(), result.getResult().getIntent().getPackage());
        assertEquals(Collections.singletonList(Manifest.permission.BLUETOOTH), query.getResult().getGranted());
        assertEquals(Collections.singletonList(Manifest.permission.ACCESS_FINE_LOCATION), query.getResult().getDenied());

        // A later call sees the new switch state, so status is not cached from the first call.
        wifi.setWifiEnabled(true);
        Task<ShareStatus> on = api.getShareStatus();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WifiManager.WIFI_STATE_ENABLED, on.getResult().getWifiState());
    }
}
