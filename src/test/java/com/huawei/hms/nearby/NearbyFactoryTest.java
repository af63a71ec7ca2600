/*
 * Checks the Nearby factory: which engine class each getter returns for an Activity or a Context,
 * the reported version, and the NullPointerException message each getter throws for a null
 * argument. The Wi-Fi share stop task is polled with sleeps instead of looper idling.
 */
package com.huawei.hms.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import com.huawei.hms.common.ApiException;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.nearby.discovery.internal.DiscoveryEngineImpl;

import java.util.function.Supplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NearbyFactoryTest {
    /**
     * Returns the exception's message, or "no throw" so that a missing null check fails the
     * equality with a readable value; other exception types propagate.
     */
    private static String thrown(Supplier<?> getter) {
        try {
            getter.get();
            return "no throw";
        } catch (NullPointerException e) {
            return e.getMessage();
        }
    }

    @Test
    public void enginesForAnActivityAndAContextAndNullArgumentsThrow() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("5.0.4.302", Nearby.getVersion());
        assertTrue(Nearby.getDiscoveryEngine(activity) instanceof DiscoveryEngineImpl);
        assertTrue(Nearby.getTransferEngine(context) instanceof TransferEngineImpl);
        assertTrue(Nearby.getMessageEngine(activity) instanceof MessageEngineImpl);
        assertTrue(Nearby.MESSAGES != null && Nearby.MESSAGES_API != null);
        // not the hosting service app: 8060
        Task<Void> stop = Nearby.getWifiShareEngine(activity).stopWifiShare();
        // Polls for up to 500 × 10 ms, about five seconds, and stops early once the task
        // completes.
        for (int i = 0; i < 500 && !stop.isComplete(); i++) {
            Thread.sleep(10);
        }
        assertEquals(8060, ((ApiException) stop.getException()).getStatusCode());

        // The casts pick the Activity or Context overload of each getter for the null argument.
        assertEquals("Activity must not be null", thrown(() -> Nearby.getDiscoveryEngine((Activity) null)));
        assertEquals("Activity must not be null", thrown(() -> Nearby.getWifiShareEngine((Activity) null)));
        assertEquals("Context must not be null", thrown(() -> Nearby.getTransferEngine((Context) null)));
        assertEquals("Context must not be null", thrown(() -> Nearby.getMessageEngine((Context) null)));
        // A null option with a valid activity is refused with its own message.
        assertEquals("MessageOption must not be null", thrown(() -> Nearby.getMessageEngine(activity, null)));
    }
}
