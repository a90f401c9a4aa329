package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import backend.BackendServer;
import de.evlator.gcm.GcmUtils;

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
        TestBackend.stop();
        Application app = (Application) RuntimeEnvironment.getApplication();
        // the token comes from the push service at start; the server cannot be reached yet
        TestBackend.waitFor(() -> GcmUtils.getToken(app) != null
                && ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("gcm/register.php")));
        Thread.sleep(300);
        TestBackend.waitFor(() -> true);
        String token = GcmUtils.getToken(app);

        BackendServer server = TestBackend.start();
        app.ensureGoogleCloudMessaging();
        TestBackend.waitFor(() -> server.pushTokens().contains(token));

        // confirmed with success 1: not sent again
        app.ensureGoogleCloudMessaging();
        Thread.sleep(300);
        TestBackend.waitFor(() -> true);
        assertEquals(1, Collections.frequency(server.pushTokens(), token));
    }

    @Test
    public void pageViewsAreSentOnceEachAndNothingWhileTrackingIsOff() {
        StartTest.startMain();
        Application app = (Application) RuntimeEnvironment.getApplication();
        app.trackPageView("Test", "news", null);
        app.trackPageView("Test", "news", null);
        app.trackPageView("Test", "http://localhost:18080/players.html?letter=B", "letter=B");

        assertTrue(app.setTrackingEnabled(false));
        app.trackPageView("Test", "tickets", null);
        assertFalse(app.getSharedPreferences("activity", Context.MODE_PRIVATE).getBoolean("tracking", true));

        List<String> hits = ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
        assertEquals(List.of("screenview /Start", "screenview /news", "screenview /players.html, letter=B"), hits);
    }
}
