/*
 * Checks the URL and push bridges after Moonshine has started and registered itself with them.
 * Robolectric's shadow of the activity records intents the bridge starts, and the push manager's
 * static flag shows the last choice.
 */
package com.altarel.moonshine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.urbanairship.push.PushManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The URL and push bridges, as the game calls them once Moonshine has started. */
@RunWith(RobolectricTestRunner.class)
public class XBridgesTest {
    @Test
    public void openUrlStartsAViewIntentAndOtherFunctionsNothing() {
        Moonshine activity = MoonshineStartTest.launch();

        // Bridge takes a function name and two arguments; "OpenURL" must start an ACTION_VIEW
        // intent for the URL on the registered activity.
        UrlXBridge.Bridge("OpenURL", "http://example.com/moonshine", "");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("http://example.com/moonshine"), started.getData());

        // Another function name starts nothing, so no further intent is recorded and
        // getNextStartedActivity gives null.
        UrlXBridge.Bridge("closeUrl", "http://example.com/moonshine", "");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void enablePushTurnsPushOnAndOff() {
        MoonshineStartTest.launch();

        // isPushEnabled reads back the flag that enablePush(true) and enablePush(false) set in
        // turn.
        UrbanAirshipXBridge.enablePush(true);
        assertTrue(PushManager.isPushEnabled());
        UrbanAirshipXBridge.enablePush(false);
        assertFalse(PushManager.isPushEnabled());
    }
}
