package de.evlator.net;

/** This interface declares the callbacks used by clients to track the status of the WIFI/WLAN connection.
 * @see NetworkStatusTracker
 */
public interface INetworkWifiListener {

	/** This callback is called by the NetworkStatusTracker whenever the WIFI network is [re]connected. */
	void onNetworkWifiUp();

	/** This callback is called by the NetworkStatusTracker whenever the WiFi/WLAN network is disconnected. */
	void onNetworkWifiDown();

}
