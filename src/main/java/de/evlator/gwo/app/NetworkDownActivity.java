/*
 * Popup activity shown while the network is down. It listens to NetworkStatusTracker between
 * onStart and onStop, and finishes itself on onNetworkUp or when onRetry finds the network up. The
 * static startActivity turns an application context into the Application's current activity, skips
 * the launch if this popup is already in front, and reposts itself to the main thread when called
 * from elsewhere. Back and close move the whole task to the background.
 */
package de.evlator.gwo.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import de.caltatec.gwo.R;
import de.evlator.net.INetworkListener;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.util.Log;

import java.lang.reflect.Method;

public class NetworkDownActivity extends Activity implements INetworkListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			Window win = getWindow();
			if (win != null) {
			    final Method setCloseOnTouchOutside;
				try {
					// Looked up by reflection on API 14 and later; any failure is ignored and the
					// window keeps its default touch-outside behaviour.
					setCloseOnTouchOutside = win.getClass().getMethod("setCloseOnTouchOutside", boolean.class);
				    setCloseOnTouchOutside.invoke(win, false);
				} catch (Throwable t) {
					// ignore
				}
			}
		}
		setContentView(R.layout.popup_networkdown);
	}

	@Override
	public void onBackPressed() {
		// SendToBack => app is minimized
		moveTaskToBack(true);
		// The task is moved back before the default handling finishes this popup.
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// add check
		NetworkStatusTracker.addListener(this, this);
	}

	@Override
	protected void onStop() {
		// remove check
		NetworkStatusTracker.removeListener(this, this);
		super.onStop();
	}

	@Override
	public void onNetworkDown() {
	}
	
	@Override
	public void onNetworkUp() {
		finish();
	}

	public void onRetry(View view) {
		// When the network is still down the popup stays open.
		final boolean networkUp = NetworkStatusTracker.isNetworkUp(this, true);
		if (networkUp)
			finish();
	}
	public void onClose(View view) {
		// SendToBack => app is minimized
		moveTaskToBack(true);
		finish();
	}

	/**
	 * isDestroyed exists only from API 17, so it is wrapped here and called only behind the SDK
	 * check.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private static boolean isDestroyed_JellyBeanMR1(final Activity activity) {
		return activity.isDestroyed();
	}
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	public static void startActivity(Context context) {
		if (context != null) {
			// An application context cannot start an activity without a new-task flag, so the
			// launch is moved to the activity the Application reports. If that activity is
			// missing, finishing or destroyed, the launch is given up.
			if (context == context.getApplicationContext()) {
				if (context instanceof Application) {
					final Activity activity = ((Application)context).getActivity();
					if (activity instanceof NetworkDownActivity) {
						// ignore
						return;
					} else if ((activity != null) && !activity.isFinishing()) {
						// a destroyed activity cannot start another one
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && isDestroyed_JellyBeanMR1(activity)) {
							Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
							return;
						}

						context = activity;
					} else {
						Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
						return;
					}
				} else {
					Log.w(NetworkDownActivity.class, "seen context as application context (no recovery possible)");
					return;
				}
			} else if (context instanceof NetworkDownActivity) {
				// ignore
				return;
			}

			// Activities are started on the main thread. From any other thread the call is posted
			// to the main looper and runs again there, repeating all checks.
			if (context.getMainLooper().getThread() != Thread.currentThread()) {
				final Context pContext = context;
				new Handler(context.getMainLooper()).post(new Runnable() {

					@Override
					public void run() {
						startActivity(pContext);
					}
				});
			} else {
				context.startActivity(new Intent(context, NetworkDownActivity.class));
			}
		}
	}

}
