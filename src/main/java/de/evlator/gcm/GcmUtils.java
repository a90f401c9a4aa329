package de.evlator.gcm;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.iid.InstanceID;

import de.evlator.util.Log;

/**
 * Push registration: checks that the push service is there and gets a token for the app's
 * sender id, keeping the token it got.
 */
public final class GcmUtils
{
	/**
	 * Sender id the tokens are requested for; set by the application before it registers.
	 */
	public static String DEFAULT_SENDER_ID;

	private static final String PREFERENCES = "gcm";
	private static final String PROP_TOKEN = "token";

	public interface Callback
	{
		/**
		 * Called on the main thread with the new token, or null when none could be had.
		 */
		void onGcmRegistrationResult(String token);
	}

	private GcmUtils()
	{
	}

	public static boolean checkPlayServices(Context context)
	{
		// Only SUCCESS counts; any other result, even one the user could resolve, reports the
		// service as unavailable.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
	}

	/**
	 * Returns the token kept from an earlier registration, or null.
	 */
	public static String getToken(Context context)
	{
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROP_TOKEN, null);
	}

	/**
	 * Gets a token off the main thread, keeps it and hands it to the callback on the main thread.
	 */
	public static void registerInBackground(final Context context, final Callback callback)
	{
		// Created on the calling thread so that the result always reaches the main looper,
		// whichever thread calls this.
		final Handler main = new Handler(context.getMainLooper());
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String token = null;
				try
				{
					// Blocking call, hence the worker thread; any exception leaves token null, and
					// then nothing is stored.
					token = InstanceID.getInstance(context).getToken(DEFAULT_SENDER_ID, "GCM");
					// commit writes synchronously, which is acceptable here because this runs off
					// the main thread.
					context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(PROP_TOKEN, token).commit();
				}
				catch (Exception e)
				{
					Log.e(GcmUtils.class, e);
				}
				// The callback runs on every path, with null after a failure.
				final String result = token;
				main.post(new Runnable()
				{
					@Override
					public void run()
					{
						callback.onGcmRegistrationResult(result);
					}
				});
			}
		}, "GcmRegistration").start();
	}
}
