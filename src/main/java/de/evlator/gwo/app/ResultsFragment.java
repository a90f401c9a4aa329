/*
 * Shows match results as one swipeable page per round, choosing singles, doubles or qualifier
 * results with three type buttons and moving between pages with up to seven round buttons. A type
 * click asks the inner ResultAdapter to request that type from the application's RequestHandler.
 * The success or failure callback calls setData, which computes each match pair's vertical
 * position, rebuilds every page and reshows the round buttons. The round buttons and the ViewPager
 * keep each other's selection in step through an offset of button count minus page count.
 * Scrolling one page scrolls all kept pages to the same offset.
 */
package de.evlator.gwo.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.caltatec.gwo.R;
import de.evlator.gwo.model.Match;
import de.evlator.gwo.model.Round;
import de.evlator.gwo.net.RequestHandler;
import de.evlator.ui.ObservableScrollView;
import de.evlator.ui.ResultLineView;
import de.evlator.ui.ScrollViewListener;
import de.evlator.ui.TextView;
import de.evlator.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class ResultsFragment extends AbstractFragment {

	/**
	 * Upper bound for the round buttons and for the PageInfo list built in the adapter; setData
	 * reads a PageInfo by round index, so at most this many rounds can be laid out.
	 */
	static final int MAX_AVAILABLE_ROUNDS = 7;
	/**
	 * Button ids by slot, filled in onCreateView with slot 0 holding round 07; refreshRoundBtns
	 * shows slots from 0 upward.
	 */
	int mAvailableRoundIds[] = new int[MAX_AVAILABLE_ROUNDS];

	/**
	 * Type button groups; clicks arrive on their child at index 1 and are passed on as the group,
	 * whose id identifies the type.
	 */
	View aBtnSingles;
	View aBtnDoubles;
	View aBtnQualifiers;

	ResultAdapter mResultAdapter;
	ViewPager mPager;

	/**
	 * The bottom back button behaves like the system back key.
	 */
	@Override
	protected void onBottomBackClick(View v) {
		getActivity().onBackPressed();
	};

	/**
	 * Pairs each request parameter with the id of its type button group. TYPE_NONE, with id -1,
	 * matches no button and is the adapter's starting type, so the first real selection always
	 * differs from it and triggers a request.
	 */
	public enum ResultType {
		TYPE_NONE("", -1),
		TYPE_SINGLE("singles-draw", R.id.btn_type_singles),
		TYPE_DOUBLE("doubles-draw", R.id.btn_type_doubles),
		TYPE_QUALIFIER("qualy", R.id.btn_type_qualifyings);

		String aParam;
		int aId;

		ResultType(String param, int id) {
			this.aParam = param;
			this.aId = id;
		}

		public String getParam() {
			return aParam;
		}

		/**
		 * Linear scan over all constants by button id; returns null when no constant matches.
		 */
		public static ResultType getTypeById(int id) {
			ResultType[] types = ResultType.values();
			for (ResultType type : types) {
				if (type.aId == id)
					return type;
			}
			return null;
		}
	};

	/**
	 * Registered on the inner text child of each type group, so the parent is forwarded;
	 * onResultTypeClick switches on the group's id, not the child's.
	 */
	View.OnClickListener aOnTypeChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onResultTypeClick((View) v.getParent());
		}
	};

	View.OnClickListener aOnRoundChangedListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onResultRoundClick(v);
		}
	};

	/**
	 * Keeps the round buttons in step when the user swipes instead of tapping a button.
	 */
	ViewPager.SimpleOnPageChangeListener aOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
		@Override
		public void onPageSelected(int position) {
			onPagerSwipe(position);
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.fragment_results, container, false);

		initFragmentView(savedInstanceState);

		// Must exist before setupMatchTypeBtns below, whose initial singles selection calls into
		// it to start the first request.
		mResultAdapter = new ResultAdapter(getActivity().getApplicationContext());

		mPager = (ViewPager) mRoot.findViewById(R.id.result_pager);
		if (mPager != null) {
			mPager.setAdapter(mResultAdapter);
			mPager.setOnPageChangeListener(aOnPageChangeListener);
			// A limit equal to the page count keeps every page instantiated, which the scroll
			// syncing in onScrollChanged relies on; setData sets it again when the round count
			// changes.
			mPager.setOffscreenPageLimit(mResultAdapter.getCount());
		}

		// The slots run from round 07 down to 01; the layout lists the buttons from 01 to 07.
		mAvailableRoundIds[0 /*07*/] = R.id.btn_result_round_07;
		mAvailableRoundIds[1 /*06*/] = R.id.btn_result_round_06;
		mAvailableRoundIds[2 /*05*/] = R.id.btn_result_round_05;
		mAvailableRoundIds[3 /*04*/] = R.id.btn_result_round_04;
		mAvailableRoundIds[4 /*03*/] = R.id.btn_result_round_03;
		mAvailableRoundIds[5 /*02*/] = R.id.btn_result_round_02;
		mAvailableRoundIds[6 /*01*/] = R.id.btn_result_round_01;

		// setupMatchTypeBtns ends by selecting singles, which starts the first results request;
		// the round buttons are wired afterwards and refreshed only once data arrives in setData.
		setupMatchTypeBtns();
		setupMatchRoundBtns();

		trackPageView("Results", null);

		return mRoot;
	};

	@Override
	protected void initFragmentView(Bundle savedInstanceState) {
		super.initFragmentView(savedInstanceState);
	}

	/**
	 * Fired if on of the type btn ("Einzel", "Doppel", "Qual.") has been pressed.
	 * 
	 * @param v
	 */
	private void onResultTypeClick(View v) {
		// A null group is ignored. The clicked group becomes the only selected one; a click on the
		// already selected group leaves the buttons as they are.
		if (null != v) {
			switch (v.getId()) {
				case R.id.btn_type_singles:
					if (!aBtnSingles.isSelected()) {
						aBtnSingles.setSelected(true);
						aBtnDoubles.setSelected(false);
						aBtnQualifiers.setSelected(false);
					}
					break;
				case R.id.btn_type_doubles:
					if (!aBtnDoubles.isSelected()) {
						aBtnDoubles.setSelected(true);
						aBtnSingles.setSelected(false);
						aBtnQualifiers.setSelected(false);
					}
					break;
				case R.id.btn_type_qualifyings:
					if (!aBtnQualifiers.isSelected()) {
						aBtnQualifiers.setSelected(true);
						aBtnDoubles.setSelected(false);
						aBtnSingles.setSelected(false);
					}
					break;
				default:
					Log.e(this, "Unknown Btn clicked");
					break;
			}
			// Runs even when the type did not change; refreshDataIfNeeded then does nothing
			// because the type equals the current one.
			doRefreshAdapter(ResultType.getTypeById(v.getId()));
		}
	}

	/**
	 * Refreshes the {@link ResultAdapter}, if the given {@link ResultType} differs from the current.
	 * 
	 * @param resultType
	 */
	private void doRefreshAdapter(ResultType resultType) {
		if (null != mResultAdapter) {
			mResultAdapter.refreshDataIfNeeded(resultType);
		}
	}

	/**
	 * Initially set all listeners and values for the type-btns.
	 */
	private void setupMatchTypeBtns() {
		aBtnSingles = mRoot.findViewById(R.id.btn_type_singles);
		// The click listener goes on child index 1 rather than on the group itself; the cast
		// requires the group to be a ViewGroup.
		if (null != aBtnSingles)
			((ViewGroup) aBtnSingles).getChildAt(1/* Type TextView */).setOnClickListener(aOnTypeChangedListener);

		aBtnDoubles = mRoot.findViewById(R.id.btn_type_doubles);
		if (null != aBtnDoubles)
			((ViewGroup) aBtnDoubles).getChildAt(1/* Type TextView */).setOnClickListener(aOnTypeChangedListener);

		aBtnQualifiers = mRoot.findViewById(R.id.btn_type_qualifyings);
		if (null != aBtnQualifiers)
			((ViewGroup) aBtnQualifiers).getChildAt(1/* Type TextView */).setOnClickListener(aOnTypeChangedListener);

		// Selects singles and, since the adapter still holds TYPE_NONE, starts loading singles
		// results.
		onResultTypeClick(aBtnSingles);
	}

	/**
	 * Initially set all listeners and values for the round-btns.
	 */
	private void setupMatchRoundBtns() {

		View btnR1 = mRoot.findViewById(R.id.btn_result_round_01);
		if (null != btnR1) {
			btnR1.setOnClickListener(aOnRoundChangedListener);
			// Round 01 starts selected; refreshRoundBtns reassigns the selection once the real
			// round count is known.
			btnR1.setSelected(true);
		}
		View btnR2 = mRoot.findViewById(R.id.btn_result_round_02);
		if (null != btnR2) {
			btnR2.setOnClickListener(aOnRoundChangedListener);
		}
		View btnR3 = mRoot.findViewById(R.id.btn_result_round_03);
		if (null != btnR3) {
			btnR3.setOnClickListener(aOnRoundChangedListener);
		}
		View btnR4 = mRoot.findViewById(R.id.btn_result_round_04);
		if (null != btnR4) {
			btnR4.setOnClickListener(aOnRoundChangedListener);
		}
		View btnR5 = mRoot.findViewById(R.id.btn_result_round_05);
		if (null != btnR5) {
			btnR5.setOnClickListener(aOnRoundChangedListener);
		}
		View btnR6 = mRoot.findViewById(R.id.btn_result_round_06);
		if (null != btnR6) {
			btnR6.setOnClickListener(aOnRoundChangedListener);
		}
		View btnR7 = mRoot.findViewById(R.id.btn_result_round_07);
		if (null != btnR7) {
			btnR7.setOnClickListener(aOnRoundChangedListener);
		}

	}

	/**
	 * Hides all seven round buttons, then shows the first newRoundCount slots (capped at seven)
	 * and selects the last one shown. Slots run from 07 downward, so for 3 rounds slots 0 to 2
	 * show buttons 07, 06 and 05 and select 05. With the layout listing 01 to 07, the shown
	 * buttons are the last children and the selected one is the first of them, matching page 0 set
	 * below.
	 */
	private void refreshRoundBtns(int newRoundCount) {
		final int MAX_COUNT = Math.min(MAX_AVAILABLE_ROUNDS, newRoundCount);

		if (null != mAvailableRoundIds && mAvailableRoundIds.length > 0) {
			for (int round = 0; round < MAX_AVAILABLE_ROUNDS; round++) {
				View btnRound = mRoot.findViewById(mAvailableRoundIds[round]);
				if (null != btnRound)
					btnRound.setVisibility(View.GONE);
			}
			for (int round = 0; round < MAX_COUNT; round++) {
				View btnRound = mRoot.findViewById(mAvailableRoundIds[round]);
				if (null != btnRound) {
					btnRound.setSelected(round == (MAX_COUNT - 1));
					btnRound.setVisibility(View.VISIBLE);
				}
			}

			// Jumps to the first round so the pager matches the button selected above.
			mPager.setCurrentItem(0, true);
		}
	}

	/**
	 * Fired if on of the round btn (e.g. "1/8", "2/8", ...) has been pressed.
	 * 
	 * @param view
	 */
	private void onResultRoundClick(View view) {
		// The clicked button is found again by id in its parent row, which the loop below walks to
		// deselect the siblings.
		int res_id = view.getId();
		ViewGroup vg = (ViewGroup) view.getParent();

		View v = vg.findViewById(res_id);

		if (null != v && !v.isSelected()) {
			v.setSelected(true);
			int cc = vg.getChildCount();
			// Visible buttons sit at the end of the row, so page = child index minus (child count
			// minus page count). With 7 children and 3 pages the offset is 4, and a click on child
			// 5 moves to page 1. Clicking an already selected button does nothing.
			int offset = cc - mResultAdapter.getCount();
			for (int i = 0; i < cc; i++) {
				View vc = vg.getChildAt(i);
				if (vc != v)
					vc.setSelected(false);
				else
					mPager.setCurrentItem(i - offset, true);
			}
		}
	}

	private void onPagerSwipe(int newPos) {

		// The button row is looked up in the activity's view tree, not in mRoot; if it is absent,
		// nothing is selected.
		ViewGroup vg = (ViewGroup) getActivity().findViewById(R.id.container_btn_rounds);

		if (null != vg) {
			int cc = vg.getChildCount();
			int offset = cc - mResultAdapter.getCount();

			for (int i = 0; i < cc; i++) {
				View vc = vg.getChildAt(i);
				// Inverse of the mapping in onResultRoundClick: page 1 with offset 4 selects child
				// 5.
				vc.setSelected(i == (newPos + offset));
			}
		}
	}

	private void showProgress(boolean pVisible) {
		View aProgressBar = mRoot.findViewById(R.id.progress_bar);
		if (null != aProgressBar) {
			// Only switches to VISIBLE when not already visible; hiding always sets GONE.
			if (pVisible && aProgressBar.getVisibility() != View.VISIBLE) {
				aProgressBar.setVisibility(View.VISIBLE);
			} else if (!pVisible) {
				aProgressBar.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * {@link #instantiateItem(ViewGroup, int)} {@link #destroyItem(ViewGroup, int, Object)} {@link #isViewFromObject(View, Object)} {@link #getItemPosition(Object)}
	 */
	private class ResultAdapter extends PagerAdapter implements RequestHandler.RequestResultsListener, ScrollViewListener {

		/**
		 * Rounds backing the pages, one page per entry; replaced wholesale by setData.
		 */
		ArrayList<Round> mRounds = new ArrayList<Round>();
		/**
		 * Page root views keyed by page position, filled in instantiateItem and emptied when pages
		 * are destroyed or data is replaced; used for scroll syncing.
		 */
		HashMap<Integer, View> mViews = new HashMap<Integer, View>();

		/**
		 * Type of the data requested last; compared in refreshDataIfNeeded to avoid repeat
		 * requests.
		 */
		ResultType aCurrentType = ResultType.TYPE_NONE;


		/**
		 * Per round, the y translation of each match pair on that round's page, computed in
		 * setData.
		 */
		ArrayList<ArrayList<Float>> mStartPositions = new ArrayList<ArrayList<Float>>();
		/**
		 * Pair height and divider space per page index, one entry per possible round.
		 */
		ArrayList<PageInfo> mPageInfos = new ArrayList<PageInfo>();

		Context aContext;

		/**
		 * Cleared while onScrollChanged forwards a scroll, so the callbacks this causes in other
		 * scroll views are not forwarded again.
		 */
		boolean interceptScroll = true;

		ResultAdapter(Context ctx) {
			// Keeps the application object, later cast again to reach its RequestHandler.
			aContext = (Application) ctx.getApplicationContext();

			int itemPairHeight = getActivity().getResources().getDimensionPixelOffset(R.dimen.fragmentResultItemHeight);
			int itemPairSpace = getActivity().getResources().getDimensionPixelOffset(R.dimen.fragmentResultItemSpacerHeight);
			int itemPairDividerspace = getActivity().getResources().getDimensionPixelOffset(R.dimen.fragmentResultItemPairDividerHeight);
			// A pair is two item rows plus the spacer between them, e.g. 45 px items with a 10 px
			// spacer give a 100 px pair.
			int pairHeight = itemPairHeight * 2 + itemPairSpace;

			// Every page gets the same sizes; the divider height becomes itemPairSpace, the gap
			// between stacked pairs.
			for (int pageId = 0; pageId < MAX_AVAILABLE_ROUNDS; pageId++) {
				PageInfo info = new PageInfo();
				info.itemPairHeight = pairHeight;
				info.itemPairSpace = itemPairDividerspace;
				mPageInfos.add(info);
			}

			// Starts with placeholder data from Round.getEmptyArray so the pager has a page before
			// the first response.
			fillEmptyData();

		}

		/**
		 * Unregisters the page's scroll listener before dropping it from the map, so a destroyed
		 * page no longer takes part in scroll syncing.
		 */
		private void removeViewFromMap(int pos) {
			View v = mViews.get(pos);
			if (null != v) {
				View scrollview = v.findViewById(R.id.scrollview_results);
				if (scrollview instanceof ObservableScrollView) {
					((ObservableScrollView) scrollview).removeScrollViewListener();
				}
				mViews.remove(pos);
			}
		}

		private void removeAllViewsFromMap() {
			if (null != mViews && mViews.size() > 0) {
				// Iterates over a copy of the keys because entries are removed inside the loop;
				// removing while iterating the live key set would throw
				// ConcurrentModificationException.
				for (Integer i : new ArrayList<Integer>(mViews.keySet())) {
					View v = mViews.get(i);
					if (null != v) {
						View scrollview = v.findViewById(R.id.scrollview_results);
						if (scrollview instanceof ObservableScrollView) {
							((ObservableScrollView) scrollview).removeScrollViewListener();
						}
						mViews.remove(i);
					}
				}
			}
		}

		private void fillEmptyData() {
			mRounds = Round.getEmptyArray(1);
		}

		/**
		 * Replaces the rounds, recomputes every pair's y position, discards the cached page views
		 * and rebuilds the pager and round buttons. Round 0 stacks its pairs; each later round
		 * centres a pair on the gap between two first-page pairs.
		 */
		public void setData(ArrayList<Round> pRounds) {
			mRounds = pRounds;

			if (null != mStartPositions)
				mStartPositions.clear();

			if (null != pRounds && pRounds.size() > 0) {

				int rc = pRounds.size();

				for (int roundsPosition = 0; roundsPosition < rc; roundsPosition++) {
					mStartPositions.add(new ArrayList<Float>());
					ArrayList<Match> mTempMatches = pRounds.get(roundsPosition).getMatches();

					if (null != mTempMatches && mTempMatches.size() > 0) {
						int mc = mTempMatches.size();
						for (int matchPosition = 0; matchPosition < mc; matchPosition++) {

							// On the first page, pair k starts at k times (pair height plus
							// space): with a 100 px pair and 20 px space, pairs start at 0, 120,
							// 240 and so on.
							if (roundsPosition == 0) {
								// first page: pairs are stacked from the top
								if (matchPosition == 0)
									mStartPositions.get(roundsPosition).add(0f);
								else {
									float startPos = mStartPositions.get(0).get(matchPosition - 1) //start of previous item
											+ mPageInfos.get(0).itemPairHeight; //size of previous item
									mStartPositions.get(roundsPosition).add(startPos + mPageInfos.get(0).itemPairSpace);
								}
							}
							else {

								// later pages: position is derived from a pair on the first page
								int diff;
								// Each later pair in round r lies 2^r first-page pairs further
								// down, as each round halves the pair count; the first pair adds
								// nothing.
								if (matchPosition == 0)
									diff = 0;
								else
									diff = 1 << roundsPosition /* =  2 ** roundsPosition */;

								// First-page index that round r's first pair is aligned to. Both
								// branches give 2^(r-1) - 1 for rounds 1 and 2, so round 1 uses
								// index 0, round 2 index 1 and round 3 index 3.
								int prevRoundItemId = roundsPosition < 3 ? roundsPosition - 1 : (1 << (roundsPosition - 1)) - 1;

								// For round 2, match 0 uses index 1, match 1 uses 1 + 4 = 5 and
								// match 2 uses 9. That index must exist in round 0's list, so
								// round 0 needs enough matches.
								prevRoundItemId += Math.max(matchPosition, 0) * diff;

								// half a pair plus half the divider
								float halfPairOffset = (
										mPageInfos.get(roundsPosition).itemPairHeight + (mPageInfos.get(roundsPosition).itemPairSpace / 2)) -
										(mPageInfos.get(roundsPosition).itemPairHeight / 2);

								// The offset is computed in int arithmetic: with height 100 and
								// space 20 it is 100 + 10 - 50 = 60. Round 1 match 0 then starts
								// at 60 and is centred at 110, in the 20 px gap between first-page
								// pairs 0 (0 to 100) and 1 (120 to 220).
								float update = mStartPositions.get(0).get(prevRoundItemId) + halfPairOffset;

								mStartPositions.get(roundsPosition).add(update);
							}
						}
					}
				}
			}

			// Old views leave the map before notifyDataSetChanged; getItemPosition matches by
			// identity, so pages whose Round is not in the new list report POSITION_NONE and are
			// rebuilt.
			removeAllViewsFromMap();

			notifyDataSetChanged();

			// Round buttons and the offscreen limit follow the new round count; the limit keeps
			// all pages alive for scroll syncing.
			refreshRoundBtns(mRounds.size());
			mPager.setOffscreenPageLimit(mRounds.size());
		}

		public void refreshDataIfNeeded(ResultType pNewType) {
			// Only a type change requests data. The type is stored before the request, so
			// selecting it again after a failed request does not request again.
			if (pNewType != aCurrentType) {
				//Request new Data
				showProgress(true);
				aCurrentType = pNewType;

				if (null != aContext) {
					RequestHandler mRequestHandler = ((Application) aContext).getRequestHandler();
					// Results come back through onRequestResultsSuccess or onRequestResultsFailed
					// on this adapter.
					mRequestHandler.requestResults(aCurrentType, this);
				}
			}
		}

		@Override
		public int getCount() {
			return null != mRounds ? mRounds.size() : 0;
		}

		@Override
		public int getItemPosition(Object object) {
			// Compares by identity, not equals; a Round no longer in mRounds yields POSITION_NONE,
			// so the pager destroys its page.
			if (object instanceof Round && null != mRounds && mRounds.size() > 0) {
				Round aRoundObject = (Round) object;
				for (int i = 0, c = mRounds.size(); i < c; i++) {
					if (mRounds.get(i) == aRoundObject) {
						Log.d(this, "getItemPosition(...) object: " + object.toString() + " pos: " + i);
						return i;
					}
				}
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			boolean status = false;
			// Pages are keyed by their Round object, which instantiateItem stores as the root
			// view's tag; any other key object is matched against the view itself.
			if (object instanceof Round) {
				Object tag = view.getTag();
				if (null != tag && tag instanceof Round) {
					status = (tag == object);
				}
			}
			else
				status = view == object;
			return status;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Finds the child tagged with this Round, removes it and drops the map entry for the
			// position so its scroll listener is removed; non-Round keys are removed by view
			// identity.
			int cc = container.getChildCount();
			if (object instanceof Round) {
				if (cc != 0) {
					View objectView;
					for (int i = 0; i < cc; i++) {
						objectView = container.getChildAt(i);
						if (null != objectView && null != objectView.getTag() && objectView.getTag() instanceof Round && objectView.getTag() == object) {
							container.removeView(objectView);

							removeViewFromMap(position);

							break;
						}
					}
				}
			}
			else {
				if (cc > 0) {
					View c;
					for (int i = 0; i < cc; i++) {
						c = container.getChildAt(i);
						if (null != c && c == object) {
							container.removeView(c);
							break;
						}
					}
				}
			}
		}

		private Round getItemByPosition(int position) {
			// Returns null when the list is null or empty.
			return null != mRounds && mRounds.size() > 0 && mRounds.size() >= position ? mRounds.get(position) : null;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Each call inflates a fresh page and adds it to the container itself, as PagerAdapter
			// requires.
			View aRoot = View.inflate(container.getContext(), R.layout.fragment_results_fragment_child, null);
			container.addView(aRoot);

			View aScrollView = aRoot.findViewById(R.id.scrollview_results);
			// Every page reports its scrolls to this adapter, which mirrors them onto the other
			// pages.
			if (aScrollView instanceof ObservableScrollView) {
				aScrollView = (ObservableScrollView) aScrollView;
				((ObservableScrollView) aScrollView).setScrollViewListener(this);
			}

			Round aItem = getItemByPosition(position);
			View tempView;

			// A round with no data shows only the empty view; otherwise the scroll view is shown
			// and filled with pairs.
			if (aItem.isEmpty()) {

				tempView = aRoot.findViewById(R.id.scrollview_results);
				if (null != tempView) {
					tempView.setVisibility(View.GONE);
				}

				tempView = aRoot.findViewById(R.id.empty_results);
				if (null != tempView) {
					tempView.setVisibility(View.VISIBLE);
				}
			}
			else {
				tempView = aRoot.findViewById(R.id.empty_results);
				if (null != tempView) {
					tempView.setVisibility(View.GONE);
				}

				tempView = aRoot.findViewById(R.id.scrollview_results);
				if (null != tempView) {

					tempView.setVisibility(View.VISIBLE);

					tempView = tempView.findViewById(R.id.container_results);

					if (null != tempView) {

						ViewGroup aVG = (ViewGroup) tempView;
						ArrayList<Match> aMatches = aItem.getMatches();

						if (null != aMatches) {

							/* Set height of to later moved child to control the scrollview. */

							ArrayList<Float> measures = mStartPositions.get(0);

							ViewGroup.LayoutParams aParams = aVG.getLayoutParams();
							// Every page gets the first page's full column height, the last start
							// plus one pair, so all pages scroll over the same range: 8 first-page
							// pairs at 120 px steps give 840 + 100 = 940 px. The line views get
							// the same height.
							aParams.height = (int) (measures.get(measures.size() - 1) + mPageInfos.get(0).itemPairHeight);

							View tempView2 = aRoot.findViewById(R.id.container_results_lines_right);
							if (null != tempView2) {
								ViewGroup.LayoutParams aParams2 = tempView2.getLayoutParams();
								aParams2.height = (int) (measures.get(measures.size() - 1) + mPageInfos.get(0).itemPairHeight);
							}
							tempView2 = aRoot.findViewById(R.id.container_results_lines_left);
							if (null != tempView2) {
								ViewGroup.LayoutParams aParams2 = tempView2.getLayoutParams();
								aParams2.height = (int) (measures.get(measures.size() - 1) + mPageInfos.get(0).itemPairHeight);
							}

							/* Setup complete. */

							int mc = aMatches.size();
							Match aMatch;
							StringBuilder aSb = new StringBuilder();
							// One inflated pair view per match, holding both teams; the
							// StringBuilder is reused for each name.
							for (int i = 0; i < mc; i++) {
								aMatch = aMatches.get(i);

								View v = View.inflate(getActivity(), R.layout.result_item_pair, null);
								ViewGroup team_01 = (ViewGroup) v.findViewById(R.id.team_01);
								ViewGroup team_02 = (ViewGroup) v.findViewById(R.id.team_02);

								if (null != team_01) {
									TextView aTv = (TextView) team_01.findViewById(R.id.result_item_name);
									if (null != aTv) {
										aSb.setLength(0);
										aSb.append(aMatch.getTeam_1_player_1());
										// A non-null second player goes on a new line below the
										// first.
										if (null != aMatch.getTeam_1_player_2())
											aSb.append("\n").append(aMatch.getTeam_1_player_2());

										aTv.setText(aSb.toString());
									}

									ArrayList<String> aResults = aMatch.getResults_team_1();
									if (null != aResults && aResults.size() > 0) {
										int resultCount = aResults.size();
										String aResultString;
										for (int iResult = 0; iResult < resultCount; iResult++) {
											aResultString = aResults.get(iResult);

											// Result entries map by index to the columns round_1
											// to round_5; null or empty entries leave their column
											// untouched, and entries past index 4 are not shown.
											if (null != aResultString && !aResultString.isEmpty()) {
												aTv = null;
												switch (iResult) {
													case 0: {
														aTv = (TextView) team_01.findViewById(R.id.result_item_round_1);
														break;
													}
													case 1: {
														aTv = (TextView) team_01.findViewById(R.id.result_item_round_2);
														break;
													}
													case 2: {
														aTv = (TextView) team_01.findViewById(R.id.result_item_round_3);
														break;
													}
													case 3: {
														aTv = (TextView) team_01.findViewById(R.id.result_item_round_4);
														break;
													}
													case 4: {
														aTv = (TextView) team_01.findViewById(R.id.result_item_round_5);
														break;
													}
												}

												if (null != aTv) {
													aTv.setText(aResultString);
												}
											}

										}
									}
								}

								if (null != team_02) {
									TextView aTv = (TextView) team_02.findViewById(R.id.result_item_name);
									if (null != aTv) {
										aSb.setLength(0);
										aSb.append(aMatch.getTeam_2_player_1());
										if (null != aMatch.getTeam_2_player_2())
											aSb.append("\n").append(aMatch.getTeam_2_player_2());

										aTv.setText(aSb.toString());
									}

									ArrayList<String> aResults = aMatch.getResults_team_2();
									if (null != aResults && aResults.size() > 0) {
										int resultCount = aResults.size();
										String aResultString;
										for (int iResult = 0; iResult < resultCount; iResult++) {
											aResultString = aResults.get(iResult);

											// Same column mapping as for the first team.
											if (null != aResultString && !aResultString.isEmpty()) {
												aTv = null;
												switch (iResult) {
													case 0: {
														aTv = (TextView) team_02.findViewById(R.id.result_item_round_1);
														break;
													}
													case 1: {
														aTv = (TextView) team_02.findViewById(R.id.result_item_round_2);
														break;
													}
													case 2: {
														aTv = (TextView) team_02.findViewById(R.id.result_item_round_3);
														break;
													}
													case 3: {
														aTv = (TextView) team_02.findViewById(R.id.result_item_round_4);
														break;
													}
													case 4: {
														aTv = (TextView) team_02.findViewById(R.id.result_item_round_5);
														break;
													}
												}

												if (null != aTv) {
													aTv.setText(aResultString);
												}
											}
										}
									}
								}

								aVG.addView(v);
								// The y offset comes from this round's start list, built in
								// setData for the same match index.
								v.setTranslationY(mStartPositions.get(position).get(i));
							}

							// Pages after the first get left connector lines drawn from the
							// previous round's pair positions to this round's.
							if (position > 0) {
								View f = aRoot.findViewById(R.id.container_results_lines_left);

								if (f instanceof ResultLineView) {
									ResultLineView mr = (ResultLineView) f;
									mr.setPositionsPrevCurr(mStartPositions.get(position - 1), mStartPositions.get(position), mPageInfos.get(position).itemPairHeight, true);
								}
							}

							// Pages before the last get right lines from this round's positions
							// alone, with no previous list and the flag false.
							if (position < getCount() - 1) {
								View f = aRoot.findViewById(R.id.container_results_lines_right);

								if (f instanceof ResultLineView) {
									ResultLineView mr = (ResultLineView) f;
									mr.setPositionsPrevCurr(null, mStartPositions.get(position), mPageInfos.get(position).itemPairHeight, false);
								}
							}
						}
					}
				}
			}

			// The tag links the root view to the Round returned as the page key; isViewFromObject
			// and destroyItem rely on it.
			aRoot.setTag(aItem);

			// Replaces any earlier view stored for this position.
			mViews.put(position, aRoot);

			return aItem;
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public void onRequestResultsFailed(String errorMsg) {
			// Shows the given message, or the generic error text when it is null or empty, then
			// falls back to placeholder data so the pager still shows an empty page.
			Toast.makeText(getActivity(), null == errorMsg || errorMsg.isEmpty() ? getActivity().getString(R.string.textErrorUnknown) : errorMsg, Toast.LENGTH_LONG).show();
			setData(Round.getEmptyArray(1));
			showProgress(false);
		}

		@Override
		public void onRequestResultsSuccess(ArrayList<Round> data) {
			setData(data);
			showProgress(false);
		}

		/**
		 * Layout sizes in pixels for one page: the height of a two-team pair and the gap between
		 * pairs.
		 */
		private class PageInfo {
			int itemPairHeight;
			int itemPairSpace;

			public PageInfo() {

			}
		}

		@Override
		public void onScrollChanged(ObservableScrollView scrollView, int x, int y, int oldx, int oldy) {
			// The flag drops nested calls: moving another scroll view below can fire its own
			// onScrollChanged, which would otherwise be forwarded again.
			if (interceptScroll) {
				interceptScroll = false;
				// Reads entries by keys 0 to size minus 1, which expects one entry per page from
				// position 0 up, as kept by the offscreen limit equal to the page count.
				for (int i = 0; i < mViews.size(); i++) {
					View v = mViews.get(i).findViewById(R.id.scrollview_results);
					if (v instanceof ObservableScrollView) {
						if (v != scrollView) {
							// Every other page's scroll view is moved to the same x and y through
							// onOverScrolled, with both clamp flags true.
							boolean clampedY = true;
							boolean clampedX = true;
							((ObservableScrollView) v).onOverScrolled(x, y, clampedX, clampedY);
						}
					}
				}
				// Re-enabled only after every other page has been moved.
				interceptScroll = true;
			}
		}
	};
}
