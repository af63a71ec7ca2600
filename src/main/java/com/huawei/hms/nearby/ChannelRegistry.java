/*
 * Keeps one process-wide record of which media have channels and tells ServiceRegistry the first
 * time each medium appears; initialize is synchronized, so concurrent calls cannot notify twice
 * for one medium.
 */
package com.huawei.hms.nearby;

import java.util.EnumSet;
import java.util.Set;

/**
 * The media the engine's channels run over, registered once per process.
 */
public final class ChannelRegistry {
    public static final Set<MediumType> channelConfig = EnumSet.of(MediumType.BLE, MediumType.WIFI);

    private static final ChannelRegistry INSTANCE = new ChannelRegistry();

    private final Set<MediumType> registered = EnumSet.noneOf(MediumType.class);

    private ChannelRegistry() {
    }

    public static ChannelRegistry getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Set<MediumType> media) {
        for (MediumType medium : media) {
            // add returns false for a medium already recorded, so calling initialize again, for
            // example with channelConfig, sends no second notice.
            if (registered.add(medium)) {
                ServiceRegistry.notifyInitialized("channel " + medium);
            }
        }
    }
}
