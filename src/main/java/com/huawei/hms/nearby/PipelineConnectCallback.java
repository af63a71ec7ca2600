/*
 * Turns pipeline connection events into events and error reports on the owning ConnectionSession,
 * whose fields each handler reads or updates directly.
 */
package com.huawei.hms.nearby;

/**
 * Pipeline callback.
 */
class PipelineConnectCallback extends PipelineCallback
{
    final ConnectionSession owner;

    PipelineConnectCallback(ConnectionSession connectionSession)
    {
        owner = connectionSession;
    }

    @Override
    public void onPipelineConnected()
    {
        Logger.info("NearbyConnectionInfo", "[NEARBY_CONN]pipeline connect success");
        owner.handleEvent(ConnectionSession.EVENT_PIPELINE_CONNECTED);
    }

    @Override
    public void onPipelineDisconnected()
    {
        Logger.info("NearbyConnectionInfo", "[NEARBY_CONN]Pipeline Disconnect");
        // This check runs before the state is overwritten below. An error is reported only when an
        // active session loses an established connection, not when the connection drops before
        // being established.
        if(owner.active && owner.connectionState == ConnectionSession.STATE_ESTABLISHED)
        {
            owner.reportError(ConnectionSession.STATUS_DISCONNECTED);
        }
        owner.connectionState = ConnectionSession.STATE_DISCONNECTED;
        owner.handleEvent(ConnectionSession.EVENT_DISCONNECTED);
    }

    @Override
    public void onPipelineConnectFailed(int errorCode)
    {
        Logger.info("NearbyConnectionInfo", "[NEARBY_CONN]pipeline connect failed");
        // The failure event reaches the session before the error is reported to it.
        owner.handleEvent(ConnectionSession.EVENT_PIPELINE_FAILED);
        owner.reportError(ConnectionSession.STATUS_CONNECT_FAILED);
    }
}
