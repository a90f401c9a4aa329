/*
 * Receives a task's result, or notice that no network was available.
 */
package de.evlator.gwo.net;

import android.content.Context;

public interface NetworkCallback<T> {

	void onNetworkDown(Context context);
	void onResult(T result, boolean isModified);

}
