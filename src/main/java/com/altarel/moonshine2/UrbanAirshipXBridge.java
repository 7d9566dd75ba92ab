/*
 * Switches push notifications on or off by calling PushManager's enablePush or disablePush, chosen
 * by the boolean argument.
 */
package com.altarel.moonshine2;

import android.content.Context;

import com.urbanairship.push.PushManager;

public class UrbanAirshipXBridge {
    public static Context context;

    static void enablePush(boolean _enable) {
        if (_enable) {
            PushManager.enablePush();
        } else {
            PushManager.disablePush();
        }
    }
}
