/*
 * Launches Moonshine through the launcher intent the manifest declares. The test then checks that
 * onCreate wired the bridges to the activity and copied the manifest's Scoreoid meta-data. The
 * other tests reuse launch() to start the app the same way.
 */
package com.altarel.moonshine2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: Moonshine launched from the manifest's launcher intent, as Android does. */
@RunWith(RobolectricTestRunner.class)
public class MoonshineStartTest {
    static Moonshine launch() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.altarel.moonshine2");
        // Fails if the manifest's launcher activity is not Moonshine; with no launcher intent,
        // getComponent fails on null instead.
        assertEquals(Moonshine.class.getName(), launcher.getComponent().getClassName());
        // setup() drives create, start and resume, so onCreate has run before the caller reads any
        // static.
        return Robolectric.buildActivity(Moonshine.class, launcher).setup().get();
    }

    @Test
    public void launchSetsTheBridgesFromTheManifest() {
        Moonshine activity = launch();

        assertSame(activity, ScoreoidBridge.activity);
        assertSame(activity, UrlXBridge.activity);
        assertSame(activity, UrbanAirshipXBridge.context);
        assertEquals("YOUR_SCOREOID_API_KEY", ScoreoidBridge.apiKey);
        assertEquals("YOUR_SCOREOID_GAME_ID", ScoreoidBridge.gameId);
        assertEquals("https://api.scoreoid.com", ScoreoidBridge.baseUrl);
    }
}
