package de.evlator.gwo.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import de.caltatec.gwo.R;
import de.evlator.gcm.GcmUtils;
import de.evlator.gwo.net.NetworkCallback;
import de.evlator.gwo.net.NetworkManager;
import de.evlator.gwo.net.RequestHandler;
import de.evlator.net.http.HttpClient;
import de.evlator.util.FileManager;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The application, holds global state such as tracking, language and cloud
 * messaging registration.
 */
public class Application extends android.app.Application
{
	/**
	 * Runs once when the class loads, before onCreate, so the sender id is in place before
	 * ensureGoogleCloudMessaging registers.
	 */
	static
	{
		// sender id used for google cloud messaging registration
		GcmUtils.DEFAULT_SENDER_ID = "YOUR_GCM_SENDER_ID";

		// set the minimal logging levels
		Log.LOGLEVEL_MINIMUM = Log.WARN;
	}

	public static final String			LANGUAGE_ID_GER									= "de";
	public static final String			LANGUAGE_ID_EN									= "en";

	protected static final String		PROP_TRACKING									= "tracking";
	protected static final String		PROP_LANGUAGE									= "language";

	protected static final String		PREFERENCES										= "activity";

	private boolean						aTrackingEnabled;
	private String						aAppVersion;
	private boolean						aAppVersionLookedUp;

	private Tracker						aGoogleAnalyticsTrackerNG;
	private Activity					aActivity;

	private String						aGoogleAnalyticsLastPageView, aGoogleAnalyticsLastPageViewHint;
	private String						aGoogleCloudMessagingToken;

	private boolean						aGoogleCloudMessagingRegistering;
	private boolean						aGoogleCloudMessagingTokenSent;
	private boolean						aGoogleCloudMessagingTokenSending;

	private boolean						aSystemLanguageChanged							= false;
	private boolean						aNetworkDownIsKnown								= false;

	private RequestHandler	aRequestHandler;

	@Override
	public void onCreate()
	{
		super.onCreate();

		// the app's own folder becomes the root of the file cache
		FileManager.prepareInstance(this);

		// load tracking preference
		aTrackingEnabled = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(PROP_TRACKING, true);

		// The system language is passed as given (for example "fr"); setLanguageIfNeeded stores
		// anything other than "de" as "en".
		String code = Locale.getDefault().getLanguage();

		// With a stored language, that language is applied to the resources. On first start
		// nothing is stored, so the system language is only saved and the configuration is left as
		// it is.
		setLanguageIfNeeded(code, false, true);

		HttpClient.initialize(this);

		// Initialize google analytics tracker new generation...
		String id = getString(R.string.analytics_google_analytics_account_ng);
		// Without an account id no tracker is created, and trackPageView then sends nothing.
		if ((id != null) && id.length() > 0)
		{
			GoogleAnalytics lAnalytics = GoogleAnalytics.getInstance(this);
			lAnalytics.setLocalDispatchPeriod(60);

			// Opt-out is not set here when tracking is off. Hits are still withheld because
			// trackPageView checks aTrackingEnabled.
			if (aTrackingEnabled)
				lAnalytics.setAppOptOut(false);

			aGoogleAnalyticsTrackerNG = lAnalytics.newTracker(id);
			// Set on every new tracker before any hit is sent.
			aGoogleAnalyticsTrackerNG.setAnonymizeIp(true);
		}

		// initialize google cloud messageing
		ensureGoogleCloudMessaging();

		// create RequestHandler
		aRequestHandler = new RequestHandler(this);
	}

	/**
	 * Returns the current requesthandler object
	 * 
	 * @param pContext
	 *          application or any context of it
	 * @return requesthandler object
	 */
	public static RequestHandler getRequestHandler (Context pContext)
	{
		// Any context is mapped to the application context. The cast below assumes the application
		// class is this one.
		if ((pContext instanceof Application) == false)
		{
			pContext = pContext.getApplicationContext();
		}

		// Returns null if called before onCreate has created the handler.
		return ((Application) pContext).getRequestHandler ();
	}
	
	/**
	 * Returns the current RequestHandler
	 * @return requesthandler object
	 */
	public RequestHandler getRequestHandler ()
	{
		return aRequestHandler;
	}


	/**
	 * Returns the global application
	 * 
	 * @param context
	 *          application or any context of it
	 * @return the application
	 */
	public static Application getApplication(Context context)
	{
		if ((context instanceof Application) == false)
		{
			context = context.getApplicationContext();
		}

		return ((Application) context);
	}

	/**
	 * Returns the version of the application (same as version name).
	 * 
	 * @return version name
	 */
	public String getAppVersion()
	{
		// The flag is set even when the lookup throws, so a failed lookup is cached as null and is
		// not retried.
		if (!aAppVersionLookedUp)
		{
			synchronized (this)
			{
				if (!aAppVersionLookedUp)
				{
					try
					{
						aAppVersion = Helper.selectNotEmpty(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
					}
					catch (Throwable t)
					{
						Log.e(this, t);
					}
					aAppVersionLookedUp = true;
				}
			}
		}
		return aAppVersion;
	}

	/**
	 * Changes the application language (global language key, de or en)
	 * 
	 * @param pKey
	 *          new langauge (key)
	 * @param setLangIndependentOfActivity
	 *          restarts the current activity after the language was changed
	 * @param loadPreviousLangIfUserSetIt
	 *          applies the stored language instead, if one was stored
	 */
	public synchronized void setLanguageIfNeeded(String pKey, boolean setLangIndependentOfActivity, boolean loadPreviousLangIfUserSetIt)
	{
		Log.d(this, "setLanguageIfNeeded(...) code: " + pKey);
		SharedPreferences prefs = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		// The stored value is only ever "de" or "en", because of the mapping below.
		String oldCode = prefs.getString(PROP_LANGUAGE, null);

		// A stored choice wins over pKey, and neither the preference nor the activity is touched
		// in that case.
		if(loadPreviousLangIfUserSetIt && oldCode != null)
		{
			// set language to previous set language
			Resources lResourcen = getResources();
			Configuration lConfig = lResourcen.getConfiguration();
			lConfig.locale = oldCode.equals(LANGUAGE_ID_GER) ? Locale.GERMAN : Locale.ENGLISH;
			lResourcen.updateConfiguration(lConfig, null);
		}
		else
		{
			// Compares against the raw key. For example, with "en" stored and pKey "fr", this
			// branch runs on every call: it rewrites "en" and reapplies the English configuration.
			if ((oldCode == null) || !oldCode.equals(pKey))
			{
				Log.d(this, "setLanguageIfNeeded(...) update language to: " + pKey);
				prefs.edit().putString(PROP_LANGUAGE, pKey.equals(LANGUAGE_ID_GER) ? LANGUAGE_ID_GER : LANGUAGE_ID_EN).apply();

				// On first storage (nothing stored yet) the configuration is not changed and no
				// activity is restarted.
				if (oldCode != null)
				{
					Log.d(this, "setLanguageIfNeeded(...) setConfiguration");

					// set application language
					Resources lResourcen = getResources();
					Configuration lConfig = lResourcen.getConfiguration();
					lConfig.locale = pKey.equals(LANGUAGE_ID_GER) ? Locale.GERMAN : Locale.ENGLISH;
					lResourcen.updateConfiguration(lConfig, null);

					// forward language update
					if (setLangIndependentOfActivity)
					{
						// Only these two activity types are restarted. Any other current activity
						// keeps its old resources until it is recreated.
						if (getActivity() instanceof MainActivity)
						{
							((MainActivity) getActivity()).restartActivity();
						}
						else if (getActivity() instanceof SplashActivity)
						{
							((SplashActivity) getActivity()).restartActivity();
						}
					}
				}
			}
		}
	}

	/**
	 * Returns the current language code.
	 * 
	 * @return language code
	 */
	public String getCurrentLanguage()
	{
		String code = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROP_LANGUAGE, null);
		// Falls back to English when no language has been stored yet.
		return code != null ? code : LANGUAGE_ID_EN;
	}

	/**
	 * Indicates if tracking is enabled or not.
	 * 
	 * @return true in case of enabled tracking
	 */
	public boolean isTrackingEnabled()
	{
		return aTrackingEnabled;
	}

	/**
	 * Enables or disabled tracking and returns true if the status was changed by
	 * this call.
	 * 
	 * @param pEnabled
	 * @return true if the status was changed
	 */
	public synchronized boolean setTrackingEnabled(boolean pEnabled)
	{
		// Returns false and writes nothing when the state is unchanged.
		boolean lChanged = aTrackingEnabled != pEnabled;
		if (lChanged)
		{
			aTrackingEnabled = pEnabled;

			// commit writes synchronously, so the stored flag is on disk before this method
			// returns. Enabled is stored as an absent key, which onCreate reads back as true.
			if(pEnabled)
			{
				// enabled is the default, so the stored flag is removed
				getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(PROP_TRACKING).commit();
			}
			else
			{
				getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(PROP_TRACKING, false).commit();
			}

			// Opt-out only matters when a tracker was created in onCreate.
			if (aGoogleAnalyticsTrackerNG != null)
			{
				GoogleAnalytics lAnalytics = GoogleAnalytics.getInstance(this);
				lAnalytics.setAppOptOut(!pEnabled);
			}
		}

		return lChanged;
	}

	/**
	 * Tracks a page view.
	 * 
	 * @param pClassName
	 * @param pPageview
	 * @param pInfo
	 */
	public void trackPageView(String pClassName, String pPageview, String pInfo)
	{
		if ((pPageview != null) && (pPageview.length() > 0))
		{
			// http and https URLs are reduced to their path; other absolute URLs fall through and
			// get a leading slash prepended.
			if (pPageview.startsWith("http://") || pPageview.startsWith("https://"))
			{
				pPageview = Uri.parse(pPageview).getPath();
			}
			else if (pPageview.charAt(0) != '/')
			{
				// Example: "news" becomes "/news".
				pPageview = "/" + pPageview;
			}

			// A duplicate is the same path with the same info, where both infos are null or both
			// are equal. Example: "/news" with "id=3" twice in a row is reported only once.
			if(pPageview.equals(aGoogleAnalyticsLastPageView)
					&& ((aGoogleAnalyticsLastPageViewHint == null) || aGoogleAnalyticsLastPageViewHint.equals(pInfo))
					&& ((aGoogleAnalyticsLastPageViewHint != null) || (pInfo == null)))
			{
				Log.w(MainActivity.class.getSimpleName(), pClassName + " .trackPageView(" + pPageview + ", " + pInfo + ") [DUPLICATE]");
			}
			else
			{
				// The last view is remembered even when tracking is off, so duplicates are
				// suppressed the same way in both states.
				aGoogleAnalyticsLastPageView = pPageview;
				aGoogleAnalyticsLastPageViewHint = pInfo;

				if (aTrackingEnabled && (aGoogleAnalyticsTrackerNG != null))
				{
					if ((pInfo != null))
					{
						// Example: "/news" with info "id=3" is sent as screen name "/news, id=3".
						pPageview += ", " + pInfo;
					}

					aGoogleAnalyticsTrackerNG.setScreenName(pPageview);
					aGoogleAnalyticsTrackerNG.send(new HitBuilders.AppViewBuilder().build());
					Log.d(MainActivity.class.getSimpleName(), pClassName + " .trackPageView(" + pPageview + ")");
				}
			}
		}
		else if (pPageview == null)
		{
			Log.w(MainActivity.class.getSimpleName(), pClassName + " .trackPageView(null, " + pInfo + ")");
		}
		else
		{
			Log.w(MainActivity.class.getSimpleName(), pClassName + " .trackPageView(<empty>, " + pInfo + ")");
		}
	}

	/**
	 * Ensures the google cloud messageing.
	 */
	public void ensureGoogleCloudMessaging()
	{
		// A known token is re-submitted so that an unsent token is retried.
		if (aGoogleCloudMessagingToken == null)
		{
			if (GcmUtils.checkPlayServices(this))
			{
				String token = GcmUtils.getToken(this);
				if (token == null)
				{
					synchronized (this)
					{
						// The flag allows only one background registration at a time. The callback
						// clears it, and on a null result nothing is stored, so a later call
						// registers again.
						if (!aGoogleCloudMessagingRegistering)
						{
							aGoogleCloudMessagingRegistering = true;

							GcmUtils.registerInBackground(this, new GcmUtils.Callback()
							{
								@Override
								public void onGcmRegistrationResult(String token)
								{
									synchronized (Application.this)
									{
										aGoogleCloudMessagingRegistering = false;

										if (token != null)
											updateGoogleCloudMessagingToken(token);
									}
								}
							});
						}
					}
				}
				else
				{
					updateGoogleCloudMessagingToken(token);
				}
			}
		}
		else
		{
			updateGoogleCloudMessagingToken(aGoogleCloudMessagingToken);
		}
	}

	private synchronized void updateGoogleCloudMessagingToken(String token)
	{
		// A new token must be sent even if an earlier one was already confirmed.
		if (!Helper.equals(aGoogleCloudMessagingToken, token))
		{
			aGoogleCloudMessagingToken = token;
			aGoogleCloudMessagingTokenSent = false;
		}

		// At most one send request is in flight. The sending flag is cleared in both callbacks so
		// a later call can retry.
		if (!aGoogleCloudMessagingTokenSent && !aGoogleCloudMessagingTokenSending)
		{
			aGoogleCloudMessagingTokenSending = true;

			NetworkManager.downloadJson(this, "get", Uri.parse(getString(R.string.url_register_gcm)).buildUpon().appendQueryParameter("system", "sampletournament")
					.appendQueryParameter("token", token).toString(), new NetworkCallback<String>()
			{
				// Captures the token current when the request was built, so a reply for a token
				// that has since been replaced does not mark the new one as sent.
				String token = aGoogleCloudMessagingToken;

				@Override
				public void onResult(String pResult, boolean pFallback)
				{
					synchronized (Application.this)
					{
						// check result
						boolean lSuccess = false;
						if (pResult != null)
						{
							try
							{
								// Only a JSON reply with "success" equal to 1 counts. A missing
								// field, any other value or an unparsable body leaves the token
								// unsent.
								lSuccess = (new JSONObject(pResult).optInt("success", 0) == 1);
							}
							catch (JSONException t)
							{
								Log.e(this, t);
							}
						}

						// check success
						if (lSuccess && token.equals(aGoogleCloudMessagingToken))
						{
							aGoogleCloudMessagingTokenSent = true;
						}

						aGoogleCloudMessagingTokenSending = false;
					}
				}

				@Override
				public void onNetworkDown(Context pContext)
				{
					// Only the in-flight flag is cleared; the sent flag stays false, so the next
					// ensureGoogleCloudMessaging call sends again.
					aGoogleCloudMessagingTokenSending = false;
				}
			});
		}
	}

	public void setNetworkDownIsKnown(boolean _newState)
	{
		aNetworkDownIsKnown = _newState;
	}

	public boolean getNetworkDownIsKnown()
	{
		return aNetworkDownIsKnown;
	}

	/**
	 * Returns name and version of the app
	 * 
	 * @return name and version
	 */
	public String getAppNameAndVersion()
	{
		return "Sample Tournament Android App" + "(" + getAppVersion() + ")";
	}

	/**
	 * Assigns an activity to this application
	 * @param act new activity
	 */
	public void setActivity(Activity act){
		aActivity = act;
	}
	
	/**
	 * 
	 * @return the assigned activity
	 */
	public Activity getActivity(){
		return aActivity;
	}

	@Override
	public void onConfigurationChanged(Configuration pNewConfig)
	{
		Log.d(this, "onConfigurationChanged(...) new Systemlanguage: " + pNewConfig.locale.getLanguage());
		super.onConfigurationChanged(pNewConfig);
		
		// The flag stays set until a caller resets it through setSystemLanguageHasChanged(false).
		setSystemLanguageHasChanged(true);
		
	}
	
	public boolean hasSystemLanguageChanged()
	{
		return aSystemLanguageChanged;
	}

	public void setSystemLanguageHasChanged(boolean pHasChanged) 
	{
		aSystemLanguageChanged = pHasChanged;
	}
}
