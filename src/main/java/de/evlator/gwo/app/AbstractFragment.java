package de.evlator.gwo.app;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;

import de.caltatec.gwo.R;

/**
 * Base of the app's screens: holds the inflated root, wires the bottom back bar and tracks page
 * views through the application.
 */
public abstract class AbstractFragment extends Fragment
{
	/**
	 * The inflated layout; subclasses set it before calling initFragmentView.
	 */
	protected View mRoot;

	/**
	 * Wires the bottom back bar of mRoot, if the layout has one, to onBottomBackClick.
	 */
	protected void initFragmentView(Bundle savedInstanceState)
	{
		// Skipped when mRoot is not set yet or the layout has no back bar.
		View back = (mRoot != null) ? mRoot.findViewById(R.id.bottom_bar_back) : null;
		if (back != null)
		{
			back.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					onBottomBackClick(v);
				}
			});
		}
	}

	protected abstract void onBottomBackClick(View v);

	protected void trackPageView(String pPageview, String pInfo)
	{
		// Skipped while detached, because the application is reached through the activity.
		if (getActivity() != null)
		{
			// Page views are tagged with the name of the concrete subclass.
			Application.getApplication(getActivity()).trackPageView(getClass().getSimpleName(), pPageview, pInfo);
		}
	}
}
