/*
 * Relays Wi-Fi control and connection events to the owning ConnectionSession, reading its link,
 * state and listeners directly. Control events 2 to 4 can end a connected session. A connect
 * result goes to both connect listeners and, for an active session, to its connection callback.
 */
package com.huawei.hms.nearby;

/**
 * Wifi connection status listener.
 */
class WifiConnectionCallback implements WifiConnectionListener
{
    final ConnectionSession owner;

    WifiConnectionCallback(ConnectionSession connectionSession)
    {
        owner = connectionSession;
    }

    @Override
    public void onWifiCtrlMsg(int event)
    {
        Logger.debug("NearbyConnectionInfo", "WifiConnectionCallback onWifiCtrlMsg, event = " + event);
        switch(event)
        {
            // These events are only logged.
            case 1:
            case 6:
            case 7:
            case 8:
                Logger.debug("NearbyConnectionInfo", "onWifiCtrlMsg temp use, do nothing now.");
                break;

            case 2:
                // fall through
            case 3:
                // fall through
            case 4:
                // Events 2, 3 and 4 raise a disconnect only when a Wi-Fi link exists, the session
                // is not already disconnected and the link reports connected. Events arriving
                // after the session has disconnected are therefore ignored.
                if(owner.wifiLink != null && owner.connectionState != ConnectionSession.STATE_DISCONNECTED)
                {
                    if(WifiChannelManager.STATUS_CONNECTED == owner.wifiLink.getState())
                    {
                        owner.handleEvent(ConnectionSession.EVENT_DISCONNECTED);
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public void onCreateResult(boolean result, int errorCode)
    {
        Logger.debug("NearbyConnectionInfo", "WifiConnectionCallback onCreateResult, result = " + result + ",reasonCode = " + errorCode);
    }

    @Override
    public void onConnectResult(boolean result, String endpointId, int errorCode, ConnectionResult connectionResult)
    {
        Logger.debug("NearbyConnectionInfo", "WifiConnectionCallback onConnectResult result = " + result + ", endpointId = " + endpointId);
        // Both listeners receive the boolean result, the Wi-Fi listener first, and either may be
        // null.
        if(owner.wifiConnectListener != null)
        {
            owner.wifiConnectListener.onResult(result);
        }

        if(owner.connectListener != null)
        {
            owner.connectListener.onResult(result);
        }

        // Only an active session forwards the result. The remote endpoint is attached when a
        // result object exists, and a null result is still passed on.
        if(owner.active)
        {
            if(connectionResult != null)
            {
                connectionResult.setRemoteEndpoint(owner.remoteEndpoint);
            }
            owner.connectionCallback.onConnectResult(connectionResult);
        }
    }
}
