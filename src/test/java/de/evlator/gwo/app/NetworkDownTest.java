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
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.net.http.HttpClientTaskState;

import java.util.ArrayList;
import java.util.List;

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
    private final Context app = RuntimeEnvironment.getApplication();
    private final ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

    private void setNetwork(boolean up) {
        shadowOf(connectivity).setActiveNetworkInfo(up ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED) : null);
    }

    private int trackerState() {
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, NetworkStatusTracker.class));
    }

    @Test
    public void requestWithoutNetworkFailsAndOpensThePopupOnce() {
        MainActivity main = StartTest.startMain();
        setNetwork(false);
        List<String> failures = new ArrayList<>();
        HttpClientTask task = new HttpClientTask() {
            @Override
            public void onFailure(String title, String message) {
                failures.add("failed");
            }
        };
        HttpClient.execute(main, "http://localhost:18080/index.php", task);
        assertEquals(HttpClientTaskState.FailureNetworkDown, task.getState());
        assertEquals(List.of("failed"), failures);
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(NetworkDownActivity.class.getName(), popup.getComponent().getClassName());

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
        assertEquals(List.of("failed", "failed", "network down"), failures);
    }

    @Test
    public void popupRetryClosesOnlyWithTheNetworkBackAndCloseSendsTheAppBack() {
        setNetwork(false);
        ActivityController<NetworkDownActivity> popup = Robolectric.buildActivity(NetworkDownActivity.class).setup();
        popup.get().findViewById(R.id.popupdialog_button_yes).performClick();
        assertFalse(popup.get().isFinishing());
        setNetwork(true);
        popup.get().findViewById(R.id.popupdialog_button_yes).performClick();
        assertTrue(popup.get().isFinishing());

        popup.get().findViewById(R.id.popupdialog_button_no).performClick();
        assertTrue(shadowOf(popup.get()).isTaskMovedToBack());
        popup.pause().stop();
    }

    @Test
    public void popupClosesItselfWhenTheTrackerSeesTheNetworkBack() {
        setNetwork(false);
        assertTrue(NetworkStatusTracker.isNetworkDown(app));
        ActivityController<NetworkDownActivity> popup = Robolectric.buildActivity(NetworkDownActivity.class).setup();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, trackerState());

        setNetwork(true);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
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
        assertNull(ShadowDialog.getLatestDialog());

        setNetwork(false);
        client.onReceivedError(web, -2, "failed", page);
        assertEquals("about:blank", shadowOf(web).getLastLoadedUrl());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.popupdialog_button_yes).performClick();
        assertTrue(dialog.isShowing());

        setNetwork(true);
        dialog.findViewById(R.id.popupdialog_button_yes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
    }
}
