package de.evlator.net;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import de.evlator.util.Log;

import java.util.LinkedList;

/** The NetworkStatusTracker is a singleton component which informs its clients about status changes of the network and changes of the WLAN connection.
 */
public class NetworkStatusTracker extends BroadcastReceiver {

	// listeners
	private static LinkedList<INetworkListener>		listenersNetwork = new LinkedList<INetworkListener>();
	/**
	 * Both lists are guarded by the class lock, since every method that touches them synchronizes
	 * on NetworkStatusTracker.class.
	 */
	private static LinkedList<INetworkWifiListener>	listenersNetworkWifi = new LinkedList<INetworkWifiListener>();

	/** This method tests and returns, whether no network connection is available. The result is cached to ensure best performance.
	 * @return !NetworkStatusTracker.isNetworkUp(context)
	 * @see #isNetworkUp(Context)
	 */
	public static synchronized boolean isNetworkDown(final Context context) {
		return !isNetworkUp(context);
	}

	/** This method tests and returns, whether no network connection (including WLAN) is available.
	 * @param nocache Usually the result is cached to ensure best performance. If you want to enforce a time costly runtime test please set this parameter to true.
	 * @return !NetworkStatusTracker.isNetworkUp(context, nocache)
	 * @see #isNetworkUp(Context)
	 */
	public static synchronized boolean isNetworkDown(final Context context, final boolean nocache) {
		return !isNetworkUp(context, nocache);
	}

	/* cache */
	private static boolean isTracking, isNetworkTested, hasNetwork;

	/** This method tests and returns, whether any network connection (including WLAN) is available. The result is cached to ensure best performance.
	 * @return NetworkStatusTracker.isNetworkUp(context, !isTracking)
	 * @see #isNetworkDown(Context)
	 */
	public static synchronized boolean isNetworkUp(final Context context) {
		// While no listener is registered no broadcasts refresh the cache, so nocache is true and
		// a fresh query always runs. While tracking, the cached value is used.
		return isNetworkUp(context, !isTracking);
	}

	/** This method tests and returns, whether any network connection (including WLAN) is available.
	 * @param nocache Usually the result is cached to ensure best performance. If you want to enforce a time costly runtime test please set this parameter to true.
	 * @see #isNetworkDown(Context, boolean)
	 */
	public static synchronized boolean isNetworkUp(final Context context, final boolean nocache) {
		if (!isNetworkTested || nocache) {
			// Reset first so that a missing connectivity service, no active network or an unlisted
			// type all report false.
			hasNetwork = false;

			final ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				final NetworkInfo info = connectivity.getActiveNetworkInfo();

				if ((info != null) && info.isConnected()) {
					final int type = info.getType();
					if ((type == ConnectivityManager.TYPE_WIFI) || (type == ConnectivityManager.TYPE_MOBILE) || (type == ConnectivityManager.TYPE_WIMAX)) {
						hasNetwork = true;
					}
					else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						if ((type == ConnectivityManager.TYPE_BLUETOOTH) || (type == ConnectivityManager.TYPE_ETHERNET)) {
							hasNetwork = true;
						}
					}
				}
			}

			// Marks the cache valid until startTracking clears it or a caller forces nocache.
			isNetworkTested = true;
		}

		return hasNetwork;
	}

	/* cache */
	private static boolean isNetworkWifiTested, hasNetworkWifi;

	/** This method tests and returns, whether a valid WLAN connection is available. The result is cached to ensure best performance.
	 * @return NetworkStatusTracker.isNetworkWifiUp(context, !isTracking)
	 * @see #isNetworkUpWithoutWifi(Context)
	 */
	public static synchronized boolean isNetworkWifiUp(final Context context) {
		return isNetworkWifiUp(context, !isTracking);
	}

	/** This method tests and returns, whether a valid WLAN connection is available.
	 * @param nocache Usually the result is cached to ensure best performance. If you want to enforce a time costly runtime test please set this parameter to true.
	 * @see #isNetworkUpWithoutWifi(Context, boolean)
	 */
	public static synchronized boolean isNetworkWifiUp(final Context context, final boolean nocache) {
		if (!isNetworkWifiTested || nocache) {
			final ConnectivityManager connectivity = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

			if (connectivity != null) {
				final NetworkInfo info = connectivity.getActiveNetworkInfo();
				hasNetworkWifi =
					(info != null) &&
					info.isConnected() &&
					(info.getType() == ConnectivityManager.TYPE_WIFI);
			}
			else {
				hasNetworkWifi = false;
			}

			isNetworkWifiTested = true;
		}

		return hasNetworkWifi;
	}

	/** This method checks if a connection to the network is available, but not via WLAN. The result is cached to ensure best performance.
	 * @return NetworkStatusTracker.isNetworkUpWithoutWifi(context, !isTracking)
	 * @see #isNetworkWifiUp(Context)
	 */
	public static synchronized boolean isNetworkUpWithoutWifi(final Context context) {
		return isNetworkUpWithoutWifi(context, !isTracking);
	}

	/** This method checks if a connection to the network is available, but not via WLAN.
	 * @param nocache Usually the result is cached to ensure best performance. If you want to enforce a time costly runtime test please set this parameter to true.
	 * @see #isNetworkWifiUp(Context, boolean)
	 */
	public static synchronized boolean isNetworkUpWithoutWifi(final Context context, final boolean nocache) {
		// Both checks share the same nocache value, so a forced check refreshes both caches
		// together.
		return isNetworkUp(context, nocache) && !isNetworkWifiUp(context, nocache);
	}

	/** This method adds listeners to the NetworkStatusTracker.
	 * @param listener A new listener registering for network callbacks.
	 * @see #removeListener(Context, INetworkListener)
	 */
	public static synchronized void addListener(final Context context, final INetworkListener listener) {
		// The receiver is enabled on the first network listener. startTracking ignores repeat
		// calls, so a running Wifi tracking is not disturbed.
		if (listenersNetwork.isEmpty()) {
			startTracking(context);
		}
		listenersNetwork.add(listener);
	}

	/** This method removes listeners to the NetworkStatusTracker.
	 * @param listener A listener unregistering from network callbacks.
	 * @see #addListener(Context, INetworkListener)
	 */
	public static synchronized void removeListener(final Context context, final INetworkListener listener) {
		listenersNetwork.remove(listener);
		// Tracking stops only when neither list has a listener, because one receiver serves both
		// kinds.
		if (listenersNetwork.isEmpty() && listenersNetworkWifi.isEmpty()) {
			stopTracking(context);
		}
	}

	private static synchronized void fireNetworkUp() {
		if (!listenersNetwork.isEmpty()) {
			// Callbacks run on a copy, so a listener may add or remove listeners during its
			// callback without breaking the loop. The class lock is reentrant, which allows this.
			final INetworkListener[] list = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
			Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkUp() [" + list.length + " listeners]");

			for (INetworkListener l : list) {
				l.onNetworkUp();
			}
		}
	}

	private static synchronized void fireNetworkDown() {
		if (!listenersNetwork.isEmpty()) {
			final INetworkListener[] list = listenersNetwork.toArray(new INetworkListener[listenersNetwork.size()]);
			Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkDown() [" + list.length + " listeners]");

			for (INetworkListener l : list) {
				l.onNetworkDown();
			}
		}
	}

	/** This method adds listeners to the NetworkStatusTracker.
	 * @param listener A new listener registering for network callbacks.
	 * @see #removeListener(Context, INetworkWifiListener)
	 */
	public static synchronized void addListener(final Context context, final INetworkWifiListener listener) {
		// Same rule as for network listeners: the first Wifi listener enables the receiver if it
		// is not already running.
		if (listenersNetworkWifi.isEmpty()) {
			startTracking(context);
		}
		listenersNetworkWifi.add(listener);
	}

	/** This method removes listeners to the NetworkStatusTracker.
	 * @param listener A listener unregistering from network callbacks.
	 * @see #addListener(Context, INetworkWifiListener)
	 */
	public static synchronized void removeListener(final Context context, final INetworkWifiListener listener) {
		listenersNetworkWifi.remove(listener);
		if (listenersNetworkWifi.isEmpty() && listenersNetwork.isEmpty()) {
			stopTracking(context);
		}
	}

	private static synchronized void fireNetworkWifiUp() {
		if (!listenersNetworkWifi.isEmpty()) {
			final INetworkWifiListener[] list = listenersNetworkWifi.toArray(new INetworkWifiListener[listenersNetworkWifi.size()]);
			Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkWifiUp() [" + list.length + " listeners]");

			for (INetworkWifiListener l : list) {
				l.onNetworkWifiUp();
			}
		}
	}

	private static synchronized void fireNetworkWifiDown() {
		if (!listenersNetworkWifi.isEmpty()) {
			final INetworkWifiListener[] list = listenersNetworkWifi.toArray(new INetworkWifiListener[listenersNetworkWifi.size()]);
			Log.d(NetworkStatusTracker.class.getSimpleName(), ".fireNetworkWifiDown() [" + list.length + " listeners]");

			for (INetworkWifiListener l : list) {
				l.onNetworkWifiDown();
			}
		}
	}

	public void onReceive(final Context context, final Intent intent) {
		synchronized (NetworkStatusTracker.class) {
			NetworkInfo info = null;
			// Wifi state and connectivity broadcasts carry their NetworkInfo under different
			// extras. Any other action leaves info null and falls through to a full query.
			if (intent.getAction().equals(WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
				info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			}
			else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				info = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			}

			final boolean hasNetworkOld, hasNetworkWifiOld;
			boolean fireNetworkUp = false, fireNetworkDown = false, fireNetworkWifiUp = false, fireNetworkWifiDown = false;

			if (info != null) {
				if (info.isConnected()) {
					// With an event in hand the cached flags serve as the old state, and only a
					// change from down to up fires.
					if (!hasNetwork) {
						fireNetworkUp = true;
					}

					if (!hasNetworkWifi && (info.getType() == ConnectivityManager.TYPE_WIFI)) {
						fireNetworkWifiUp = true;
					}

					hasNetwork = true;
					// A connected non-Wifi event never clears the Wifi flag. Only a disconnect
					// event clears it.
					hasNetworkWifi = hasNetworkWifi || fireNetworkWifiUp;
				}
				else {
					if (hasNetworkWifi) {
						// Only a Wifi disconnect clears the flag and fires the callback; another
						// type dropping leaves Wifi up.
						if (info.getType() == ConnectivityManager.TYPE_WIFI) {
							fireNetworkWifiDown = true;
							hasNetworkWifi = false;
						}
					}

					// One network dropping need not mean all are gone, so a forced query decides.
					// That query also refreshes hasNetwork.
					if (hasNetwork || fireNetworkWifiDown) {
						if (!isNetworkUp(context, true)) {
							fireNetworkDown = true;
						}
					}
				}
			}
			else {
				// The old values must be saved before the forced queries below overwrite the
				// cached flags.
				hasNetworkWifiOld = hasNetworkWifi;
				hasNetworkOld = hasNetwork;

				if (isNetworkUp(context, true)) {
					if (!hasNetworkOld) {
						fireNetworkUp = true;
					}
				}
				else {
					if (hasNetworkOld) {
						fireNetworkDown = true;
					}
				}

				// With no network at all Wifi cannot be up, so the Wifi query is skipped. A Wifi
				// down fires only if Wifi was up before.
				if (!fireNetworkDown) {
					if (isNetworkWifiUp(context, true)) {
						if (!hasNetworkWifiOld) {
							fireNetworkWifiUp = true;
						}
					}
					else {
						if (hasNetworkWifiOld) {
							fireNetworkWifiDown = true;
						}
					}
				}
				else {
					// No network means no Wifi either, so the cached flag is cleared too.
					hasNetworkWifi = false;
					if (hasNetworkWifiOld) {
						fireNetworkWifiDown = true;
					}
				}
			}

			// At most one network event and one Wifi event fire per broadcast. Network events
			// always go out before Wifi events.
			if (fireNetworkUp) {
				fireNetworkUp();
			}
			else if (fireNetworkDown) {
				fireNetworkDown();
			}

			if (fireNetworkWifiUp) {
				fireNetworkWifiUp();
			}
			else if (fireNetworkWifiDown) {
				fireNetworkWifiDown();
			}
		}
	}

	/* service on/off */
	private static synchronized void startTracking(final Context context) {
		// Repeat calls are ignored while tracking. This keeps the component setting from being
		// rewritten and the caches from being reset.
		if (!isTracking) {
			final ComponentName name = new ComponentName(context, NetworkStatusTracker.class);
			// The receiver gets broadcasts only while its component is enabled. DONT_KILL_APP
			// keeps the running process alive across the change.
			context.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			// The cache may be stale from before tracking began, so the next query must run fresh.
			isNetworkTested = false;
			isNetworkWifiTested = false;
			isTracking = true;
		}
	}

	private static synchronized void stopTracking(final Context context) {
		if (isTracking) {
			final ComponentName name = new ComponentName(context, NetworkStatusTracker.class);
			context.getPackageManager().setComponentEnabledSetting(name, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
			// The caches stay as they are, but with isTracking false the one-argument queries
			// bypass them.
			isTracking = false;
		}
	}

}
