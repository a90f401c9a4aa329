package de.evlator.net;

/** This interface declares the callbacks used by clients to track the status of the network connection.
 * @see NetworkStatusTracker
 */
public interface INetworkListener {

	/** This callback is called by the NetworkStatusTracker whenever the network is [re]connected. */
	void onNetworkUp();

	/** This callback is called by the NetworkStatusTracker whenever the network is disconnected. */
	void onNetworkDown();

}
