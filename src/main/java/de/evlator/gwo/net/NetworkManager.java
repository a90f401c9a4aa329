/*
 * Starts download tasks and keeps one pool per task class, each with a single-thread executor and
 * a shared HTTP client, so tasks of one class run one after another. executeTask checks
 * connectivity, registers the task under the hash of its URL so the same URL is not fetched twice
 * at once, builds the params array and runs the task. The task removes itself from the pool when
 * it is done. The screen size is recorded once, with the short side as width and the long side as
 * height.
 */
package de.evlator.gwo.net;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import de.evlator.gwo.app.Application;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.impl.client.DefaultHttpClient;

public final class NetworkManager {

    /**
     * Keyed by the hashCode of the task class, so JSON and image tasks use separate pools and
     * executors.
     */
    static final SparseArray<NetworkPool> pools = new SparseArray<NetworkPool>();

    private static int aDisplayDensity;
    private static int aDisplayWidth;
    private static int aDisplayHeight;

    /**
     * Returns false when there is no ConnectivityManager or no active network.
     */
    public static boolean isNetworkUp(Context aContext) {
        final ConnectivityManager aManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isNetworkUp = false;

        if (aManager != null) {
            final NetworkInfo aNetworkInfo = aManager.getActiveNetworkInfo();

            if (aNetworkInfo != null) {
                isNetworkUp = aNetworkInfo.isConnected();
            }
        }

        return isNetworkUp;
    }

    public static boolean isWifiNetworkUp(Context aContext) {
        final ConnectivityManager aManager = (ConnectivityManager) aContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        boolean isWifiNetworkUp = false;

        if (aManager != null) {
            final NetworkInfo aNetworkInfo = aManager.getActiveNetworkInfo();

            // Wi-Fi needs an active, connected network of type TYPE_WIFI; a connected mobile
            // network returns false.
            if (aNetworkInfo != null && aNetworkInfo.isConnected() && aNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                isWifiNetworkUp = true;
            }
        }

        return isWifiNetworkUp;
    }

    public static void downloadJson(Context aContext, String aRequest, String aUrl, NetworkCallback<String> aCallback, Object... params) {
        final AbstractDownloadTask<String> aTask = new DownloadJsonTask(aCallback);

        if (executeTask(aContext, aTask, aRequest, aUrl, params)) {
            Log.i(NetworkManager.class, "Downloading JSON from: " + aUrl);
        }
    }

    public static void downloadImage(Context aContext, String aRequest, String aUrl, String aPath, NetworkCallback<File> aCallback) {
        final AbstractDownloadTask<File> aTask = new DownloadImageTask(aCallback);

        if (executeTask(aContext, aTask, aRequest, aUrl, aPath)) {
            Log.i(NetworkManager.class, "Downloading image from: " + aUrl);
        }
    }

    private static boolean executeTask(Context aContext, AbstractDownloadTask<?> aTask, String aRequest, String aUrl, Object... aOptional) {
        // Without a network the task never runs; the callback's onNetworkDown is called instead,
        // and nothing is queued.
        if (!isNetworkUp(aContext)) {
            if (aTask.callback != null) {
                aTask.callback.onNetworkDown(aContext);
            }

            return false;
        } else {
            calcDisplayParams(aContext);

            ((Application) aContext.getApplicationContext()).setNetworkDownIsKnown(false);
        }

        Object[] params;
        // Keys are hash codes: the pool key comes from the task class, and the entry key comes
        // from the URL string.
        final int aCategoryKey = aTask.getClass().hashCode();
        final int aEntryKey = aUrl.hashCode();
        NetworkPool aPool;

        synchronized (pools) {
            aPool = pools.get(aCategoryKey);

            if (aPool == null) {
                aPool = new NetworkPool();

                pools.put(aCategoryKey, aPool);
            }
        }

        synchronized (aPool) {
            final int aIndex = aPool.tasks.indexOfKey(aEntryKey);

            // A second request for a URL that is already running in this pool returns false,
            // without running the task or calling its callback.
            if (aIndex < 0) {
                aPool.tasks.put(aEntryKey, aTask);

                aTask.context = aContext;
            } else {
                return false;
            }
        }

        // With no extras, params is [request, url]; otherwise the extras are shifted back by two.
        // For example, downloadImage with path p gives [request, url, p].
        if (aOptional.length == 0) {
        	params = new String[]{aRequest,aUrl};	
        } else {
            params = Helper.resize(aOptional, aOptional.length + 2);
          
            // shift the optional parameters back by two to make room for request and url
            for (int idx = params.length - 1; idx >= 2; idx--) {
            	params[idx] = params[idx - 2];
            }
            
            params[0] = aRequest;
            params[1] = aUrl;
        }
        

        aTask.executeOnExecutor(aPool.executor, params);

        return true;
    }

    /**
     * Searches every pool in turn for the one holding the task, and returns null once the task has
     * been removed.
     */
    static NetworkPool getPool(AbstractDownloadTask<?> aTask) {
        synchronized (pools) {
            final int aSize = pools.size();

            for (int idx = 0; idx < aSize; idx++) {
                final NetworkPool aPool = pools.valueAt(idx);

                if (aPool.tasks.indexOfValue(aTask) >= 0) {
                    return aPool;
                }
            }
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    public static void calcDisplayParams(Context context) {
        synchronized (NetworkManager.class) {
            // Runs only once, because a density of zero means the values are not computed yet.
            if (aDisplayDensity == 0) {
                final Resources aResources = context.getResources();
                final DisplayMetrics aDisplayMetrics = aResources.getDisplayMetrics();

                aDisplayDensity = aDisplayMetrics.densityDpi;

                final Point aDisplaySize = new Point(aDisplayMetrics.widthPixels, aDisplayMetrics.heightPixels);
                final WindowManager aWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

                if (aWindowManager != null) {
                    final Display aDisplay = aWindowManager.getDefaultDisplay();

                    if (aDisplay != null) {
                        // From API 17, getRealSize gives the full display size. Older versions try
                        // getRawWidth and getRawHeight by reflection and fall back to getSize if
                        // that fails. Without a window manager or display, the size from the
                        // display metrics stays.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                            aDisplay.getRealSize(aDisplaySize);
                        } else {
                            try {
                                Method mGetRawW = Display.class.getMethod("getRawWidth");
                                Method mGetRawH = Display.class.getMethod("getRawHeight");

                                aDisplaySize.x = (Integer) mGetRawW.invoke(aDisplay);
                                aDisplaySize.y = (Integer) mGetRawH.invoke(aDisplay);
                            } catch (final Throwable e) {
                                aDisplay.getSize(aDisplaySize);
                            }
                        }
                    }
                }

                // Width is the shorter side and height the longer, whatever the orientation: a
                // 1920 by 1080 landscape screen gives width 1080 and height 1920.
                aDisplayWidth = Math.min(aDisplaySize.x, aDisplaySize.y);
                aDisplayHeight = Math.max(aDisplaySize.x, aDisplaySize.y);
            }
        }
    }

    public static int getDisplayWidth() {
        return aDisplayWidth;
    }

    public static int getDisplayHeight() {
        return aDisplayHeight;
    }

    /**
     * Tasks are keyed by URL hash, and the client is created by the first task that needs it.
     */
    static class NetworkPool {

        final SparseArray<AbstractDownloadTask<?>> tasks = new SparseArray<AbstractDownloadTask<?>>();
        final Executor executor = Executors.newSingleThreadExecutor();

        DefaultHttpClient client;

    }

}
