package de.evlator.net;

/** This adapter supplies empty implementations of all methods defined by the INetworkListener interface.
 * Subclasses can override one or more of these methods to listen for events they are interested in.
 * @see INetworkListener
 * @see NetworkStatusTracker#addListener(Context, INetworkListener)
 * @see NetworkStatusTracker#removeListener(Context, INetworkListener)
 */
public abstract class NetworkAdapter implements INetworkListener {

	/**
	 * Empty on purpose, so subclasses only override the callbacks they need; the same applies to
	 * onNetworkDown.
	 */
	public void onNetworkUp() {
		// do nothing
	}

	public void onNetworkDown() {
		// do nothing
	}

}
