/*
 * Checks the results screen. Most tests open it through MainActivity, wait until the ViewPager has
 * been filled from the backend data in stubs, and then read the pages, whose views are tagged with
 * their Round, to compare player names and set scores. They also check the round buttons'
 * visibility and selection, the doubles switch, and the toast and empty page shown when the
 * request fails. The last two tests feed JSON straight into RequestResultsTask and Match without
 * any network.
 */
package de.evlator.gwo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.gwo.model.Match;
import de.evlator.gwo.model.Round;
import de.evlator.net.http.RequestResultsTask;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResultsTest {
    private MainActivity main;
    private ViewPager pager;

    private void openResults() throws Exception {
        main = StartTest.startMain();
        main.onShowGWOView(GWOViewEnum.results);
        // result_pager exists only after the results fragment has been built, so the test waits
        // for it before keeping a reference.
        TestBackend.waitFor(() -> main.findViewById(R.id.result_pager) != null);
        pager = (ViewPager) main.findViewById(R.id.result_pager);
    }

    /** The rounds of the pages the pager holds, in page order. */
    private List<String> shownRounds() {
        List<String> names = new java.util.ArrayList<>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object tag = pager.getChildAt(i).getTag();
            // Children without a Round tag are skipped, so only real round pages are listed.
            if (tag instanceof Round) names.add(((Round) tag).getName());
        }
        return names;
    }

    private View page(String round) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            Object tag = pager.getChildAt(i).getTag();
            if (tag instanceof Round && round.equals(((Round) tag).getName())) return pager.getChildAt(i);
        }
        // Failing with the round's name shows which page was missing instead of failing later with
        // a NullPointerException.
        throw new AssertionError("no page for round " + round);
    }

    /** A team's name and set results in row pair `pair` of the page, e.g. "Anton Adler 6 6". */
    private static String team(View page, int pair, int teamId) {
        // pair indexes the row pairs in container_results, and teamId picks team_01 or team_02
        // within that pair.
        View team = ((ViewGroup) page.findViewById(R.id.container_results)).getChildAt(pair).findViewById(teamId);
        StringBuilder text = new StringBuilder(((TextView) team.findViewById(R.id.result_item_name)).getText());
        int[] sets = {R.id.result_item_round_1, R.id.result_item_round_2, R.id.result_item_round_3};
        for (int set : sets) text.append(' ').append(((TextView) team.findViewById(set)).getText());
        // trim drops the trailing space left by an empty set cell, so two sets read as "... 6 6"
        // rather than "... 6 6 ".
        return text.toString().trim();
    }

    private boolean roundButtonSelected(int id) {
        return main.findViewById(id).isSelected();
    }

    @Test
    public void singlesShowOnePagePerRoundWithPlayersAndSets() throws Exception {
        TestBackend.start();
        openResults();
        // Singles are shown first, with three rounds from the stub data.
        TestBackend.waitFor(() -> shownRounds().equals(List.of("1/4", "1/2", "Finale")));
        assertEquals("Anton Adler 6 6", team(page("1/4"), 0, R.id.team_01));
        assertEquals("Bruno Berg 4 3", team(page("1/4"), 0, R.id.team_02));
        assertEquals("Emil Eck 5 3", team(page("1/2"), 1, R.id.team_01));
        assertEquals("Hugo Horn 7 6", team(page("1/2"), 1, R.id.team_02));
        assertEquals("Anton Adler 6 3 7", team(page("Finale"), 0, R.id.team_01));
        assertEquals(View.VISIBLE, page("Finale").findViewById(R.id.container_results_lines_left).getVisibility());

        // With three rounds, buttons 01 to 04 are gone, 07 is visible and 05 is selected for the
        // first page.
        int[] hidden = {R.id.btn_result_round_01, R.id.btn_result_round_02, R.id.btn_result_round_03, R.id.btn_result_round_04};
        for (int id : hidden) assertEquals(View.GONE, main.findViewById(id).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_result_round_07).getVisibility());
        assertTrue(roundButtonSelected(R.id.btn_result_round_05));

        // a round button and a swipe keep each other in step
        main.findViewById(R.id.btn_result_round_06).performClick();
        // Clicking button 06 moves to page 1, and moving the pager to page 2 selects 07 and clears
        // 06, so both directions stay in step.
        assertEquals(1, pager.getCurrentItem());
        assertFalse(roundButtonSelected(R.id.btn_result_round_05));
        pager.setCurrentItem(2);
        assertTrue(roundButtonSelected(R.id.btn_result_round_07));
        assertFalse(roundButtonSelected(R.id.btn_result_round_06));
    }

    @Test
    public void doublesShowBothPlayersOfATeam() throws Exception {
        TestBackend.start();
        openResults();
        TestBackend.waitFor(() -> shownRounds().size() == 3);
        ((ViewGroup) main.findViewById(R.id.btn_type_doubles)).getChildAt(1).performClick();
        TestBackend.waitFor(() -> shownRounds().equals(List.of("1/2", "Finale")));
        // A doubles team lists its two players on separate lines before the set scores.
        assertEquals("Anna Alt\nBerta Bauer 6 6", team(page("1/2"), 0, R.id.team_01));
        assertTrue(main.findViewById(R.id.btn_type_doubles).isSelected());
        assertFalse(main.findViewById(R.id.btn_type_singles).isSelected());
    }

    @Test
    public void aFailedRequestShowsAToastAndOneEmptyRound() throws Exception {
        // With the backend stopped, the request fails, a toast shows the processing error, and the
        // pager holds one page whose empty_results view is shown instead of the scroll view.
        TestBackend.stop();
        openResults();
        TestBackend.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.textErrorProcessingData), ShadowToast.getTextOfLatestToast());
        TestBackend.waitFor(() -> pager.getChildCount() == 1);
        assertEquals(View.VISIBLE, pager.getChildAt(0).findViewById(R.id.empty_results).getVisibility());
        assertEquals(View.GONE, pager.getChildAt(0).findViewById(R.id.scrollview_results).getVisibility());
    }

    @Test
    public void aBadRoundIsSkippedAndTheOthersStayLinked() throws Exception {
        // The path is relative to the working directory, which has to be the project root.
        String singles = Files.readString(Path.of("stubs/backend/data/results/singles-draw.json"));
        // the semifinal loses its attributes, so it cannot be read
        String broken = singles.replaceFirst("\"@attributes\": \\{\\s*\"name\": \"1/2\"\\s*\\},", "");
        RequestResultsTask task = new RequestResultsTask();
        // onProcess is called directly, so the parsing can be checked without an HTTP request or a
        // looper.
        task.onProcess(new ByteArrayInputStream(broken.getBytes(StandardCharsets.UTF_8)));
        // Losing one round leaves the task in a non-failure state; the unreadable semifinal is
        // skipped and the other two rounds are kept.
        assertFalse(task.getState().isFailure());
        assertEquals(List.of("1/4", "Finale"), task.aRounds.stream().map(Round::getName).collect(Collectors.toList()));
        // the final's entry results now go to the quarterfinals its players won
        assertEquals(List.of("6", "6"), task.aRounds.get(0).getMatches().get(0).getResults_team_1());
    }

    @Test
    public void aTeamEndingWithItsSeparatorIsStillRead() throws Exception {
        // Each player string ends with one backslash, the character that separates a team's two
        // names; the part after it is empty, so each team's second name reads as an empty string
        // instead of making the parse fail.
        Match match = Match.fromObjectNoThrow(new JSONObject("{\"player_1\": \"Anna Alt\\\\\", \"player_2\": \"Clara Cox\\\\\"}"));
        assertEquals("Anna Alt", match.getTeam_1_player_1());
        assertEquals("", match.getTeam_1_player_2());
        assertEquals("Clara Cox", match.getTeam_2_player_1());
        assertEquals("", match.getTeam_2_player_2());
    }
}
