/*
 * Turns a JSON body with a round array into Round objects in aRounds, in array order. Entries that
 * Round.fromObjectNoThrow cannot build are skipped. Each kept round is passed to
 * Round.fixGarbageData together with the kept round before it. A missing round key, or an entry
 * that is not an object, throws JSONException and fails the task.
 */
package de.evlator.net.http;

import de.evlator.gwo.model.Round;
import de.evlator.io.StreamUtil;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestResultsTask extends HttpClientTask {

    // result properties
    private static final String PROP_ROUNDS = "round";

    /**
     * Null when the round array is empty or parsing failed before it; it can end up empty if the
     * only kept round was a winner entry.
     */
    public ArrayList<Round> aRounds;

    @Override
    public void onProcess(final InputStream pStream) throws IOException {

        try {
            final JSONObject myRoot = new JSONObject(StreamUtil.getContent(pStream));

            if (myRoot != null) {
                final JSONArray myResultsJSON = myRoot.getJSONArray(PROP_ROUNDS);
                if (myResultsJSON != null && myResultsJSON.length() > 0) {
                    aRounds = new ArrayList<Round>();
                    for (int i = 0, j = myResultsJSON.length(); i < j; i++) {
                        final JSONObject myJSON = myResultsJSON.getJSONObject(i);
                        if (myJSON != null) {
                            final Round myRound = Round.fromObjectNoThrow(myJSON);
                            if (myRound != null) {
                                aRounds.add(myRound);
                                // The round added last before this one is its previous round, also
                                // when a round in between failed to parse and was skipped.
                                if (aRounds.size() > 1) {
                                    Round.fixGarbageData(aRounds.get(aRounds.size() - 2), myRound);
                                }
                            }
                        }
                    }
                    // drop a trailing winner entry
                    if (aRounds.size() > 0 && 
                            (aRounds.get(aRounds.size() - 1).getName().equals(Round.WINNER) ||
                            aRounds.get(aRounds.size() - 1).getName().equals(Round.WINNER_QUALI)))  {
                        // Only one entry is removed, so with two trailing winner entries the
                        // earlier one stays.
                        aRounds.remove(aRounds.size() - 1);
                    }
                }
            }
        } catch (final JSONException ex) {
            // Rounds parsed before the error stay in aRounds, and the task becomes
            // FailureProcessing.
            Log.e(this, ex);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }
}
