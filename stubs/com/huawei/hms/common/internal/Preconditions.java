// Stand-in for the base SDK's argument checks.
package com.huawei.hms.common.internal;

public final class Preconditions {
    private Preconditions() {
    }

    /**
     * Gives reference back, or throws NullPointerException with message when it is null.
     */
    public static <T> T checkNotNull(T reference, Object message) {
        if (reference == null) {
            throw new NullPointerException(String.valueOf(message));
        }
        return reference;
    }
}
