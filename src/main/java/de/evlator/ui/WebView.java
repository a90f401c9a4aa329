package de.evlator.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's web view: JavaScript on, as the tournament pages and the injected styles need it.
 */
public class WebView extends android.webkit.WebView {

	public WebView(Context context) {
		this(context, null);
	}

	@SuppressLint("SetJavaScriptEnabled")
	public WebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Applies to every instance, including those inflated from layouts.
		getSettings().setJavaScriptEnabled(true);
	}
}
