/*
 * Tests Application against the test backend. The push token is kept and sent again until the
 * server has it, page views are sent once each and stop when tracking is off, and the JSON, font
 * and log helpers cope with missing values.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Typeface;
import android.util.JsonReader;

import backend.BackendServer;
import de.evlator.gcm.GcmUtils;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;
import de.evlator.util.TypefaceCache;

import java.io.StringReader;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {

    @Test
    public void pushTokenIsRegisteredAtStartAndSentAgainUntilTheServerConfirmsIt() throws Exception {
        // The backend is stopped before the application is fetched, so sending the token to
        // gcm/register.php fails at start and must be repeated later.
        TestBackend.stop();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // the token comes from the push service at start; the server cannot be reached yet
        TestBackend.waitFor(() -> GcmUtils.getToken(app) != null
                && ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("gcm/register.php")));
        // The sleep lets the failed attempt finish before the server comes up.
        Thread.sleep(300);
        TestBackend.waitFor(() -> true);
        String token = GcmUtils.getToken(app);

        // With the server up, ensureGoogleCloudMessaging must send the same kept token again.
        BackendServer server = TestBackend.start();
        app.ensureGoogleCloudMessaging();
        TestBackend.waitFor(() -> server.pushTokens().contains(token));

        // confirmed with success 1: not sent again
        app.ensureGoogleCloudMessaging();
        Thread.sleep(300);
        TestBackend.waitFor(() -> true);
        // Exactly one copy arrived: the first call sent the token, and the second skipped it.
        assertEquals(1, Collections.frequency(server.pushTokens(), token));
    }

    @Test
    public void pageViewsAreSentOnceEachAndNothingWhileTrackingIsOff() {
        // Starting the main screen records the "Start" view from MainFragment, which is the first
        // expected hit.
        StartTest.startMain();
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.trackPageView("Test", "news", null);
        // A repeated "news" view gives no second hit.
        app.trackPageView("Test", "news", null);
        // The URL is reduced to its path, with the info added after a comma: "/players.html,
        // letter=B".
        app.trackPageView("Test", "http://localhost:18080/players.html?letter=B", "letter=B");

        // Turning tracking off reports success and stores false under "tracking" in the "activity"
        // preferences, and the "tickets" view that follows never appears in the hits.
        assertTrue(app.setTrackingEnabled(false));
        app.trackPageView("Test", "tickets", null);
        assertFalse(app.getSharedPreferences("activity", Context.MODE_PRIVATE).getBoolean("tracking", true));

        // Hits are compared in order, as logged under the GoogleAnalytics tag.
        List<String> hits = ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("screenview /Start", "screenview /news", "screenview /players.html, letter=B"), hits);
    }

    @Test
    public void helpersGetPastMissingValuesFontsAndMessages() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // a null flag gives the default and the reader goes on with the next value
        JsonReader reader = new JsonReader(new StringReader("{\"sound\": null, \"push\": 1}"));
        reader.beginObject();
        reader.nextName();
        // The null gives the default true, and the null is consumed, so the next name read is
        // "push".
        assertTrue(JSONUtils.getBoolean(reader, true));
        assertEquals("push", reader.nextName());
        // A numeric 1 reads as true, even with false as the default.
        assertTrue(JSONUtils.getBoolean(reader, false));

        // a font that is not there does not spoil looking up the styles of others
        assertNull(TypefaceCache.getAssetTypeface(app, "nosuchfont"));
        // Asking for the bold style of Typeface.DEFAULT returns that same instance.
        assertSame(Typeface.DEFAULT, TypefaceCache.getAssetTypeface(app, Typeface.DEFAULT, Typeface.BOLD));

        // Without this, Log.wtf would end the test instead of logging.
        ShadowLog.setWtfIsFatal(false);
        Log.wtf(this, new IllegalStateException());
        Log.wtf(this, null, null);
        // Both calls log under the class's simple name, the second one even with null arguments.
        assertEquals(2, ShadowLog.getLogsForTag("ApplicationTest").size());
    }
}
