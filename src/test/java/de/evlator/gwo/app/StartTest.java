/*
 * Covers startup: the splash showing its image and starting MainActivity after its delay, the nine
 * dashboard entries and opening the first one, the left navigation bar, and the notice shown when
 * there is no network. startMain is the shared entry point the other test classes use to get a
 * ready MainActivity.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.ui.FixedGridView;
import de.evlator.ui.util.ViewUtil;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Builds and sets up MainActivity, then runs the main looper so work queued during creation
     * has finished before a test looks at the views.
     */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    @Test
    public void splashShowsThenOpensMainActivityAfterItsDelay() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof Application);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ImageView image = ViewUtil.findViewByClass(splash.findViewById(android.R.id.content), ImageView.class);
        assertEquals(R.drawable.splash, shadowOf(image.getDrawable()).getCreatedFromResId());

        // Nothing has started after 1400 ms, but something has after another 100 ms, so the splash
        // delay lies between 1400 and 1500 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(shadowOf(splash).peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // With a network present, the splash shows no dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void dashboardShowsItsEntriesAndOpensTheChosenOne() {
        MainActivity main = startMain();
        FixedGridView grid = ViewUtil.findViewByClass(main.findViewById(R.id.content_frame), FixedGridView.class);
        String[] texts = {"News", "Schedule", "Results", "Players", "Media", "Tickets", "Entry times", "Entertainment", "More"};
        // The grid holds exactly these nine English labels, in this order.
        assertEquals(texts.length, grid.getChildCount());
        for (int i = 0; i < texts.length; i++) {
            assertEquals(texts[i], ((TextView) grid.getChildAt(i)).getText().toString());
        }

        grid.getChildAt(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Opening the first entry (News) adds one back stack entry and shows a WebViewFragment.
        assertEquals(1, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);
    }

    @Test
    public void leftBarEntryOpensItsView() {
        MainActivity main = startMain();
        // Navigation entries are found by the GWOViewEnum stored under the gwoViewTag key.
        View player = ViewUtil.findViewByTag(main.findViewById(R.id.navigationbar_left), R.id.gwoViewTag, GWOViewEnum.player);
        player.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);

        View start = ViewUtil.findViewByTag(main.findViewById(R.id.navigationbar_left), R.id.gwoViewTag, GWOViewEnum.start);
        start.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The start entry clears the back stack to zero and shows MainFragment again.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
    }

    @Test
    public void splashWithoutNetworkShowsTheNoticeOnceAndGoesOn() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network makes the splash show its "Notice" dialog.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        ActivityController<SplashActivity> first = Robolectric.buildActivity(SplashActivity.class).setup();
        AlertDialog notice = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notice.isShowing());
        assertEquals("Notice", shadowOf(notice).getTitle().toString());
        notice.dismiss();

        SplashActivity second = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The second splash shows no new dialog, since the latest one is still the dismissed
        // notice, yet it still starts MainActivity after its delay.
        assertSame(notice, ShadowDialog.getLatestDialog());
        assertFalse(notice.isShowing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(MainActivity.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
        // The first splash is destroyed at the end, after the notice was dismissed.
        first.destroy();
    }
}
