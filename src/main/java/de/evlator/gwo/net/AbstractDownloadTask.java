/*
 * Runs one HTTP GET or form POST on a background thread and streams the body into an output stream
 * that a subclass supplies; the subclass then turns that stream into the result. doInBackground
 * expects params as [request kind, url, extras...], and a kind of "post" sends params[2] as form
 * fields. Socket-type errors while connecting or reading are retried a few times, and mState
 * records how far the task got. onPostExecute removes the task from its pool, reports any failure
 * to a MainActivity context and hands the result to the callback.
 */
package de.evlator.gwo.net;

import android.content.Context;
import android.os.AsyncTask;

import de.caltatec.gwo.R;
import de.evlator.gwo.app.MainActivity;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

abstract class AbstractDownloadTask<T> extends AsyncTask<Object, Void, T> {

    protected final NetworkCallback<T> callback;

    protected Context context;

    /**
     * Moves from Pending to Loading, then to Processing and Done; onPostExecute treats any state
     * other than Done as a failure.
     */
    protected HttpClientTaskState mState = HttpClientTaskState.Pending;
    protected int aResponseState;
    protected int lastModified;

    protected AbstractDownloadTask(NetworkCallback<T> aCallback) {
        callback = aCallback;
    }

    @Override
    protected final T doInBackground(Object... params) {
        // The pool is looked up first so its shared client can be reused. Tasks in one pool run on
        // its single-thread executor, one at a time.
        final NetworkManager.NetworkPool aPool = NetworkManager.getPool(this);

        HttpRequestBase aRequest;
        HttpResponse aResponse;
        HttpEntity aEntity;
        InputStream aEntityStream;
        OutputStream aOutput = null;
        byte[] aBuffer = new byte[4096];
        int aTimeoutTries = 0;
        int aConnectTries = 0;
        int aChunkSize;
        Header aHeader;
        T aResult = null;

        mState = HttpClientTaskState.Loading;

        if("post".equals(params[0])){
        	aRequest = new HttpPost((String) params[1]);
	        try {
				((HttpPost)aRequest).setEntity(new UrlEncodedFormEntity((List<? extends NameValuePair>) params[2]));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
        }else{
        	aRequest = new HttpGet((String) params[1]);
        }
        
        boolean aReRoll = true;

        // Asks for a gzip body; the stream is unpacked further down only if the response header
        // says gzip.
        aRequest.addHeader("Accept-Encoding", "gzip");

        DefaultHttpClient aClient = aPool.client;

        // The client is created on first use and stored in the pool for later tasks of the same
        // class.
        if (aClient == null) {
            aClient = HttpClient.newInstance(context);

            aPool.client = aClient;
        }

        try {
            // A retry starts over with a new output stream, so data from a failed partial read is
            // dropped.
            while (aReRoll && !isCancelled()) {
                aReRoll = false;

                try {
                    aResponse = aClient.execute(aRequest);
                } catch (final IOException e) {
                    if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                        aConnectTries++;

                        // Allows three execute attempts in all: the first two socket failures loop
                        // again and the third is rethrown.
                        if (aConnectTries < 3) {
                            aReRoll = true;
                            continue;
                        } else {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }

                if (aRequest.isAborted()) {
                    return null;
                }

                aEntity = aResponse.getEntity();

                aConnectTries = 0;

                // Any status other than 200, such as 404, ends the task with a null result and
                // FailureNonOkStatusCodeReceived.
                if (aResponse.getStatusLine().getStatusCode() == 200) {
                    aEntityStream = aEntity.getContent();
                } else {
                    mState = HttpClientTaskState.FailureNonOkStatusCodeReceived;
                    aResponseState = aResponse.getStatusLine().getStatusCode();

                    aEntity.consumeContent();

                    return null;
                }

                // A stream is created only when none is open. After a read retry the old one was
                // discarded and set to null, so a fresh one is requested; -1 passes an unknown
                // content length.
                if (aOutput == null) {
                    aOutput = getOutputStream(-1);
                }

                aHeader = aResponse.getFirstHeader("Content-Encoding");

                if (aHeader != null && "gzip".equals(aHeader.getValue())) {
                    aEntityStream = new GZIPInputStream(aEntityStream);
                }

                try {
                    aChunkSize = aEntityStream.read(aBuffer);

                    while (aChunkSize > 0) {
                        aOutput.write(aBuffer, 0, aChunkSize);

                        aChunkSize = aEntityStream.read(aBuffer);
                    }
                } catch (final IOException e) {
                    if (aRequest.isAborted()) {
                        return null;
                    } else {
                        // only timeouts and socket errors are retried, other read errors end the loop
                        if (e instanceof SocketTimeoutException || e instanceof SocketException) {
                            aTimeoutTries++;

                            // aTimeoutTries is never reset, so at most three read retries happen
                            // over the whole task; the fourth read failure is rethrown.
                            if (aTimeoutTries <= 3) {
                                aReRoll = true;
                                discardOutputStream(aOutput);
                                aOutput = null;
                            } else {
                                throw e;
                            }
                        } else {
                            throw e;
                        }
                    }
                } finally {
                    // The entity is consumed only when the loop will not run again, but the stream
                    // is closed in both cases.
                    if (!aReRoll) {
                        aEntity.consumeContent();
                    }


                    aEntityStream.close();
                }
            }

            mState = HttpClientTaskState.Processing;

            // Ownership of the stream passes to processResult, so the variable is nulled to keep
            // the finally block from discarding it.
            aResult = processResult(aOutput, params);
            aOutput = null;

            if (mState == HttpClientTaskState.Processing) {
                mState = HttpClientTaskState.Done;
            }
        } catch (final Throwable e) {
            // A failure state set earlier is kept. An error during Loading becomes
            // FailureNetworkDown or FailureUnknown, depending on the network check, and an error
            // during Processing becomes FailureProcessing. InterruptedIOException is not logged.
            if (!mState.isFailure()) {
                if (mState == HttpClientTaskState.Loading) {
                    if (!(e instanceof InterruptedIOException)) {
                        Log.e(this, ".run() [url=" + params[1] + "] - caught exception", e);
                    }

                    if (NetworkStatusTracker.isNetworkDown(context)) {
                        mState = HttpClientTaskState.FailureNetworkDown;
                    } else {
                        mState = HttpClientTaskState.FailureUnknown;
                    }
                } else {
                    if (mState == HttpClientTaskState.Processing) {
                        mState = HttpClientTaskState.FailureProcessing;
                    } else {
                        mState = HttpClientTaskState.FailureUnknown;
                    }
                }
            }
        } finally {
            // Any stream not handed to processResult, for example after a rethrown error, is
            // discarded here.
            if (aOutput != null) {
                discardOutputStream(aOutput);
                aOutput = null;
            }
        }

        return aResult;
    }

    @Override
    protected void onPostExecute(T result) {
        final NetworkManager.NetworkPool aPool = NetworkManager.getPool(this);

        if (aPool != null) {
            synchronized (aPool) {
                // Removing the entry frees the URL key, so the same URL can be requested again.
                aPool.tasks.removeAt(aPool.tasks.indexOfValue(this));
            }
        }

        // Failures are shown only when context is a MainActivity: a network-down state calls
        // onNetworkDown, and every other failure shows the transmission error alert.
        if (mState != HttpClientTaskState.Done) {
            if (context instanceof MainActivity) {
                if (mState == HttpClientTaskState.FailureNetworkDown) {
                    ((MainActivity) context).onNetworkDown();
                } else {
                    ((MainActivity) context).alert(context.getString(R.string.textTransmissionErrorTitle), context.getString(R.string.textTransmissionErrorContent));
                }
            }
        }

        if (callback != null) {
            // The callback also runs after a failure, usually with a null result, and isModified
            // is always passed as true.
            callback.onResult(result, true);
        }
    }
    
    protected abstract T processResult(OutputStream aOutput, Object... params) throws IOException;
    protected abstract OutputStream getOutputStream(int aContentLength);
    protected abstract void discardOutputStream(OutputStream aOutput);

}
