/*
 * Robolectric tests that drive the main activity's web page screens by calling the WebView's
 * client the way a real WebView would. They check the loaded URLs, the progress bar, back
 * navigation, the player letter overlay, and the intents started for ticket mails, hotline calls
 * and the website. Each test opens a screen with open, which idles the main looper so pending
 * fragment work has run. visit then feeds a URL to the client, which either handles it or lets it
 * load. Expected URLs are built on BASE, and started intents are taken one at a time with
 * nextStarted.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentBackShadow.class)
public class WebPagesTest {
    /**
     * Same host and port as BackendServer.DEFAULT_PORT; every expected page URL starts with it.
     */
    static final String BASE = "http://localhost:18080";

    /**
     * Set by open or directly by a test; nextStarted reads from it, so a test must assign it
     * first.
     */
    private MainActivity main;

    private WebView open(GWOViewEnum view) {
        main = StartTest.startMain();
        main.onShowGWOView(view);
        // Runs the work posted to the main looper, such as fragment transactions, so the WebView
        // exists before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        return (WebView) main.findViewById(R.id.webView);
    }

    /** What the WebView would do for a page: ask the client, then report start and finish. */
    private static void visit(WebView web, String url) {
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A true result means the client handled the URL itself, for example by loading a
        // rewritten address or starting an intent, so loadUrl is skipped.
        if (!client.shouldOverrideUrlLoading(web, url)) {
            web.loadUrl(url);
        }
        String loaded = shadowOf(web).getLastLoadedUrl();
        client.onPageStarted(web, loaded, null);
        client.onPageFinished(web, loaded);
    }

    private Intent nextStarted() {
        // Robolectric removes the intent it returns and gives null when none is left, so an
        // assertNull after a visit shows that visit started nothing.
        return shadowOf(main).getNextStartedActivity();
    }

    @Test
    public void webPageOpensKeepsItsHistoryAndBackStepsThroughIt() {
        WebView web = open(GWOViewEnum.news);
        assertEquals(BASE + "/news.html", shadowOf(web).getLastLoadedUrl());
        View progress = main.findViewById(R.id.progress_bar);
        shadowOf(web).getWebViewClient().onPageStarted(web, BASE + "/news.html", null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, BASE + "/news.html");
        assertEquals(View.GONE, progress.getVisibility());

        visit(web, "pit://news/details?id=3");
        assertEquals(BASE + "/news/details?id=3", shadowOf(web).getLastLoadedUrl());

        // Back first steps to the previous page inside the WebView, and the fragment stays.
        main.onBackPressed();
        assertEquals(BASE + "/news.html", shadowOf(web).getLastLoadedUrl());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);

        // back from the page the fragment was opened with leaves the web view
        main.onBackPressed();
        // Idling lets the fragment transaction run before the content frame is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof MainFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void theSamePageOpenedTwiceStillComesBackFromANativeScreen() {
        open(GWOViewEnum.news);
        // news is opened twice, back is pressed once, then the native route screen opens and back
        // is pressed again; the news page must still be shown in a web fragment.
        main.onShowGWOView(GWOViewEnum.news);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        main.onShowGWOView(GWOViewEnum.route);
        shadowOf(Looper.getMainLooper()).idle();
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);
        assertEquals(BASE + "/news.html", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void playerSearchOverlayOpensThePlayersPageAtTheLetter() {
        WebView web = open(GWOViewEnum.player);
        // filterData lists the letters that can be picked.
        visit(web, "pit://openoverlay?filterData=ABK");
        View overlay = main.findViewById(R.id.overlay_frame);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        ViewGroup grid = (ViewGroup) main.findViewById(R.id.player_alphabet_grid);
        assertEquals(26, grid.getChildCount());
        // In "ABK", index 1 is B, which is listed, so it is enabled; index 2 is C, which is not
        // listed.
        assertTrue(grid.getChildAt(1).isEnabled());
        assertFalse(grid.getChildAt(2).isEnabled());

        grid.getChildAt(1).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Picking B hides the overlay and loads the players page at the anchor #B.
        assertEquals(BASE + "/players.html#B", shadowOf(web).getLastLoadedUrl());

        visit(web, "pit://openoverlay?filterData=ABK");
        main.findViewById(R.id.btn_all_player_search).performClick();
        // The all-players button loads the same page without an anchor.
        assertEquals(BASE + "/players.html", shadowOf(web).getLastLoadedUrl());

        visit(web, "pit://openoverlay?filterData=ABK");
        // With the overlay open, back closes only the overlay; the web fragment stays.
        main.onBackPressed();
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(main.getFragmentManager().findFragmentById(R.id.content_frame) instanceof WebViewFragment);
    }

    @Test
    public void ticketOrderOpensAMailInTheCurrentLanguage() {
        WebView web = open(GWOViewEnum.tickets);
        visit(web, "pit://tickets/order?price=12,50&date=12-Juni-2019&dateen=12-Jun-2019");
        // The started intent carries the mail intent under EXTRA_INTENT.
        Intent mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // The English subject uses dateen and the price with a dot: "12-Jun-2019" becomes "12 Jun
        // 2019", and "12,50" becomes "12.50".
        assertEquals("Ticket reservation - LakesideCup - 12 Jun 2019, 12.50 \u20ac", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getData().toString().startsWith("mailto:?subject="));

        visit(web, "pit://tickets/order?price=12,50&date=12-Juni-2019");
        // Without dateen, no mail is started in this language.
        assertNull(nextStarted());

        Application.getApplication(main).setLanguageIfNeeded("de", false, false);
        visit(web, "pit://tickets/order?price=12,50&date=12-Juni-2019&dateen=12-Jun-2019");
        mail = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        // After the switch to German the subject uses date and keeps the comma: "12-Juni-2019"
        // becomes "12. Juni 2019", and the price stays "12,50".
        assertEquals("Ticketbestellung - LakesideCup am 12. Juni 2019 f\u00fcr 12,50 \u20ac", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    @Test
    public void hotlineDialsAPhoneNumberAndIgnoresAnythingElse() {
        WebView web = open(GWOViewEnum.tickets);
        visit(web, "pit://tickets/directcall?hotline=+4930123456");
        Intent call = nextStarted();
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        // The leading plus of the hotline survives into the tel: URI.
        assertEquals("tel:+4930123456", call.getData().toString());

        visit(web, "pit://tickets/directcall?hotline=call-us");
        // A hotline that is not a number starts nothing.
        assertNull(nextStarted());

        // a device without a dialer keeps the page
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        visit(web, "pit://tickets/directcall?hotline=+4930123456");
        assertNull(nextStarted());
    }

    @Test
    public void websiteOpensOutsideTheAppOrSaysThereIsNoApp() {
        main = StartTest.startMain();
        main.onShowGWOView(GWOViewEnum.website);
        Intent view = nextStarted();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The website opens outside the app, as a VIEW intent for the BASE root, and not in the
        // WebView.
        assertEquals(BASE + "/", view.getDataString());

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        main.onShowGWOView(GWOViewEnum.mobile_website);
        // The expected toast is the German message for a missing app.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Es konnte keine passende App"));
    }
}
