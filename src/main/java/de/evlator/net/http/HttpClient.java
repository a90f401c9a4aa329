/*
 * Sends GET or form POST requests, either on a cached thread pool or on the caller's thread, and
 * moves an HttpClientTask through its states while doing so. initialize builds a user agent once,
 * and newInstance and getInstance apply it to Apache clients. Requests that bring no client of
 * their own share one lazily made client, which acquire and release guard with a reentrant lock.
 * Each request runs in InternalHttpClientTask.run, which retries socket errors, unzips gzip bodies
 * into a memory buffer and hands that buffer to the task's onProcess. Requests to the app's own
 * domain also get a lang parameter, and their responses refresh the server clock that
 * getServerTime extrapolates.
 */
package de.evlator.net.http;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.caltatec.gwo.R;
import de.evlator.gwo.app.Application;
import de.evlator.gwo.app.NetworkDownActivity;
import de.evlator.io.GrowingByteArrayOutputStream;
import de.evlator.io.StreamUtil;
import de.evlator.net.NetworkAdapter;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.DebugFlags;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.lang.reflect.Method;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.cookie.DateUtils;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;

public class HttpClient {
    /**
     * User agent given to clients made in newInstance. It is null until initialize runs and
     * non-null afterwards, though it may be empty.
     */
    private static String DEFAULT_USER_AGENT;
    
    /**
     * Screen density, read on the first request to the app's domain; 0 means it has not been read
     * yet.
     */
    private static int aDisplayDensity;
    /**
     * Host of R.string.url_domain, computed when the first request is constructed; each request's
     * host is compared with it case-insensitively.
     */
    private static String aDisplayHostMatch;

    /**
     * Shared client made by getInstance and used by every request that does not bring its own
     * client.
     */
    private static DefaultHttpClient mInstance;

    /**
     * Guards the shared client: acquire locks it and release unlocks it, so runs on the shared
     * client execute one at a time.
     */
    private static ReentrantLock mLock;
    /**
     * Cached pool that runs forced requests; its threads are named HttpClient-Pool-Worker.
     */
    private static ExecutorService mService;

    /**
     * Epoch milliseconds from the last parsed Date header, paired with aServerTimeRealClock, the
     * elapsedRealtime reading it belongs to; both are written together under the class lock.
     */
    private static long aServerTime;
    private static long aServerTimeRealClock;

    private HttpClient() {
        // Prevent instantiation
    }

    /**
     * Builds DEFAULT_USER_AGENT on the first call only, and later calls change nothing. The app's
     * R.string.user_agent comes first and the platform agent is appended after a space, so "App/2"
     * and "Mozilla/5.0 (Linux)" give "App/2 Mozilla/5.0 (Linux)". An empty app string leaves the
     * platform agent alone, and with neither the agent is empty. Call it before newInstance,
     * because clients made earlier get no agent.
     */
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void initialize(final Context pContext) {
        if (DEFAULT_USER_AGENT == null) {
            String myBase = null;
            
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                try {
                    // getDefaultUserAgent exists from API 17 on; any failure is logged and falls
                    // through to the WebView route below.
                    myBase = WebSettings.getDefaultUserAgent(pContext);
                } catch(Throwable t) {
                    Log.e(HttpClient.class, t);
                }
            }
            
            if (myBase == null) {
                // Fallback for older devices or a failed lookup: a temporary WebView is asked for
                // its agent string and then destroyed, also when that lookup throws.
                final WebView myView = new WebView(pContext);

                try {
                    myBase = myView.getSettings().getUserAgentString();
                } catch(Throwable t) {
                    // the app's own agent is then used alone
                } finally {
                    myView.destroy();
                }
            }
            
            String myAgent = pContext.getString(R.string.user_agent);
            
            if (myAgent != null && myAgent.length() > 0) {
                if (myBase != null && myBase.length() > 0) {
                    myAgent += " " + myBase;
                }
            } else {
                myAgent = myBase;
            }
            
            // Keeps the field non-null even when no agent was found, so the lookup is not
            // repeated.
            if (myAgent == null) {
                myAgent = "";
            }
            
            DEFAULT_USER_AGENT = myAgent;
        }
    }
    
    /**
     * Makes a new client on each call, while getInstance caches one. The client sends the
     * configured credentials for any auth scope and reuses connections. It retries a failed
     * request up to 3 times by itself, even after the request was sent, and it uses 15 s for both
     * the connect timeout and the read timeout.
     */
    @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static DefaultHttpClient newInstance(final Context pContext) {
        final DefaultHttpClient myClient = new DefaultHttpClient();
        myClient.getCredentialsProvider().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials("USERNAME", "PASSWORD"));
        myClient.setReuseStrategy(new DefaultConnectionReuseStrategy());
        myClient.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(3, true));

        HttpConnectionParams.setConnectionTimeout(myClient.getParams(), 15000);
        HttpConnectionParams.setSoTimeout(myClient.getParams(), 15000);

        // An empty agent is not set, so the library's default agent stays in place.
        if (DEFAULT_USER_AGENT != null && DEFAULT_USER_AGENT.length() > 0) {
            myClient.getParams().setParameter(CoreProtocolPNames.USER_AGENT, DEFAULT_USER_AGENT);
        }

        return myClient;
    }

    /**
     * Creates the shared client on first use; later callers' contexts are ignored. Inside this
     * class it is reached through acquire, so creation happens under mLock.
     */
    public static DefaultHttpClient getInstance(final Context pContext) {
        if (mInstance == null) {
            mInstance = newInstance(pContext);
        }

        return mInstance;
    }

    /**
     * Locks mLock and returns the shared client with the lock still held, and the caller must then
     * call release once. If building the client throws or yields null, the lock is dropped before
     * leaving. Because the lock is reentrant, the same thread may acquire again, needing one
     * release for each acquire.
     */
    public static DefaultHttpClient acquire(final Context pContext) {
        mLock.lock();

        boolean myLocked = false;

        try {
            final DefaultHttpClient myClient = getInstance(pContext);
            myLocked = myClient != null;
            return myClient;
        } finally {
            if (!myLocked) {
                mLock.unlock();
            }
        }
    }

    /**
     * Must run on the thread that holds mLock from acquire, otherwise ReentrantLock throws
     * IllegalMonitorStateException.
     */
    public static void release() {
        mLock.unlock();
    }

    /**
     * GET on a pool thread with the shared client.
     */
    public static void execute(final Context pContext, final String pUrl, final HttpClientTask pTask) {
        execute(pContext, pUrl, null, pTask, null, true);
    }

    /**
     * GET when pData is null, otherwise a form POST of pData, run on a pool thread with the shared
     * client.
     */
    public static void execute(final Context pContext, final String pUrl, final Map<String, String> pData, final HttpClientTask pTask) {
        execute(pContext, pUrl, pData, pTask, null, true);
    }

    /**
     * With the network down no request is built: a given task is set to FailureNetworkDown,
     * receives onFailure(null, null), and the network-down screen opens. Otherwise pForce true
     * queues the request on mService and returns at once, while false runs it to the end on the
     * calling thread. A null pClient selects the shared client behind mLock.
     */
    public static void execute(final Context pContext, final String pUrl, final Map<String, String> pData, final HttpClientTask pTask,
            final DefaultHttpClient pClient, final boolean pForce) {
        if (!NetworkStatusTracker.isNetworkUp(pContext)) {
            if (pTask != null) {
                pTask.mState = HttpClientTaskState.FailureNetworkDown;
                pTask.onFailure(null, null);
                NetworkDownActivity.startActivity(pContext);
            }
        } else if (pForce) {
            mService.execute(new InternalHttpClientTask(pContext, pUrl, pData, pTask, pClient));
        } else {
            new InternalHttpClientTask(pContext, pUrl, pData, pTask, pClient).run();
        }
    }

    /**
     * Liefert die aktuelle Serverzeit, ausgehend vom Zeitpunkt, da der letzte Request auf
     * einem der Web-Applikationsserver abgeschickt wurde. Enthält also die Zeitdifferenz
     * zur Geräteuhr und kann unabhängig von dieser hinzuaddiert werden.
     *
     * @return
     *          Die aktuelle Uhrzeit auf Basis der Serverzeit
     */
    public static synchronized long getServerTime() {
        // Example: a Date of 1,000,000 ms stamped at realtime 5,000, read when realtime is 8,000,
        // gives 1,003,000. elapsedRealtime is not moved by changes to the device clock.
        return aServerTime > 0L ? aServerTime + SystemClock.elapsedRealtime() - aServerTimeRealClock : 0L;
    }

    /**
     * One request for one task: the constructor fixes the URL, the form data and whether the
     * server clock is updated; run sends the request and reports to the task, whose state moves
     * from Pending to Done or to a failure.
     */
    private static class InternalHttpClientTask extends NetworkAdapter implements Runnable {
        private final Context                       mContext;
        private final DefaultHttpClient             mClient;
        private final boolean                       mUpdateTimeDiff;
        private final String                        mUrl;
        private final Map<String, String>           mData;
        private final HttpClientTask                mTask;

        /**
         * For URLs on the app's domain it adds the current language and turns on the clock update.
         * pTask must not be null, since it is set to Pending here. When pData is given, the lang
         * entry is written into the caller's own map.
         */
        @TargetApi (Build.VERSION_CODES.JELLY_BEAN_MR1)
        public InternalHttpClientTask(final Context pContext, final String pUrl, final Map<String, String> pData, final HttpClientTask pTask,
                final DefaultHttpClient pClient) {
            String myUrl = pUrl;
            mContext = pContext;

            final Uri myUri = Uri.parse(myUrl);

            synchronized (HttpClient.class) {
                // Appending "/" lets Uri find a host in the domain string. This is done once under
                // the class lock, because tasks can be built on several threads.
                if (aDisplayHostMatch == null) {
                    aDisplayHostMatch = Uri.parse(pContext.getString(R.string.url_domain) + "/").getHost();
                }
            }
            
            // A URL without a host makes getHost() return null, which never matches.
            if (aDisplayHostMatch.equalsIgnoreCase(myUri.getHost())) {
                synchronized (HttpClient.class) {
                    // Display metrics are read once per process, under the class lock.
                    if (aDisplayDensity == 0) {
                        final Resources myResources = pContext.getResources();
                        final DisplayMetrics myDisplayMetrics = myResources.getDisplayMetrics();
                        aDisplayDensity = myDisplayMetrics.densityDpi;
                        
                        @SuppressWarnings ("deprecation")
                        Point myPoint = new Point(myDisplayMetrics.widthPixels, myDisplayMetrics.heightPixels);

                        final WindowManager myWindowManager = (WindowManager) pContext.getSystemService(Context.WINDOW_SERVICE);
                        if (myWindowManager != null) {
                            final Display myDisplay = myWindowManager.getDefaultDisplay();
                            if (myDisplay != null) {
                                // getRealSize exists from API 17 on. Before that, getRawWidth and
                                // getRawHeight are looked up by reflection, with getSize as the
                                // fallback if they fail.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                                    myDisplay.getRealSize(myPoint);
                                } else {
                                    try {
                                        Method myGetRawW = Display.class.getMethod("getRawWidth");
                                        Method myGetRawH = Display.class.getMethod("getRawHeight");
                                        
                                        myPoint.x = (Integer) myGetRawW.invoke(myDisplay);
                                        myPoint.y = (Integer) myGetRawH.invoke(myDisplay);
                                    } catch(Throwable t) {
                                        myDisplay.getSize(myPoint);
                                    }
                                }
                                
                            }
                        }
                    }
                }

                // Map.put replaces an existing lang entry, while for GET a lang query parameter is
                // appended. Example: the path /list?id=3 with language en becomes
                // /list?id=3&lang=en.
                final String myLang = Application.getApplication(mContext).getCurrentLanguage();
                if (pData != null) {
                    pData.put("lang", myLang);
                } else {
                    final Uri.Builder myBuilder = Uri.parse(pUrl).buildUpon();
                    myBuilder.appendQueryParameter("lang", myLang);
                    myUrl = myBuilder.toString();
                }
                
                mUpdateTimeDiff = true;
            } else {
                mUpdateTimeDiff = false;
            }

            mUrl = myUrl;
            mData = pData;
            mTask = pTask;
            mClient = pClient;
            
            mTask.mState = HttpClientTaskState.Pending;
        }

        @Override
        public void run() {
            // A task aborted while still queued never sends a request.
            if (mTask.mState.isCancelled()) {
                return;
            } else {
                mTask.mState = HttpClientTaskState.Loading;
            }

            try {
                DefaultHttpClient myClient;
                boolean myLocked;
                // Without its own client the run takes the shared client and holds mLock until the
                // finally below. A client passed in runs without the lock.
                if (mClient == null) {
                    myClient = acquire(mContext);
                    myLocked = true;
                } else {
                    myClient = mClient;
                    myLocked = false;
                }

                GrowingByteArrayOutputStream myBuffer = null;

                try {
                    HttpRequestBase myRequest;
                    HttpResponse myResponse;
                    HttpEntity myEntity;

                    boolean myContinue = true;

                    // myRetry counts read failures across the whole run and is never reset.
                    // myConnectRetry counts failures to get any response and is reset once one
                    // arrives.
                    int myRetry = 0;
                    int myConnectRetry = 0;

                    // Each pass builds a fresh request and sends it. A pass sets myContinue only
                    // to retry, and the loop also stops once the task is cancelled.
                    while (myContinue && !mTask.mState.isCancelled()) {
                        myContinue = false;

                        // No form data means GET, otherwise a UTF-8 URL-encoded form POST; gzip is
                        // offered in both cases.
                        if (mData == null) {
                            Log.d(this, ".run() [url=" + mUrl + "]");
                            myRequest = new HttpGet(mUrl);
                            myRequest.addHeader("Accept-Encoding", "gzip");
                        } else {
                            myRequest = new HttpPost(mUrl);
                            myRequest.addHeader("Accept-Encoding", "gzip");

                            final LinkedList<BasicNameValuePair> myList = new LinkedList<BasicNameValuePair>();
                            for (final Map.Entry<String, String> myEntry : mData.entrySet()) {
                                myList.add(new BasicNameValuePair(myEntry.getKey(), myEntry.getValue()));
                            }
                            Log.d(this, ".run() [url=" + mUrl + "]" + (DebugFlags.HTTPCLIENT_POST_DATA ? "\n" + myList : ""));
                            ((HttpPost) myRequest).setEntity(new UrlEncodedFormEntity(myList, "UTF-8"));
                        }

                        // Published before sending so that HttpClientTask.abort can abort the
                        // request while it is in flight.
                        mTask.mUrl = mUrl;
                        mTask.mRequest = myRequest;
                        
                        final long myEnd;
                        final long myTimeDiff;
                        
                        try {
                            final long myStart = SystemClock.elapsedRealtime();
                            myResponse = myClient.execute(myRequest);
                            myEnd = SystemClock.elapsedRealtime();
                            // Half the round trip, used below to date the server's Date header to
                            // the middle of the request.
                            myTimeDiff = (myEnd - myStart) / 2;
                        } catch (final IOException ex) {
                            // An aborted request ends silently, as after a response.
                            if (myRequest.isAborted()) {
                                return;
                            }

                            // Socket errors are retried here only when isAggressiveWanted is true.
                            // Failures 1 and 2 start another pass, and the third is thrown, so
                            // there are at most 3 attempts. Any other IOException is thrown at
                            // once.
                            if ((ex instanceof SocketTimeoutException || ex instanceof SocketException) && mTask.isAggressiveWanted()) {
                                myConnectRetry++;

                                if (myConnectRetry < 3) {
                                    myContinue = true;
                                    continue;
                                }
                            }

                            throw ex;
                        }

                        // Example: start 1,000 and end 1,400 give a difference of 200, so myTime
                        // is 1,200.
                        final long myTime = myEnd - myTimeDiff;

                        if (myRequest.isAborted()) {
                            return;
                        }
                        
                        // A missing or unparsable Date header leaves the earlier clock values in
                        // place.
                        if (mUpdateTimeDiff) {
                            final Header myHeader = myResponse.getFirstHeader("Date");
                            if (myHeader != null) {
                                final String myValue = myHeader.getValue();
                                if (myValue != null) {
                                    try {
                                        final long myServerTime =  DateUtils.parseDate(myValue).getTime();
                                        synchronized (HttpClient.class) {
                                            aServerTime = myServerTime;
                                            aServerTimeRealClock = myTime;
                                        }
                                    } catch (final Throwable t) {
                                        // ignore
                                    }
                                }
                            }
                        }

                        myEntity = myResponse.getEntity();
                        myConnectRetry = 0;

                        // Any status other than 200 fails the task. The body is consumed so the
                        // connection is freed, and onFailure gets a fixed title and message.
                        if (myResponse.getStatusLine().getStatusCode() != 200) {
                            myEntity.consumeContent();
                            mTask.mState = HttpClientTaskState.FailureNonOkStatusCodeReceived;
                            mTask.onFailure("\u00dcbertragungsfehler",
                                    "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
                            return;
                        }

                        InputStream myInput = myEntity.getContent();
                        myBuffer = new GrowingByteArrayOutputStream();

                        final Header[] myContentEncodings = myResponse.getHeaders("Content-Encoding");
                        // Only the first Content-Encoding header is checked, and its value must
                        // equal "gzip" exactly.
                        if (myContentEncodings.length > 0 && "gzip".equals(myContentEncodings[0].getValue())) {
                            myInput = new GZIPInputStream(myInput);
                        }

                        try {
                            // The whole body is read into memory before onProcess sees it.
                            StreamUtil.pump(myInput, myBuffer);
                        } catch (final IOException ex) {
                            if (myRequest.isAborted()) {
                                return;
                            }

                            // other read errors propagate
                            if ((ex instanceof SocketTimeoutException || ex instanceof SocketException) && mTask.isAggressiveWanted()) {
                                // A socket error while reading resends the whole request up to 3
                                // times per run; the 4th such failure is thrown.
                                myRetry++;

                                if (myRetry <= 3) {
                                    myContinue = true;
                                } else {
                                    throw ex;
                                }
                            } else {
                                throw ex;
                            }
                        } finally {
                            // On a retry only the stream is closed; the entity is consumed only
                            // when this pass is the last one.
                            if (!myContinue) {
                                myEntity.consumeContent();
                            }
                            myInput.close();
                        }
                    }
                } finally {
                    // Runs on every exit from the inner try, early returns included, so a lock
                    // taken in acquire is released and abort can no longer reach this request.
                    if (myLocked) {
                        release();
                    }

                    mTask.mRequest = null;
                }

                // onProcess may call setErrorState to mark the body as bad. onFinish still runs
                // then, but the state does not become Done.
                mTask.mState = HttpClientTaskState.Processing;
                mTask.onProcess(myBuffer.getInputStream());

                if (mTask.mState == HttpClientTaskState.Processing) {
                    mTask.onFinish();
                    mTask.mState = HttpClientTaskState.Done;
                } else {
                    mTask.onFinish();
                }
            } catch (final Throwable t) {
                // A failure already reported, such as a non-200 status, is not reported twice, and
                // a cancelled task ends silently.
                if (!mTask.mState.isFinished()) {
                    // Loading means the error came while sending or reading. Interrupted reads are
                    // not logged, and a down network opens the network-down screen without calling
                    // onFailure.
                    if (mTask.mState == HttpClientTaskState.Loading) {
                        if (!(t instanceof InterruptedIOException)) {
                            Log.e(this, ".run() [url=" + mUrl + "] - caught exception", t);
                        }

                        if (NetworkStatusTracker.isNetworkDown(mContext)) {
                            mTask.mState = HttpClientTaskState.FailureNetworkDown;
                            NetworkDownActivity.startActivity(mContext);
                        } else {
                            mTask.mState = HttpClientTaskState.FailureUnknown;
                            mTask.onFailure("\u00dcbertragungsfehler",
                                    "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
                        }
                    } else if (mTask.mState == HttpClientTaskState.Processing) {
                        // An exception thrown by onProcess or onFinish.
                        mTask.mState = HttpClientTaskState.FailureProcessing;
                        mTask.onFailure("\u00dcbertragungsfehler",
                                "Es ist ein \u00dcbertragunsfehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
                    } else {
                        // Covers the remaining unfinished states, with a message that calls the
                        // error unknown.
                        mTask.mState = HttpClientTaskState.FailureUnknown;
                        mTask.onFailure("\u00dcbertragungsfehler",
                                "Es ist ein unbekannter Fehler aufgetreten. Bitte versuchen Sie es sp\u00e4ter erneut.");
                    }
                }
            }
        }

        /**
         * Marks the task as failed for lack of network and opens the network-down screen; the
         * task's onFailure is not called.
         */
        @Override
        public void onNetworkDown() {
            mTask.mState = HttpClientTaskState.FailureNetworkDown;
            NetworkDownActivity.startActivity(mContext);
        }
    }

    static {
        // Runs when the class loads, so mLock and mService exist before any acquire or execute.
        mLock = new ReentrantLock();
        mService = Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(final Runnable r) {
                return new Thread(r, HttpClient.class.getSimpleName() + "-Pool-Worker");
            }
        });
    }
}
