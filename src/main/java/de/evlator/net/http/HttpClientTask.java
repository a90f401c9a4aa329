/*
 * Base class for the callbacks HttpClient drives. While a request runs, HttpClient writes the
 * state, URL and current request into the package-private fields, then calls onProcess with the
 * body, onFinish, or onFailure. Subclasses parse the body in onProcess and flag bad content
 * through setErrorState, and abort can cancel the task along with its request in flight.
 */
package de.evlator.net.http;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.client.methods.HttpRequestBase;

public abstract class HttpClientTask {
    HttpClientTaskState             mState;
    HttpRequestBase                 mRequest;
    String                          mUrl, mTitle, mMessage;
    
    public HttpClientTask() {
        mState = HttpClientTaskState.None;
    }
    
    protected final String getUrl() {
        return mUrl;
    }
    
    /**
     * Default true: socket errors while connecting or reading make HttpClient resend the request.
     * Override it to return false so the task fails at the first such error.
     */
    public boolean isAggressiveWanted() {
        return true;
    }
    
    public final HttpClientTaskState getState() {
        return mState;
    }
    
    /**
     * Setzt den übergebenen Status, sofern es sich um einen Fehlerstatus handelt.
     * 
     * @param pState
     *          der Fehlerstatus, der gesetzt werden soll
     */
    protected void setErrorState(final HttpClientTaskState pState) {
        // Example: FailureProcessing is stored, while Done or Loading is ignored and the state
        // stays as it was.
        if (pState.isFailure()) {
            mState = pState;
        }
    }

    public void onProcess(final InputStream pStream) throws IOException {

    }

    public void onFinish() {

    }

    public void onFailure(final String pTitle, final String pMessage) {

    }

    /**
     * Sets Cancelled and returns true unless the task is already cancelled or failed; Done is not
     * counted as finished here. The request is copied to a local first, because HttpClient clears
     * mRequest when its request loop ends. An aborted run then returns without any callback.
     */
    public boolean abort() {
        if (!mState.isFinished()) {
            mState = HttpClientTaskState.Cancelled;

            final HttpRequestBase myRequest = mRequest;
            if (myRequest != null) {
                myRequest.abort();
            }
            
            return true;
        }
        
        return false;
    }
    
    /**
     * Setzt den Status des Tasks auf "None" zurück.
     */
    public void resetState() {
        mState = HttpClientTaskState.None;
    }
}
