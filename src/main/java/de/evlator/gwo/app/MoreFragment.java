/*
 * Inflates the more screen and highlights the current language: the matching language label gets
 * white text and the other one semi-white. The bottom back button passes through to the activity's
 * back handling.
 */
package de.evlator.gwo.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.caltatec.gwo.R;
import de.evlator.ui.TextView;

public class MoreFragment extends AbstractFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRoot = inflater.inflate(R.layout.fragment_more, container, false);
		initFragmentView(savedInstanceState);
		return mRoot;
    }
    
	@Override
	protected void initFragmentView(Bundle savedInstanceState) {
		super.initFragmentView(savedInstanceState);

	    final String lang = Application.getApplication(getActivity()).getCurrentLanguage();
		final View engl = mRoot.findViewById(R.id.btnLanguageEnglishText);
		final View germ = mRoot.findViewById(R.id.btnLanguageGermanText);
		// Any language other than "en" highlights German; lang must not be null.
		if (lang.equals("en")) {
			if (engl instanceof TextView)
				((TextView)engl).setTextColor(getActivity().getResources().getColor(R.color.white));
				// Despite the indentation, this check runs whether or not the English label is a
				// TextView.
				if (germ instanceof TextView)
					((TextView)germ).setTextColor(getActivity().getResources().getColor(R.color.semi_white));
		} else {
			if (germ instanceof TextView)
				((TextView)germ).setTextColor(getActivity().getResources().getColor(R.color.white));
			if (engl instanceof TextView)
				((TextView)engl).setTextColor(getActivity().getResources().getColor(R.color.semi_white));
		}
	}

	/**
	 * bottom back clicked
	 */
	@Override
	protected void onBottomBackClick(View v) {
		getActivity().onBackPressed();
	}

}
