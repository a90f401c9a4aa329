/*
 * Reads a JSON status reply with a success flag and an optional errorMsg. When the success flag
 * reads true the state is left alone, so HttpClient finishes the task as Done. Otherwise a message
 * goes into aMessage and the task is marked FailureProcessing.
 */
package de.evlator.net.http;

import de.evlator.io.StreamUtil;
import de.evlator.util.Helper;
import de.evlator.util.JSONUtils;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class SimpleStateTask extends HttpClientTask {
    private static final String JSON_PROP_STATE = "success";
    private static final String JSON_PROP_ERROR = "errorMsg";

    private static final String DEFAULT_ERROR_MSG = "An unknown error occurred";

    /**
     * Stays null on success; otherwise it holds the server's error text or DEFAULT_ERROR_MSG.
     */
    public String aMessage;

    @Override
    public void onProcess(final InputStream pStream) throws IOException {
        try {
            final JSONObject mySimpleState = new JSONObject(StreamUtil.getContent(pStream));
            final boolean myState = JSONUtils.optBoolean(mySimpleState, JSON_PROP_STATE);
            // The early return skips setErrorState below.
            if (myState) {
                // finished successfully
                return;
            } else {
                final String myErrorMsg = JSONUtils.getStringOrNull(mySimpleState, JSON_PROP_ERROR);
                // Helper.selectNotEmpty chooses between the server's text and DEFAULT_ERROR_MSG.
                aMessage = Helper.selectNotEmpty(myErrorMsg, DEFAULT_ERROR_MSG);
            }
        } catch (final JSONException ex) {
            Log.e(this, ex);
            // Malformed JSON gets the default message and falls through to the failure state
            // below.
            aMessage = DEFAULT_ERROR_MSG;
        }

        setErrorState(HttpClientTaskState.FailureProcessing);
    }
}
