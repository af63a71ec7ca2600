/*
 * Forwards each ChannelStateMonitor state change to the transfer engine of the IoChannel it was
 * created for.
 */
package com.huawei.hms.nearby;

class ChannelStateCallback implements ChannelStateMonitor.Listener {
    final IoChannel owner;

    ChannelStateCallback(IoChannel ioChannel) {
        this.owner = ioChannel;
    }

    @Override
    public void onStateChanged() {
        owner.transferEngine.onChannelStateChanged();
    }
}
