/*
 * Stand-in for the push service SDK's PushManager, which is not served: it has only the members the
 * bridges call, keeps whether push is on and logs the change.
 */
package com.urbanairship.push;

import android.util.Log;

public class PushManager {
    private static boolean pushEnabled;

    public static void enablePush() {
        pushEnabled = true;
        Log.i("PushManager", "push enabled");
    }

    public static void disablePush() {
        pushEnabled = false;
        Log.i("PushManager", "push disabled");
    }

    public static boolean isPushEnabled() {
        return pushEnabled;
    }
}
