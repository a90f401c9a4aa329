package de.evlator.gwo.app;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import de.caltatec.gwo.R;
import de.evlator.net.NetworkStatusTracker;
import de.evlator.ui.dialog.NetworkDownDialog;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.util.List;
import java.util.Set;

/**
 * Web view client for gwo app
 * 
 */
public class GWOWebViewClient extends WebViewClient
{
	/**
	 * Set to visible in onPageStarted and hidden in onPageFinished, which also runs after an error
	 * has loaded about:blank.
	 */
	private ProgressBar	mProgressBar;
	private MainActivity mActivity;
	/**
	 * Static, so the gallery id outlives this client instance; it is passed along when an image is
	 * opened.
	 */
	private static String mLastFotoGalleryId = "";

	/**
	 * The activity must be a MainActivity, or the cast throws.
	 */
	public GWOWebViewClient(Activity activity, ProgressBar prgrsBar)
	{
		mActivity = (MainActivity) activity;
		mProgressBar = prgrsBar;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		Log.d(GWOWebViewClient.class, ".onPageStarted() url: " + url);

		mProgressBar.setVisibility(View.VISIBLE);

	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String pUri)
	{
		Log.d(GWOWebViewClient.class, ".shouldOverrideUrlLoading() url: " + pUri);
		if (pUri != null)
		{
			if (pUri.startsWith("pit://"))
			{

				view.stopLoading();
				Uri lUri = Uri.parse(pUri);

				if (pUri.substring(6).contains("openoverlay"))
				{
					mActivity.showOverlaySearchPlayerAlphabetGrid( lUri.getQueryParameter("filterData") );
					return true;
				}
				
				if (pUri.substring(6).contains("tickets/order?"))
				{
					String price = Uri.parse(pUri).getQueryParameter("price");
					String date = Uri.parse(pUri).getQueryParameter("date");
					String dateen = Uri.parse(pUri).getQueryParameter("dateen");
					mActivity.onTicketsPerMailClick(price, date, dateen);
					return true;
				}

				if (pUri.substring(6).contains("tickets/directcall?"))
				{
					String number = Uri.parse(pUri).getQueryParameter("hotline");

					// A leading space before 49 is turned into a plus sign, so " 4912345" becomes
					// "+4912345".
					if ((number != null) && (!number.isEmpty()) && (number.startsWith(" 49")))
					{
						number = "+" + number.substring(1);
					}
					mActivity.onTicketsPerDirektCallClick(number);
					return true;
				}

				if (pUri.substring(6).contains("showimage?"))
				{
					mActivity.onFotoClicked( Uri.parse(pUri).getQueryParameter("image"), mLastFotoGalleryId ) ;
					return true;
				}

				if (pUri.contains("media/fotos/details"))
				{
					String ID = Uri.parse(pUri).getQueryParameter("id");
					if ((ID != null) && (!ID.isEmpty()) )
					{
						mLastFotoGalleryId = ID;
					}					
				}
				else
				{
					mLastFotoGalleryId = "";
				}

				// The scheme is replaced by the base_url string, formatted with "/" as its
				// argument, and the result is loaded in the same view.
				pUri = pUri.replace("pit://", mActivity.getString(R.string.base_url, "/"));

				boolean lSuccess = true;
				if ( lSuccess )
				{
					view.loadUrl(pUri);
					return true;
				}

				return false;
			}
			else if (pUri.startsWith("mailto") || pUri.contains("tools.google.com/dlpage/gaoptout"))
			{
				// start mail client or disable google analytics
				Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pUri));

				// A broadcast receiver is tried first and an activity second. Failures are only
				// logged, and true is still returned, so the WebView itself never loads these
				// URLs.
				lIntent.putExtra(Browser.EXTRA_APPLICATION_ID, mActivity.getPackageName());

				try
				{
					List<ResolveInfo> lReceiver = mActivity.getPackageManager().queryBroadcastReceivers(lIntent, 0);
					if ((lReceiver != null) && !lReceiver.isEmpty())
					{
						// send internally
						mActivity.sendBroadcast(lIntent);
						return true;
					}
				}
				catch (Throwable t)
				{
					// try fallback
					Log.e(this, t);
				}

				// no receiver, open as activity
				try
				{
					mActivity.startActivity(lIntent);
				}
				catch (Throwable t)
				{
					Log.e(this, t);
				}

				return true;
			}
		}

		// on-override
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		Log.d(GWOWebViewClient.class, ".onPageFinished() url: " + url);
		if (!"about:blank".equals(url))
		{
			String lHint = null;

			// Query parameters are joined as "name=value" pairs separated by commas, for example
			// "id=5,page=2", and passed to trackPageView as the hint.
			Set<String> lParameter = Uri.parse(url).getQueryParameterNames();
			if ((lParameter != null) && (lParameter.size() > 0))
			{
				StringBuilder lBuffer = new StringBuilder();
				for (String lName : lParameter)
				{
					if (lBuffer.length() > 0)
						lBuffer.append(",");
					lBuffer.append(lName + "=").append(Uri.parse(url).getQueryParameter(lName));
				}
				lHint = lBuffer.toString();
			}

			Application application = (Application) mActivity.getApplicationContext();
			// trackPageView reduces http and https URLs to their path and skips a repeat of the
			// same path with the same hint.
			application.trackPageView(GWOWebViewClient.class.getSimpleName(), url, lHint);

			// store url in memory
			mActivity.saveUrl(url);
		}

		mProgressBar.setVisibility(View.GONE);

		// The style is injected again after every load, because a reload drops the injected node.
		if (!TextUtils.isEmpty(url) && url.contains("livescoring.html"))
		{
			// hide website navigation
			view.loadUrl("javascript:(function() { var styleNode = document.createElement('style');"
					+ "  styleNode.type = 'text/css';"
					+ "  styleNode.innerHTML = ' div.navContainer{visibility:hidden;} ';"
					+ " document.getElementsByTagName('head')[0].appendChild(styleNode);})()");
		}
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm)
	{
		Log.e(this, "onReceivedHttpAuthRequest(...)");
	}

	@Override
	public void onReceivedError(final WebView view, int errorCode, String description, final String failingUrl)
	{
		Log.d(this, ".onReceivedError(" + errorCode + ", \"" + description + "\", \"" + failingUrl + "\")");
		// an error of the page itself always blanks the view, an error of
		// another resource only if the network is down
		final Context context = view.getContext();
		// Starts as true, so a null failingUrl, or an error of the page itself, always blanks the
		// view.
		boolean lCheckFailed = true;
		if (failingUrl != null)
		{
			// The failing URL counts as the page itself when it starts with the original or
			// current URL, as chosen by Helper.selectNotNull.
			String lProcess = Helper.selectNotNull(view.getOriginalUrl(), view.getUrl());
			if ((lProcess != null) && !failingUrl.startsWith(lProcess))
			{
				lCheckFailed = false;
			}
		}

		// check network is down.
		if (!lCheckFailed)
		{
			lCheckFailed = NetworkStatusTracker.isNetworkDown(context, true);
		}

		if (lCheckFailed)
		{
			// clear the view and offer a reload
			view.stopLoading();
			view.loadUrl("about:blank");

			NetworkDownDialog.Builder builder = new NetworkDownDialog.Builder(context);
	        builder.setPositiveButton (new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int id)
                {
                	// The retry only reloads and closes the dialog while the network is up;
                	// otherwise the dialog stays open.
                	if (NetworkStatusTracker.isNetworkUp(context))
        			{
                		view.loadUrl(failingUrl);
        				dialog.cancel();
        			}
                }
            });

	        builder.create().show();
		}
	}
}
