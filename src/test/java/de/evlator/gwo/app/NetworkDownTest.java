/*
 * Checks how the app behaves when the connection drops, by setting the Robolectric
 * ConnectivityManager's active network either to a connected Wi-Fi info or to null and by sending
 * CONNECTIVITY_ACTION broadcasts. The tests cover HttpClient requests that fail with
 * FailureNetworkDown and open NetworkDownActivity only once, the popup's retry and close buttons,
 * NetworkStatusTracker being enabled while the popup lives, the error dialog of a web page, Wi-Fi
 * tracking, and a local HttpServer that returns truncated gzip or answers late. Tests that need
 * background threads use TestBackend.waitFor, which keeps running the main looper while it polls.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.gwo.net.NetworkCallback;
import de.evlator.gwo.net.NetworkManager;
import de.evlator.net.INetworkWifiListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkDownTest {
    /**
     * JUnit makes a new instance for each test, so these lookups run once per test against
     * Robolectric's application.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    /**
     * true installs a connected Wi-Fi NetworkInfo and false clears the active network, which the
     * app takes to mean that no network is available.
     */
    private void setNetwork(boolean up) {
        shadowOf(connectivity).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    /**
     * Reads whether the tracker component is enabled in the package manager; the popup switches it
     * on and off.
     */
    private int trackerState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkStatusTracker.class));
    }

    @Test
    public void requestWithoutNetworkFailsAndOpensThePopupOnce() {
        MainActivity main = StartTest.startMain();
        setNetwork(false);
        List<String> failures = new ArrayList<>();
        // The same recording task is run twice below, so each of its failures adds one "failed".
        HttpClientTask task = new HttpClientTask() {
            @Override
            public void onFailure(String title, String message) {
                failures.add("failed");
            }
        };
        HttpClient.execute(main, "http://localhost:18080/index.php", task);
        // The state and the callback are checked right after execute returns, with no looper run
        // in between, so a network-down failure is reported at once.
        assertEquals(HttpClientTaskState.FailureNetworkDown, task.getState());
        assertEquals(List.of("failed"), failures);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkDownActivity.class.getName(), popup.getComponent().getClassName());

        // A second failing request made from the popup that is already showing still calls
        // onFailure but starts no further popup.
        ActivityController<NetworkDownActivity> shown = Robolectric.buildActivity(NetworkDownActivity.class, popup).setup();
        HttpClient.execute(shown.get(), "http://localhost:18080/index.php", task);
        assertNull(shadowOf(shown.get()).getNextStartedActivity());
        shown.pause().stop();

        // downloads start nothing without network and tell their callback
        NetworkManager.downloadJson(main, "get", "http://localhost:18080/gcm/register.php", new NetworkCallback<String>() {
            @Override
            public void onResult(String result, boolean fallback) {
                failures.add("result");
            }

            @Override
            public void onNetworkDown(Context context) {
                failures.add("network down");
            }
        });
        // The order shows the download reported onNetworkDown and never called onResult.
        assertEquals(List.of("failed", "failed", "network down"), failures);
    }

    @Test
    public void popupRetryClosesOnlyWithTheNetworkBackAndCloseSendsTheAppBack() {
        setNetwork(false);
        ActivityController<NetworkDownActivity> popup = Robolectric.buildActivity(NetworkDownActivity.class).setup();
        // Retry while the network is still down leaves the popup open; after setNetwork(true) the
        // same click finishes it.
        popup.get().findViewById(R.id.popupdialog_button_yes).performClick();
        assertFalse(popup.get().isFinishing());
        setNetwork(true);
        popup.get().findViewById(R.id.popupdialog_button_yes).performClick();
        assertTrue(popup.get().isFinishing());

        // Close moves the whole task to the back instead of only finishing the popup.
        popup.get().findViewById(R.id.popupdialog_button_no).performClick();
        assertTrue(shadowOf(popup.get()).isTaskMovedToBack());
        popup.pause().stop();
    }

    @Test
    public void popupClosesItselfWhenTheTrackerSeesTheNetworkBack() {
        setNetwork(false);
        assertTrue(NetworkStatusTracker.isNetworkDown(app));
        ActivityController<NetworkDownActivity> popup = Robolectric.buildActivity(NetworkDownActivity.class).setup();
        // While the popup is set up, the tracker receiver is enabled so it can hear connectivity
        // changes; stopping the popup disables it again.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, trackerState());

        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast reaches the tracker only when the main looper runs, and only then does the
        // popup finish.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(popup.get().isFinishing());

        popup.pause().stop();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, trackerState());
    }

    @Test
    public void failingPageIsBlankedAndItsDialogRetriesOnceTheNetworkIsBack() {
        MainActivity main = StartTest.startMain();
        main.onShowGWOView(GWOViewEnum.news);
        shadowOf(Looper.getMainLooper()).idle();
        WebView web = (WebView) main.findViewById(R.id.webView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = "http://localhost:18080/news.html";

        // a resource failing while the network is up changes nothing
        client.onReceivedError(web, -2, "failed", "http://cdn.localhost/logo.png");
        // A resource error with the network up shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        setNetwork(false);
        // With the network down and the page's own URL failing, the view is blanked with
        // about:blank and a dialog opens.
        client.onReceivedError(web, -2, "failed", page);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.popupdialog_button_yes).performClick();
        // Retry keeps the dialog open while there is still no network; once it is back, retry
        // closes the dialog and loads the page's URL again.
        assertTrue(dialog.isShowing());

        setNetwork(true);
        dialog.findViewById(R.id.popupdialog_button_yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void wifiIsKnownDownOnlyWhenWifiGoes() {
        setNetwork(true);
        List<String> events = new ArrayList<>();
        INetworkWifiListener wifi = new INetworkWifiListener() {
            @Override
            public void onNetworkWifiUp() {
                events.add("wifi up");
            }

            @Override
            public void onNetworkWifiDown() {
                events.add("wifi down");
            }
        };
        // The tracker keeps listeners statically, so the finally block removes this one to keep it
        // out of other tests.
        NetworkStatusTracker.addListener(app, wifi);
        try {
            assertTrue(NetworkStatusTracker.isNetworkUp(app));
            assertTrue(NetworkStatusTracker.isNetworkWifiUp(app));
            // A broadcast that only reports a lost mobile network leaves Wi-Fi up and calls no
            // listener.
            Intent mobileGone = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                    ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
            app.sendBroadcast(mobileGone);
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(NetworkStatusTracker.isNetworkWifiUp(app));

            // A bare broadcast with no active network turns Wi-Fi down, and the only event
            // recorded is one "wifi down", with no "wifi up" before it.
            setNetwork(false);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            assertFalse(NetworkStatusTracker.isNetworkWifiUp(app));
            assertEquals(List.of("wifi down"), events);
        } finally {
            NetworkStatusTracker.removeListener(app, wifi);
        }
    }

    @Test
    public void aBrokenAnswerFailsTheRequestAndACancelledOneEndsSilently() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
            // 500 small JSON objects give enough compressed bytes that cutting them in half ends
            // the gzip stream part way through.
            for (int i = 0; i < 500; i++) gzip.write(("{\"round\": " + i + "}").getBytes());
        }
        byte[] broken = Arrays.copyOf(zipped.toByteArray(), zipped.size() / 2);
        // Port 0 lets the system pick a free port, and base is built from the port actually bound.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/broken", exchange -> {
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            // The declared length matches the truncated bytes, so the HTTP transfer completes but
            // the content cannot be unzipped.
            exchange.sendResponseHeaders(200, broken.length);
            exchange.getResponseBody().write(broken);
            exchange.close();
        });
        server.createContext("/slow", exchange -> {
            try {
                Thread.sleep(1500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // After a 1.5 s delay the server answers 200, and a length of -1 means the response
            // has no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        String base = "http://localhost:" + server.getAddress().getPort();
        try {
            MainActivity main = StartTest.startMain();
            List<String> said = new ArrayList<>();
            class Recording extends HttpClientTask {
                @Override
                public void onProcess(InputStream stream) {
                    said.add("processed");
                }

                @Override
                public void onFailure(String title, String message) {
                    said.add("failed");
                }
            }
            HttpClientTask truncated = new Recording();
            HttpClient.execute(main, base + "/broken", truncated);
            TestBackend.waitFor(() -> truncated.getState().isFinished() || truncated.getState().isDone());
            // The truncated answer ends as FailureUnknown with only "failed" recorded, so
            // onProcess was never reached.
            assertEquals(HttpClientTaskState.FailureUnknown, truncated.getState());
            assertEquals(List.of("failed"), said);

            HttpClientTask cancelled = new Recording();
            HttpClient.execute(main, base + "/slow", cancelled);
            // Waiting for Loading and then 300 ms puts the request on the wire before abort is
            // called; the later 1500 ms sleep lets the slow reply arrive, and waitFor(() -> true)
            // only runs the looper once to flush posted callbacks.
            TestBackend.waitFor(() -> cancelled.getState() == HttpClientTaskState.Loading);
            Thread.sleep(300);
            assertTrue(cancelled.abort());
            Thread.sleep(1500);
            TestBackend.waitFor(() -> true);
            assertEquals(HttpClientTaskState.Cancelled, cancelled.getState());
            // A cancelled request ends as Cancelled and calls neither onFailure nor onProcess, so
            // the list is unchanged.
            assertEquals(List.of("failed"), said);

            // a download of the broken answer gives its callback nothing
            List<String> results = new ArrayList<>();
            NetworkManager.downloadJson(main, "get", base + "/broken", new NetworkCallback<String>() {
                @Override
                public void onResult(String result, boolean fallback) {
                    results.add(String.valueOf(result));
                }

                @Override
                public void onNetworkDown(Context context) {
                    results.add("network down");
                }
            });
            TestBackend.waitFor(() -> !results.isEmpty());
            // String.valueOf turns the null result into "null", so the callback got onResult with
            // no content rather than onNetworkDown.
            assertEquals(List.of("null"), results);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }
}
