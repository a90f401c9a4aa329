/*
 * Exercises the More screen of MainActivity under Robolectric. Each test starts the app through
 * StartTest.startMain, opens a view or clicks a button, and then runs the main looper so that
 * queued work has finished before it checks the fragment in content_frame, the recorded intents or
 * the label colours. The field main is replaced whenever the app restarts itself, so later lookups
 * go to the new activity. FragmentBackShadow is installed for every test in the class.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.ui.FixedGridView;
import de.evlator.ui.util.ViewUtil;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = FragmentBackShadow.class)
public class MoreTest {
    /**
     * The activity under test; chooseLanguage and the configuration test reassign it because each
     * restart yields a new instance.
     */
    private MainActivity main;

    private void openMore() {
        main.onShowGWOView(GWOViewEnum.more);
        // Runs everything the view switch queued on the main looper, so the More fragment and its
        // buttons exist before the next lookup.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Whichever fragment currently fills content_frame; the tests use it to tell which screen a
     * click opened.
     */
    private Object shown() {
        return main.getFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The selected language's label is expected in white and the other one in semi_white, so this
     * colour read shows the highlight.
     */
    private int color(int textId) {
        return ((TextView) main.findViewById(textId)).getCurrentTextColor();
    }

    /** Chooses a language in the More screen and follows the restart it causes. */
    private void chooseLanguage(int buttonId) {
        click(R.id.btnToggleLanguage);
        click(buttonId);
        // Choosing a language finishes the current activity and starts a new MainActivity;
        // building one from that same intent continues the test on the restarted screen.
        assertTrue(main.isFinishing());
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class, restart).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void moreEntriesOpenTheirTargets() {
        main = StartTest.startMain();
        openMore();
        // Route and contact open in-app fragments, and back returns to MoreFragment so the next
        // More button can be found.
        click(R.id.btnMoreRoute);
        assertTrue(shown() instanceof RouteFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof MoreFragment);

        click(R.id.btnMoreContact);
        assertTrue(shown() instanceof ContactFragment);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // The website entry leaves the app, so only the action of the recorded outgoing intent is
        // checked.
        click(R.id.btnMoreWebsite);
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());

        // Tour and impressum load pages from the local backend port into the shared webView; back
        // in between brings More back so the impressum button is there.
        click(R.id.btnMoreTour);
        assertEquals("http://localhost:18080/tour.html", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        click(R.id.btnMoreImpressum);
        assertEquals("http://localhost:18080/impressum.html", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void switchingTheLanguageRestartsWithItsTextsAndHighlight() {
        main = StartTest.startMain();
        openMore();
        // English starts selected, so its label is white and German's is semi_white.
        int white = main.getColor(R.color.white);
        int semiWhite = main.getColor(R.color.semi_white);
        assertEquals(white, color(R.id.btnLanguageEnglishText));
        assertEquals(semiWhite, color(R.id.btnLanguageGermanText));

        chooseLanguage(R.id.btnLanguageGerman);
        assertEquals("de", Application.getApplication(main).getCurrentLanguage());
        // The dashboard's second entry reads "Spielplan" only if the restarted activity loaded the
        // German texts.
        FixedGridView grid = ViewUtil.findViewByClass(main.findViewById(R.id.content_frame), FixedGridView.class);
        assertEquals("Spielplan", ((TextView) grid.getChildAt(1)).getText().toString());
        // The highlight is checked on the new activity, so More has to be opened again after the
        // restart.
        openMore();
        assertEquals(white, color(R.id.btnLanguageGermanText));
        assertEquals(semiWhite, color(R.id.btnLanguageEnglishText));

        // Switching back restores the English entry "Schedule".
        chooseLanguage(R.id.btnLanguageEnglish);
        grid = ViewUtil.findViewByClass(main.findViewById(R.id.content_frame), FixedGridView.class);
        assertEquals("Schedule", ((TextView) grid.getChildAt(1)).getText().toString());
    }

    @Test
    public void aSystemLanguageChangeRestartsTheNextScreen() {
        // A locale change reported to the application only takes effect on the next MainActivity:
        // that one finishes at once and starts another MainActivity, and the one built after it
        // stays, so the restart happens once per change.
        Application app = Application.getApplication(StartTest.startMain());
        Configuration config = new Configuration(app.getResources().getConfiguration());
        config.setLocale(Locale.FRENCH);
        app.onConfigurationChanged(config);

        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(MainActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(!main.isFinishing());
    }
}
