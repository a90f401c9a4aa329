/*
 * Hosts the app's single screen and routes every navigation request into one content frame, either
 * as a native fragment or as a web page shown in a web view fragment. Fragment changes go through
 * the loadFragment overloads, and web pages go through loadUrl or loadWebViewFragment. A list of
 * visited URLs is kept in step with the fragment back stack, and onBackPressed reads both to
 * decide whether Back moves within the web view or leaves it. The class also manages an overlay
 * frame (the player A–Z picker), a sliding short-message bar, one error dialog at a time, and mail
 * or dial intents for ticket orders.
 */
package de.evlator.gwo.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import de.caltatec.gwo.R;
import de.evlator.graphics.BitmapCache;
import de.evlator.gwo.model.GWOViewEnum;
import de.evlator.gwo.model.UrlHistoryItem;
import de.evlator.ui.animation.AnimationAdapter;
import de.evlator.ui.animation.TranslateAnimationUtils;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Log;

import java.util.ArrayList;

public class MainActivity extends Activity
{

	/**
	 * Each tag serves as the fragment tag and also as the back stack entry name, because the
	 * non-clearing loads call addToBackStack(fragTag). onBackPressed and onShowGWOView identify
	 * the top screen by comparing entry names with these constants.
	 */
	private static final String FRAGMENT_MAIN = "fragment_main";

	private static final String FRAGMENT_RESULTS = "fragment_results";

	private static final String FRAGMENT_WEBVIEW = "fragment_webview";

	private static final String FRAGMENT_ROUTE = "fragment_route";

	private static final String FRAGMENT_CONTACT = "fragment_contact";

	private static final String FRAGMENT_MORE = "fragment_more";

	private static final String FRAGMENT_GALLERY = "fragment_gallery";

	View aBtnMenuVG;

	View aBtnMenuBG;

	/**
	 * A single slot is shared by onNetworkDown and alert, so only one of those dialogs can be open
	 * at a time. Each dismiss listener sets the slot back to null so the next dialog can be shown.
	 */
	private Dialog aErrorDialog;

	/**
	 * Holds the web pages visited, newest last. A new web view fragment adds an entry marked as
	 * the initial website. Later page loads inside that fragment add unmarked entries.
	 * onBackPressed walks back through unmarked entries and pops the fragment once it reaches the
	 * initial one.
	 */
	private ArrayList<UrlHistoryItem> urlHistory;

	private BitmapCache aBitmapCache;

	private boolean nav_open = false;

	private RelativeLayout aMainContent;

	/**
	 * Created lazily on first use and then reused. Because the same callback instance is always
	 * posted, removeCallbacks in setShortMessage can cancel a pending auto-clear before a new
	 * message is shown.
	 */
	private Handler mShortMessageHandler;

	private Runnable mShortMessageCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// After a system language change the layout is not built. The back stack and history are
		// cleared and the activity restarts, and restartActivity resets the flag so the new
		// instance takes the normal branch.
		if (Application.getApplication(this).hasSystemLanguageChanged())
		{
			clearBackStack();
			restartActivity();
		}
		else
		{
			setContentView(R.layout.activity_main_2017);
			aBitmapCache = BitmapCache.getInstance(getResources(), getMainLooper());
			Application.getApplication(this).setActivity(this);
			urlHistory = new ArrayList<UrlHistoryItem>();

			// The main fragment is added without addToBackStack, so it is the base of the frame.
			// While it shows, the back stack count is 0.
			getFragmentManager().beginTransaction().add(R.id.content_frame, new MainFragment(), FRAGMENT_MAIN).commit();

			aMainContent = (RelativeLayout) findViewById(R.id.mainContent);
		}
	}

	@Override
	protected void onDestroy()
	{
		// Null when onCreate took the restart branch, because the cache is only obtained in the
		// normal branch.
		if (aBitmapCache != null)
		{
			aBitmapCache.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onBackPressed()
	{
		// The order of checks is: an open overlay closes first. Next, a native fragment on top
		// gets default handling. Otherwise Back steps through the URL history of the web view on
		// top, or the empty back stack is handled.
		int _backStackCount = getFragmentManager().getBackStackEntryCount();

		FragmentManager.BackStackEntry _backStackEntry = null;

		if (_backStackCount > 0)
		{
			_backStackEntry = getFragmentManager().getBackStackEntryAt(_backStackCount - 1);

		}

		if (isOverlayShown())
		{
			hideOverlayFrame();
		}
		// WebView: try to go back step by step
		else if (_backStackEntry != null && !_backStackEntry.getName().equals(FRAGMENT_WEBVIEW))
		{
			Log.v(this, "onBackPressed(...) -> topFragment is not a webview, process default onBackPressed");
			// Pops the top fragment. If this uncovers a web view fragment, the newest history URL
			// is loaded into it again. loadUrl's saveUrl call adds nothing here because that URL
			// already matches the newest entry.
			super.onBackPressed();

			// if the new top fragment is the webview, load the last history url into it
			int _newBackStackCount = getFragmentManager().getBackStackEntryCount();
			if (_newBackStackCount > 0)
			{
				FragmentManager.BackStackEntry _newBackStackEntry = getFragmentManager().getBackStackEntryAt(_newBackStackCount - 1);

				if (_newBackStackEntry != null)
				{
					if (_newBackStackEntry.getName().equals(FRAGMENT_WEBVIEW))
					{
						Log.v(this, "onBackPressed(...) -> new topFragment is a webview, load top urlHistoryItem");
						loadUrl(urlHistory.get(urlHistory.size() - 1).getUrl());
					}
				}
			}
		}
		else
		{
			// step back in the url history unless the current entry is the initial website
			String _backUrl = urlHistory.size() > 1 ? urlHistory.get(urlHistory.size() - 2).getUrl() : null;
			if (_backUrl != null && !urlHistory.get(urlHistory.size() - 1).isInitialWebSite())
			{
				Log.v(this, "onBackPressed(...) -> urlHistory exists, move 1 back");
				goHistoryBack();
				// goHistoryBack already removed the entry being left, so the newest entry is now
				// the page to show. Passing it to saveUrl does not duplicate it, because it equals
				// the newest URL.
				loadUrl(urlHistory.get(urlHistory.size() - 1).getUrl());
			}
			else
			{
				goHistoryBack();

				super.onBackPressed();
			}

		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);

	}

	/**
	 * Hands the URL to any app that can view it. The app's package name is passed as the
	 * application id extra. Empty or null URLs are ignored, and a missing handler only logs and
	 * shows a toast.
	 */
	private void loadUrlExtern(@Nullable String url)
	{
		if (!TextUtils.isEmpty(url))
		{
			try
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				intent.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(intent);
			}
			catch (ActivityNotFoundException e)
			{
				Log.e(this, e);

				Toast.makeText(this, "Es konnte keine passende App f\u00fcr das \u00d6ffnen des Links gefunden werden.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Records the URL as a non-initial history entry first. If the web view fragment is on screen,
	 * the URL is loaded into it and no back stack entry is added. Otherwise a new web view
	 * fragment is pushed.
	 */
	private void loadUrl(String url)
	{
		saveUrl(url);
		WebViewFragment _webViewFrag = (WebViewFragment) getFragmentManager().findFragmentByTag(FRAGMENT_WEBVIEW);

		if (_webViewFrag != null && _webViewFrag.isVisible())
		{
			_webViewFrag.loadUrl(null);
			_webViewFrag.loadUrl(url);
		}
		else
		{
			loadWebViewFragment(url, null);
		}
	}

	/*
	 * Nav methods ################################################################################################
	 */

	public void onNavClicked(View view)
	{
	}

	/**
	 * Can be called from any thread. Off the main thread, the call is posted back to the UI thread
	 * with the same arguments. A null or blank message slides the bar out and empties it.
	 * Long.MAX_VALUE keeps a message until it is replaced. Any other duration schedules
	 * clearShortMessage after that many milliseconds.
	 */
	public synchronized void setShortMessage(final long iDuration, final String iMessage)
	{
		if (getMainLooper().getThread() != Thread.currentThread())
		{
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					setShortMessage(iDuration, iMessage);
				}
			});
		}
		else
		{
			if ((mShortMessageHandler != null) && (mShortMessageCallback != null))
			{
				// Cancels a clear scheduled by an earlier message, so it cannot hide this newer
				// one too early.
				mShortMessageHandler.removeCallbacks(mShortMessageCallback);
			}

			final TextView _textView = (TextView) findViewById(R.id.shortmessage);

			if (_textView != null)
			{
				String _message = iMessage;

				// The message is trimmed in place, so a string of only spaces counts as empty. If
				// the bar is already gone, only the pending clear is cancelled.
				if ((_message == null) || (_message = _message.trim()).length() == 0)
				{
					if (_textView.getVisibility() == View.VISIBLE)
					{
						TranslateAnimationUtils.moveOutToSouth(_textView, 0, new AnimationAdapter() {
							@Override
							public void onAnimationEnd(Animation iAnimation)
							{
								_textView.setVisibility(View.GONE);
								_textView.setText("");
							}
						});
					}
				}
				else
				{
					if (mShortMessageHandler == null)
					{
						mShortMessageHandler = new Handler(getMainLooper());
					}

					if (mShortMessageCallback == null)
					{
						mShortMessageCallback = new Runnable() {
							@Override
							public void run()
							{
								clearShortMessage();
							}
						};
					}

					_textView.clearAnimation();
					_textView.setText(Html.fromHtml(_message));

					if (_textView.getVisibility() == View.GONE)
					{
						_textView.setVisibility(View.VISIBLE);

						// The bar has not been laid out yet after becoming visible. It is measured
						// against the parent width, with an unspecified height, to get the height
						// the slide-in starts from.
						_textView.measure(View.MeasureSpec.makeMeasureSpec(((View) _textView.getParent()).getWidth(), View.MeasureSpec.AT_MOST), 0);

						TranslateAnimationUtils.moveInFromSouth(_textView, _textView.getMeasuredHeight(), 0, null);
					}

					_textView.requestLayout();

					// auto-clear only if not forever
					if (iDuration != Long.MAX_VALUE)
					{
						mShortMessageHandler.postDelayed(mShortMessageCallback, iDuration);
					}
				}
			}
		}
	}

	private void clearShortMessage()
	{
		// Passing a null message selects the hide branch. The duration is then ignored.
		setShortMessage(-1, null);
	}

	private void goHistoryBack()
	{
		removeLastHistoryItem();
	}

	/**
	 * displays a dialog that tells you that network problems occurred.
	 */
	public void onNetworkDown()
	{
		// Shown once until the application-wide flag is reset elsewhere. It is also skipped while
		// another dialog occupies aErrorDialog.
		if (aErrorDialog == null && !Application.getApplication(this).getNetworkDownIsKnown())
		{
			aErrorDialog = new AlertDialog.Builder(this).setTitle("Benachrichtigung")
					.setMessage("Ihre Internetverbindung scheint deaktiviert zu sein.").setPositiveButton("OK", null)
					.create();

			aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					aErrorDialog = null;

				}
			});

			aErrorDialog.show();

			Application.getApplication(this).setNetworkDownIsKnown(true);
		}
	}

	public void alert(String title, String message)
	{
		// If a dialog is already open, this call is dropped and its title and message are not
		// queued.
		if (aErrorDialog == null)
		{
			aErrorDialog = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
					.setMessage(message).setNeutralButton("OK", null).create();

			aErrorDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					aErrorDialog = null;

				}
			});

			aErrorDialog.show();
		}
	}

	public void onOverlayPlayerSearchClose(View view)
	{
		hideOverlayFrame();
	}

	/*
	 * overlay frame
	 */

	protected void hideOverlayFrame()
	{
		// Removing the children as well as hiding the frame means the next showOverlayFrame starts
		// from an empty container.
		ViewGroup grp = getOverlayFrame();
		if (grp != null)
		{
			grp.removeAllViews();
			grp.setVisibility(View.GONE);
		}
	}

	/**
	 * Replaces whatever the frame held with the inflated layout. It returns null when the layout
	 * has no overlay_frame view group, and callers must allow for that.
	 */
	protected ViewGroup showOverlayFrame(int layoutId)
	{
		ViewGroup grp = getOverlayFrame();
		if (grp != null)
		{
			grp.removeAllViews();
			View.inflate(this, layoutId, grp);
			grp.setVisibility(View.VISIBLE);
		}
		return grp;
	}

	protected ViewGroup getOverlayFrame()
	{
		View view = this.findViewById(R.id.overlay_frame);
		ViewGroup vg = view != null && view instanceof ViewGroup ? (ViewGroup) view : null;
		return vg;
	}

	/**
	 * Returns the first child that is visible and not a ViewStub. This is the inflated overlay
	 * layout, or null if there is none.
	 */
	protected View getOverlayContent()
	{
		ViewGroup vgOverlayFrame = getOverlayFrame();
		if (vgOverlayFrame != null)
		{
			View view;
			int count = vgOverlayFrame.getChildCount();
			for (int i = 0; i < count; i++)
			{
				view = vgOverlayFrame.getChildAt(i);
				if (!(view instanceof ViewStub) && view.getVisibility() == View.VISIBLE)
				{
					return view;
				}
			}
		}
		return null;
	}

	protected boolean isOverlayShown()
	{
		ViewGroup grp = getOverlayFrame();
		if (grp != null && grp.getVisibility() == View.VISIBLE)
		{
			return true;
		}
		return false;
	}

	/*
	 * overlay player alphabet grid
	 */

	protected void showOverlaySearchPlayerAlphabetGrid(String availablePlayers)
	{
		// show overlay frame with grid view
		showOverlayFrame(R.layout.overlay_frame_search_player);

		// get overlay content
		View content = getOverlayContent();
		if (content != null && content.getId() == R.id.overlay_frame_search_player)
		{
			// create grid with a-z entries
			ViewGroup grid = (ViewGroup) content.findViewById(R.id.player_alphabet_grid);
			if (grid != null)
			{
				final int size = getResources().getDimensionPixelSize(R.dimen.alphabetGridButtonSize);
				String entry;
				char c;
				boolean enabled;
				View view;
				// Adds 26 square buttons, A to Z. Each one is enabled only if availablePlayers
				// contains that capital letter. For example, "ABM" enables A, B and M. A null
				// string enables all of them. The click listener forwards the clicked view's
				// String tag to onSearchPlayer.
				for (c = 'A'; c <= 'Z'; c++)
				{
					entry = Character.toString(c);
					// set enabled depending on available characters (all if none given)
					enabled = availablePlayers != null ? availablePlayers.contains(entry) : true;
					view = ViewUtil.createAlphabetGridButton(this, entry, entry, enabled, new View.OnClickListener()
					{
						@Override
						public void onClick(View v)
						{
							if (v.getTag() != null && v.getTag() instanceof String)
							{
								onSearchPlayer((String) v.getTag());
							}
						}
					});
					grid.addView(view, size, size);
				}
			}
		}
	}

	/**
	 * Example: a tag of "M" gives the players page URL plus "#M", which jumps to that anchor. A
	 * tag equal to the "all" button text loads the page without an anchor.
	 */
	private void onSearchPlayer(String tag)
	{
		hideFloating(); // hides overlay

		// load players page, or specific player by jump-link
		String url = String.format(getString(R.string.base_url), getString(R.string.user_agent_uri_players));
		if (tag != null && !tag.equals(getString(R.string.textPlayerSearchBtnAll)))
		{
			url += "#" + tag;
		}
		loadUrl(url);
	}

	public void onSearchAllPlayerClicked(View view)
	{
		if (view.getTag() != null && view.getTag() instanceof String)
		{
			onSearchPlayer((String) view.getTag());
		}
	}

	public void onNavigationItemClick(View view)
	{
		Object menuItem = view.getTag(R.id.gwoViewTag);
		if (menuItem instanceof GWOViewEnum)
		{
			onShowGWOView((GWOViewEnum) menuItem);
		}
		view.refreshDrawableState();
	}

	public void onNavigationItemLeftClick(View view)
	{
		Object menuItem = view.getTag(R.id.gwoViewTag);
		if (menuItem instanceof GWOViewEnum)
		{
			final GWOViewEnum gwoView = (GWOViewEnum) menuItem;
			onShowGWOView(gwoView);
		}
		view.refreshDrawableState();
	}

	/**
	 * Each target either pushes a native fragment or builds a URL from base_url. The URL targets
	 * end at the bottom in a new web view fragment, and the external website target opens another
	 * app. Every branch closes the overlay first.
	 */
	public void onShowGWOView(GWOViewEnum gwoView)
	{
		hideFloating();

		Bundle _bundle = null;
		String _baseUrl = null;
		if (gwoView == null)
		{
			return;
		}
		if (gwoView == GWOViewEnum.start)
		{

			// if MainFragment is not already loaded, do it
			FragmentManager.BackStackEntry _backStackEntry = null;
			int _backStackCount = getFragmentManager().getBackStackEntryCount();
			if (_backStackCount > 0)
			{
				_backStackEntry = getFragmentManager().getBackStackEntryAt(_backStackCount - 1);
			}

			// Start with a non-main fragment on top clears the back stack and URL history, then
			// swaps in a new main fragment with the reversed slide. With an empty back stack, the
			// main fragment is already the base, so _baseUrl stays null and nothing is loaded.
			if (_backStackEntry != null)
			{
				if (_backStackEntry.getName().equals(FRAGMENT_MAIN))
				{
					return;
				}
				else
				{
					loadFragment(new MainFragment(), _bundle, FRAGMENT_MAIN, AnimationType.anim_slide_horizontal, true, true);
					return;
				}
			}
		}
		else if (gwoView == GWOViewEnum.news)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_news));
		}
		else if (gwoView == GWOViewEnum.scoring)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_scoring));
		}
		else if (gwoView == GWOViewEnum.results)
		{
			loadFragment(new ResultsFragment(), _bundle, FRAGMENT_RESULTS, AnimationType.anim_slide_horizontal);
			return;
		}
		else if (gwoView == GWOViewEnum.player)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_players));
		}
		else if (gwoView == GWOViewEnum.tv)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_tv));
		}
		else if (gwoView == GWOViewEnum.tickets)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_tickets));
		}
		else if (gwoView == GWOViewEnum.service)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_service));
		}
		else if (gwoView == GWOViewEnum.program)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_program));
		}
		else if (gwoView == GWOViewEnum.route)
		{
			loadFragment(new RouteFragment(), _bundle, FRAGMENT_ROUTE, AnimationType.anim_slide_horizontal);
			return;
		}
		else if (gwoView == GWOViewEnum.tour)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_tour));
		}
		else if (gwoView == GWOViewEnum.website || gwoView == GWOViewEnum.mobile_website)
		{
			loadUrlExtern(getString(R.string.url_gwo_website));
			return;
		}
		else if (gwoView == GWOViewEnum.contact)
		{
			loadFragment(new ContactFragment(), _bundle, FRAGMENT_CONTACT, AnimationType.anim_slide_horizontal);
			return;
		}
		else if (gwoView == GWOViewEnum.impressum)
		{
			_baseUrl = getString(R.string.base_url, getString(R.string.user_agent_uri_impressum));
		}
		else if (gwoView == GWOViewEnum.more)
		{
			loadFragment(new MoreFragment(), _bundle, FRAGMENT_MORE, AnimationType.anim_slide_horizontal);
			return;
		}
		else if (gwoView == GWOViewEnum.back)
		{
			onBackPressed();
			return;
		}
		else
		{
			Log.e(this, "Unknown GWOView called.");
			return;
		}

		if (_baseUrl != null && !_baseUrl.isEmpty()) // must use webview to call page
		{
			loadWebViewFragment(_baseUrl, _bundle);
		}
	}

	/**
	 * A plain forward load that pushes onto the back stack, so Back returns to the previous
	 * screen.
	 */
	private void loadFragment(Fragment frag, Bundle bundle, String fragTag, AnimationType anim)
	{
		loadFragment(frag, bundle, fragTag, anim, false, false);
	}

	/**
	 * A null fragment is ignored. A null animation type skips the animated path.
	 */
	private void loadFragment(Fragment frag, Bundle bundle, String fragTag, AnimationType anim, boolean animateReverse, boolean clearBackStack)
	{
		if (frag != null)
		{
			if (bundle != null)
			{
				frag.setArguments(bundle);
			}
			if (anim != null)
			{
				loadFragmentAnimated(frag, fragTag, anim, animateReverse, clearBackStack);
			}
			else
			{
				loadFragment(frag, fragTag, clearBackStack);
			}
		}
	}

	private void loadFragment(Fragment frag, String fragTag, boolean clearBackStack)
	{
		if (clearBackStack)
		{
			clearBackStack();
			// No addToBackStack here, so after the stack has been cleared the new fragment becomes
			// the base and Back cannot undo the replace.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, frag, fragTag).commit();
		}
		else
		{
			getFragmentManager().beginTransaction().replace(R.id.content_frame, frag, fragTag).addToBackStack(fragTag).commit();
		}
	}

	private void loadFragmentAnimated(Fragment frag, String fragTag, AnimationType animationType, boolean animateReverse, boolean clearBackStack)
	{
		// -1 marks "no animation resource chosen". If any value is still -1 after the switch, the
		// load falls back to the plain, unanimated path.
		int anim_enter = -1;
		int anim_lose = -1;
		int anim_enter_popBack = -1;
		int anim_lose_popBack = -1;
		switch (animationType)
		{
			case anim_flip:
				anim_enter = animateReverse ? R.anim.card_flip_left_in : R.anim.card_flip_right_in;
				anim_lose = animateReverse ? R.anim.card_flip_left_out : R.anim.card_flip_right_out;
				anim_enter_popBack = animateReverse ? R.anim.card_flip_right_in : R.anim.card_flip_left_in;
				anim_lose_popBack = animateReverse ? R.anim.card_flip_right_out : R.anim.card_flip_left_out;
				break;
			case anim_slide_horizontal:
				// animateReverse swaps the directions. A forward load slides in from the right and
				// pops back the opposite way, and a reversed load mirrors both pairs.
				anim_enter = animateReverse ? R.anim.slide_left_in : R.anim.slide_right_in;
				anim_lose = animateReverse ? R.anim.slide_right_out : R.anim.slide_left_out;
				anim_enter_popBack = animateReverse ? R.anim.slide_right_in : R.anim.slide_left_in;
				anim_lose_popBack = animateReverse ? R.anim.slide_left_out : R.anim.slide_right_out;
				break;
			case anim_slide_vertical:
				anim_enter = animateReverse ? R.anim.slide_bottom_in : R.anim.slide_top_in;
				anim_lose = animateReverse ? R.anim.slide_top_out : R.anim.slide_bottom_out;
				anim_enter_popBack = animateReverse ? R.anim.slide_top_in : R.anim.slide_bottom_in;
				anim_lose_popBack = animateReverse ? R.anim.slide_bottom_out : R.anim.slide_top_out;
				break;
			default:
				break;
		}
		// load frag animated if animation Resource was set, else use loadFrag normal
		if (anim_enter != -1 && anim_lose != -1 && anim_enter_popBack != -1 && anim_lose_popBack != -1)
		{
			if (clearBackStack)
			{
				clearBackStack();
				getFragmentManager().beginTransaction().setCustomAnimations(anim_enter, anim_lose, anim_enter_popBack, anim_lose_popBack)
						.replace(R.id.content_frame, frag, fragTag).commit();
			}
			else
			{
				getFragmentManager().beginTransaction().setCustomAnimations(anim_enter, anim_lose, anim_enter_popBack, anim_lose_popBack)
						.replace(R.id.content_frame, frag, fragTag).addToBackStack(fragTag).commit();
			}
		}
		else
		{
			loadFragment(frag, fragTag, clearBackStack);
		}
	}

	/**
	 * Always adds a history entry marked as the initial website, even when it repeats the newest
	 * URL. This entry pairs with the back stack entry the new web view fragment gets, and
	 * onBackPressed pops the fragment when it reaches it.
	 */
	private void loadWebViewFragment(String url, Bundle bundle)
	{
		// save url for backbutton
		saveUrl(url, true);

		WebViewFragment fragment = new WebViewFragment();
		if (bundle != null)
		{
			fragment.setArguments(bundle);
		}
		fragment.init(url);
		loadFragment(fragment, null, FRAGMENT_WEBVIEW, AnimationType.anim_slide_horizontal);
	}

	public void clearBackStack()
	{
		FragmentManager fm = getFragmentManager();
		if (fm.getBackStackEntryCount() > 0)
		{
			// popBackStackImmediate returns false once nothing is left to pop, which ends the
			// loop. The URL history is then reset, because no web view fragment from before is
			// still reachable.
			while (fm.popBackStackImmediate())
			{
				// keep popping
			}
		}
		resetUrlHistory();
	}

	private void hideFloating()
	{
		hideOverlayFrame();
	}

	private enum AnimationType
	{
		anim_flip,
		anim_slide_horizontal,
		anim_slide_vertical
	}

	public void onTicketsPerMailClick(String price, String date, String dateen)
	{
		if (price != null && !price.isEmpty())
		{
			String subject = "";
			String body = "";

			// English mail needs the dateen value, and German mail needs date. If the one needed
			// is null or empty, nothing is sent. Price must be non-empty in both cases.
			if (Application.getApplication(this).getCurrentLanguage().equals("en"))
			{
				if (dateen == null || dateen.isEmpty())
				{
					return;
				}
				else
				{
					// Example: price "12,50" becomes "12.50", and a dateen of "a-b-c" becomes "a b
					// c".
					price = price.replace(",", ".");
					date = dateen.replace("-", " ");

					String SUBJECT = "Ticket reservation - LakesideCup";
					subject = SUBJECT + " - " + date + ", " + price + " \u20ac";

					body = "Dear Lakeside-Team,\n";
					body += "\n";
					body += "I would like to reserve <Amount> Ticket(`s) at a price of " + price + " \u20ac" + " per ticket for the " + date + ".";
					body += "\n";
					body += "\n";
					body += "My details for contact purposes:";
					body += "\n";
					body += "\n";
					body += "Surname:";
					body += "\n";
					body += "Firstname:";
					body += "\n";
					body += "Street:";
					body += "\n";
					body += "Postal Code:";
					body += "\n";
					body += "City:";
					body += "\n";
					body += "Country:";
					body += "\n";
					body += "\n";
					body += "\n";
					body += " Yours sincerely";
					body += "\n";
				}
			}
			else
			{
				if (date == null || date.isEmpty())
				{
					return;
				}
				else
				{
					// Only the first dash becomes ". " and the others become spaces, so "a-b-c"
					// becomes "a. b c".
					date = date.replaceFirst("-", ". ").replace("-", " ");

					String SUBJECT = "Ticketbestellung - LakesideCup";
					subject = SUBJECT + " am " + date + " f\u00fcr " + price + " \u20ac";

					body = "Sehr geehrtes Lakeside Team,\n";
					body += "\n";
					body += "hiermit bestelle ich verbindlich <Anzahl> Ticket(`s) zum Einzelpreis von " + price + " \u20ac" + " per Ticket f\u00fcr den " + date + ".";
					body += "\n";
					body += "\n";
					body += "Meine Kontaktdaten:";
					body += "\n";
					body += "\n";
					body += "Name:";
					body += "\n";
					body += "Vorname:";
					body += "\n";
					body += "Stra\u00dfe:";
					body += "\n";
					body += "Postleitzahl:";
					body += "\n";
					body += "Stadt:";
					body += "\n";
					body += "Land:";
					body += "\n";
					body += "\n";
					body += "\n";
					body += " Mit freundlichen Gr\u00fc\u00dfen";
					body += "\n";
				}
			}
			try
			{
				// Subject and body are URI-encoded into the mailto URI so that line breaks and the
				// euro sign survive. The subject is also set as an extra, and a chooser lets the
				// user pick the mail app.
				Intent email = new Intent(Intent.ACTION_VIEW, Uri.parse("mailto:?subject=" + Uri.encode(subject) + "&body=" + Uri.encode(body)));
				email.putExtra(Intent.EXTRA_EMAIL, new String[] {"ticketorder@lakeside.example"});
				email.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
				email.putExtra(android.provider.Browser.EXTRA_APPLICATION_ID, getPackageName());
				startActivity(Intent.createChooser(email, "Send email..."));
			}
			catch (android.content.ActivityNotFoundException ex)
			{
				Log.e(this, ex);

				Toast.makeText(this, "Es konnte keine passende App f\u00fcr den E-Mailversand gefunden.", Toast.LENGTH_SHORT).show();
			}
		}
	}

	public void onTicketsPerDirektCallClick(String number)
	{
		if (number != null && !number.isEmpty())
		{
			// Only numbers that match the platform's phone pattern are passed on. The tel: URI is
			// opened with ACTION_VIEW. If no app can handle it, the error is only logged.
			if (Patterns.PHONE.matcher(number).matches())
			{
				Intent callIntent = new Intent(Intent.ACTION_VIEW);
				callIntent.setData(Uri.parse("tel:" + number));

				try
				{
					startActivity(callIntent);
				}
				catch (ActivityNotFoundException e)
				{
					Log.e(this, e);
				}
			}
		}
	}

	// url history ----------------------------------------------------------------------------------
	private void saveUrl(String url, boolean isInitialWebSite)
	{
		Log.v(this, "saveUrl(...) -> " + url + " isInitial: " + (isInitialWebSite ? "true" : "false"));
		// Adds an entry only when the url differs from the newest one, so repeated loads of the
		// same page do not pile up; a null newest url always lets the new one through. A new
		// webview fragment (initial website) always gets its own entry, as it gets its own back
		// stack entry.
		if (isInitialWebSite || urlHistory.isEmpty() || urlHistory.get(urlHistory.size() - 1).getUrl() == null || !urlHistory.get(urlHistory.size() - 1).getUrl().equals(url))
		{
			saveHistoryItem(url, isInitialWebSite);
		}
	}

	public void saveUrl(String url)
	{
		Log.v(this, "saveUrl(...) -> " + url);
		saveUrl(url, false);
	}

	private void saveHistoryItem(String url, boolean isInitialWebSite)
	{
		Log.v(this, "saveHistoryItem(...) -> " + url + " | isInitialWebSite: " + (isInitialWebSite ? "true" : "false") + " new Size: "
				+ (urlHistory.size() + 1));
		urlHistory.add(new UrlHistoryItem(url, isInitialWebSite));
	}

	public void removeLastHistoryItem()
	{
		if (urlHistory.size() > 0)
		{
			Log.v(this, "removeHistoryItem(...) -> old Size: " + urlHistory.size());
			// An empty history is left as it is, so goHistoryBack can be called without checking
			// the size first.
			urlHistory.remove(urlHistory.size() - 1);
		}
	}

	public void resetUrlHistory()
	{
		Log.v(this, "resetUrlHistory(...)");
		// Replaces the list rather than clearing it, so earlier entries can no longer be reached
		// through this field.
		urlHistory = new ArrayList<UrlHistoryItem>();
	}

	public void onFotoClicked(String url, String galleryId)
	{
		Bundle _bundle = new Bundle();
		_bundle.putString("image_url", url);
		_bundle.putString("gallery_id", galleryId);
		loadFragment(new GalleryFragment(), _bundle, FRAGMENT_GALLERY, AnimationType.anim_slide_horizontal);
	}

	/****************************
	 * Language methods
	 ***********************************************************/
	public void onLanguageClicked(View V)
	{
		if (V != null)
		{
			switch (V.getId())
			{
				case R.id.btnLanguageGerman:
					// Only the two language buttons are handled, by their view ids. Any other view
					// is logged as an error.
					Application.getApplication(this).setLanguageIfNeeded("de", true, false);
					break;
				case R.id.btnLanguageEnglish:
					Application.getApplication(this).setLanguageIfNeeded("en", true, false);
					break;
				default:
					Log.e(this, "Error unknown language selected");
					break;
			}
		}
	}

	public void restartActivity()
	{
		// reset the language change flag
		Application.getApplication(this).setSystemLanguageHasChanged(false);

		Intent intent = getIntent();
		// The original intent is reused, so the restarted activity receives the same launch data.
		finish();
		startActivity(intent);
	}

}
