/*
 * Displays a web page in a WebView with a progress bar driven by GWOWebViewClient. init(url) must
 * be called before the view is created, because initFragmentView loads the stored url only on
 * first creation and otherwise restores the WebView's saved page and history. The bottom back
 * button is routed to MainActivity.onBackPressed, while canGoBack and goBack expose the WebView's
 * own history.
 */
package de.evlator.gwo.app;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import de.caltatec.gwo.R;
import de.evlator.ui.WebView;

public class WebViewFragment extends AbstractFragment
{
		private ProgressBar mProgressBar;
		private WebView mWebView;
		private String url = null;

		@SuppressLint("SetJavaScriptEnabled")
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
				mRoot = inflater.inflate(R.layout.fragment_webview, container, false);

				// initFragmentView reads mRoot, so mRoot has to be assigned before this call.
				initFragmentView(savedInstanceState);

				return mRoot;
		}

		protected void initFragmentView(Bundle savedInstanceState)
		{
				super.initFragmentView(savedInstanceState);

				mProgressBar = (ProgressBar) mRoot.findViewById(R.id.progress_bar);

				mWebView = (WebView) mRoot.findViewById(R.id.webView);
				mWebView.setWebViewClient(new GWOWebViewClient(getActivity(), mProgressBar));

				// On recreation the saved state brings back the page and its history rather than
				// reloading url.
				if (savedInstanceState != null)
				{
						mWebView.restoreState(savedInstanceState);
				}
				else
				{
						loadUrl(url);
				}
		}


		@Override
		protected void onBottomBackClick(View v)
		{
				MainActivity activity = (MainActivity)getActivity();
				activity.onBackPressed();
		}


		public void onSaveInstanceState(Bundle outState)
		{
				super.onSaveInstanceState(outState);

				// mWebView is still null when the state is saved before onCreateView has run.
				if (mWebView != null)
				{
						mWebView.saveState(outState);
				}
		}

		/**
		 * Only stores the url; it is loaded on the next initFragmentView that has no saved state.
		 */
		public void init(String url)
		{
				this.url = url;
		}

		public void loadUrl(String url)
		{
				// A null url loads an empty page instead of passing null to the WebView.
				String s = (url == null) ? "about:blank" : url;

				mWebView.loadUrl(s);
		}


		public boolean canGoBack()
		{
				return mWebView.canGoBack();
		}

		public void goBack()
		{
				mWebView.goBack();
		}
}
