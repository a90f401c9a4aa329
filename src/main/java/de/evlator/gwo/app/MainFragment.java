/*
 * Builds the start screen. The layout is inflated into mRoot, the shared base wiring runs on it,
 * and a "Start" page view is recorded.
 */
package de.evlator.gwo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caltatec.gwo.R;

/**
 * The dashboard: one entry per GWOViewEnum, each routed by MainActivity.onNavigationItemClick.
 */
public class MainFragment extends AbstractFragment
{
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mRoot = inflater.inflate(R.layout.fragment_main, container, false);
		// mRoot has to be assigned first, because initFragmentView looks for the bottom back bar
		// inside it.
		initFragmentView(savedInstanceState);
		trackPageView("Start", null);
		return mRoot;
	}

	@Override
	protected void onBottomBackClick(View v)
	{
		// The back bar does the same as the system back key.
		getActivity().onBackPressed();
	}
}
