package com.huawei.hms.nearby;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

/**
 * Finds the activity behind a context.
 */
final class ActivityUtil {
    private ActivityUtil() {
    }

    /**
     * Unwraps the context until an activity is reached; null when the context is not an activity
     * or a wrapper around one (an application or service context).
     */
    static Activity findActivity(Context context) {
        Context current = context;
        while (current instanceof ContextWrapper) {
            if (current instanceof Activity) {
                return (Activity) current;
            }
            Context base = ((ContextWrapper) current).getBaseContext();
            if (base == current) {
                break;
            }
            current = base;
        }
        return null;
    }
}
