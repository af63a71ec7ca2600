package com.huawei.hms.nearby;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The state of one IoChannel (open or closed) and who wants to hear when it changes.
 */
public class ChannelStateMonitor {
    public static final int STATE_IDLE = 0;

    public static final int STATE_OPEN = 1;

    public static final int STATE_CLOSED = 2;

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    private volatile int state = STATE_IDLE;

    public int getState() {
        return state;
    }

    /**
     * Listeners are told only of a real change.
     */
    void setState(int newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        for (Listener listener : listeners) {
            listener.onStateChanged();
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    /**
     * Hears each change of the channel's state; getState tells the new one.
     */
    public interface Listener {
        void onStateChanged();
    }
}
