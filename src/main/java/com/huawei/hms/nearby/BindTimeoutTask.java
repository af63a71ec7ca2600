/*
 * Runs when binding to the nearby service has not completed in time. If the owning NearbyApiClient
 * still has no service, it unbinds the service connection and resets the client's connection
 * state.
 */
package com.huawei.hms.nearby;

class BindTimeoutTask implements Runnable {
    final NearbyApiClient owner;

    BindTimeoutTask(NearbyApiClient owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        ApiLogger.info("NearbyServiceConnection", "bindService timeout, retry bindService.");

        if (owner.service != null) {
            // connection is established
            return;
        }

        // disconnect
        owner.context.unbindService(owner.serviceConnection);
        owner.resetConnection();
    }
}
