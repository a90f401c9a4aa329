/*
 * Shows a swipeable image gallery. The fragment arguments give a start image URL and a gallery id;
 * the adapter starts with just that URL, and when the gallery request succeeds its list replaces
 * it and the pager jumps back to the start image. Each page inflates a child layout and asks the
 * file cache for its image. When the bitmap is not ready yet, the page view is stored in map under
 * the cache file path, so onResult can fill it in and hide its progress bar when the download
 * arrives. Arrow buttons and swipes move the pager, and onPagerSwipe shows or hides the arrows at
 * the ends.
 */
package de.evlator.gwo.app;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.caltatec.gwo.R;
import de.evlator.graphics.BitmapCache;
import de.evlator.gwo.net.NetworkCallback;
import de.evlator.gwo.net.RequestHandler;
import de.evlator.ui.ScaleFitImageView;
import de.evlator.ui.TextView;
import de.evlator.util.FileCache;
import de.evlator.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

public class GalleryFragment extends AbstractFragment implements NetworkCallback<File> {
	public static final String PROP_GALLERY_ID = "gallery_id";
	public static final String PROP_IMAGE_URL = "image_url";
	View			mArrowLeft;
	ViewPager		mPager;
	View			mArrowRight;
	ImageGalleryAdapter mGalleryAdapter;

	/**
	 * Maps the absolute path of a URL's cache file to the page view waiting for that file. Entries
	 * are removed in onResult once the image is set, or in destroyItem when the page is dropped.
	 */
	private LinkedHashMap<String, View> map = new LinkedHashMap<String, View>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		mRoot = inflater.inflate(R.layout.fragment_gallery, container, false);
		initFragmentView(savedInstanceState);
		return mRoot;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
    	super.onViewCreated(view, savedInstanceState);
    	
		String imageUrl = null;
		String galleryId = null;
		Bundle bundle = getArguments();
		// The gallery id is read only when the image URL key exists. Otherwise both stay null, and
		// the adapter starts with one null URL, which instantiateItem shows as the missing-URL
		// message.
		if (bundle != null && bundle.containsKey(PROP_IMAGE_URL)) {
			imageUrl = bundle.getString(PROP_IMAGE_URL);
			galleryId = bundle.getString(PROP_GALLERY_ID);
		}

		// The adapter is created before the request because it is passed as the gallery request's
		// listener; its success and failure callbacks feed setData.
		mGalleryAdapter = new ImageGalleryAdapter(getActivity(), imageUrl);
		Application.getRequestHandler(getActivity()).getFotoGallery(galleryId, mGalleryAdapter);
		
		mPager = (ViewPager)mRoot.findViewById(R.id.gallery_pager);
		if (mPager != null) {
			mPager.setAdapter(mGalleryAdapter);
			mPager.setOnPageChangeListener(aOnPageChangeListener);
			// max. 3 offscreen pages
			mPager.setOffscreenPageLimit(Math.min(mGalleryAdapter.getCount(), 3));
		}

		//track page view
		trackPageView("Gallery", null);
		
		// Either arrow may be absent from the layout; then clicks are simply not wired and
		// onPagerSwipe skips it.
		mArrowLeft = mRoot.findViewById(R.id.gallery_arrow_left);
		if (mArrowLeft != null)
			mArrowLeft.setOnClickListener(aOnSwipeLeftListener);
		
		mArrowRight = mRoot.findViewById(R.id.gallery_arrow_right);
		if (mArrowRight != null)
			mArrowRight.setOnClickListener(aOnSwipeRightListener);
    }

	@Override
	protected void initFragmentView(Bundle savedInstanceState) {
		super.initFragmentView(savedInstanceState);
		
	}

	/**
	 * bottom back clicked
	 */
	@Override
	protected void onBottomBackClick(View v) {
		getActivity().onBackPressed();
	}

	/**
	 * load an image from url and set into image viewer of view v
	 * @return true if the image was available and set
	 */
	private boolean loadImage(final String url, View v) {
		// load image async
		if (url != null && !url.isEmpty() && v != null) {
			ScaleFitImageView ig = (ScaleFitImageView)v.findViewById(R.id.image);
			if (ig != null) {
				// True only when the drawable is available at once. A page still downloading
				// returns false, so instantiateItem tags it with a generated tag instead of its
				// URL.
				final Drawable d = getImageFromUrl(url, ig, v);
				ig.setImageDrawable(d);

				return d != null;
				
			} else {
				Log.w(this, "Gallery child fragment contains no image view!");
			}
		}
		return false;
	}

	/**
	 * get the drawable for an image url; if it is not cached yet, the download
	 * is started and the progress bar of contentView is shown
	 * @return the drawable, or null if not available yet
	 */
	private Drawable getImageFromUrl(String url, ScaleFitImageView v, View contentView) {
		// load image async
		if (url != null && !url.isEmpty()) {
			final Context ctx = getActivity();
			final BitmapCache bCache = BitmapCache.getInstance(ctx.getResources(), ctx.getMainLooper());
			
			// Passing this as the NetworkCallback makes a finished download arrive in onResult.
			final File file = FileCache.getImage(ctx, url, this);
			final Drawable d = bCache.acquire(v.getDrawable(), file, BitmapCache.FLAG_ON_DRAW_QUEUED_PREFETCH_SIZE);

			if (d == null) {
				// File being downloaded asynchronously, remember the view for onResult
				final File tmp = FileCache.getFile(ctx, url);
				if (tmp != null)
					map.put(tmp.getAbsolutePath(), contentView);

				// set the progress bar now visible
				final View progress = contentView.findViewById(R.id.progress_bar);
				if (progress != null)
					progress.setVisibility(View.VISIBLE);
			}
			
			return d;
		}
		return null;
	}
	
	@Override
	public void onNetworkDown(Context context) {
		if (getActivity() != null) {
			((MainActivity)getActivity()).onNetworkDown();
		}
	}
	
	@Override
	public void onResult(File result, boolean indirect) {
		// A missing or nonexistent result is only logged, and the page's progress bar stays
		// visible.
		if ((result != null) && result.exists()) {

			// load image async
			final Activity act = getActivity();
			// getActivity is null once the fragment is detached; the result is then dropped.
			if (act != null) {
				final View v = map.get(result.getAbsolutePath());
				if (v != null) {
					final View iv = v.findViewById(R.id.image);
					if (iv instanceof ScaleFitImageView) {
						final BitmapCache bCache = BitmapCache.getInstance(act.getResources(), act.getMainLooper());
						final Drawable d = bCache.acquire(((ScaleFitImageView)iv).getDrawable(), result, BitmapCache.FLAG_ON_DRAW_QUEUED_PREFETCH_SIZE);
						((ScaleFitImageView)iv).setImageDrawable(d);
						// The map entry is removed only when an image view was found, but the
						// progress bar is hidden in either case.
						map.remove(result.getAbsolutePath());
					}
					
					// set the progress bar now invisible
					final View progress = v.findViewById(R.id.progress_bar);
					if (progress != null)
						progress.setVisibility(View.GONE);
				}

			}
		} else {
			Log.e(this, "Cannot download image");
		}
	}
	
	/**
	 * Shows the bar only when asked and it is not already visible; every other case hides it. The
	 * shown callers pass false, which always hides the root progress bar.
	 */
	private void showProgress(boolean shown) {
		final View v = mRoot.findViewById(R.id.progress_bar);
		if (v != null) {
			if (shown && (v.getVisibility() != View.VISIBLE))
				v.setVisibility(View.VISIBLE);
			else
				v.setVisibility(View.GONE);
		}
	}

    ViewPager.SimpleOnPageChangeListener aOnPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int newPos) {
			onPagerSwipe(newPos);
        }
    };

    /**
     * tracks the page view and updates the arrows after a swipe to newPos
     */
    private void onPagerSwipe(int newPos) {
		//track page view
		trackPageView("Gallery", mGalleryAdapter.getItemByPosition(newPos));
		
		// Example: with 5 images, position 0 hides the left arrow and position 4 hides the right
		// one; with a single image both are hidden.
		if (mArrowLeft != null)
			mArrowLeft.setVisibility((newPos == 0) ? View.GONE : View.VISIBLE);
		if (mArrowRight != null)
			mArrowRight.setVisibility((newPos == (mGalleryAdapter.getCount()-1)) ? View.GONE : View.VISIBLE);
    }

	View.OnClickListener aOnSwipeRightListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	doSwipeRight();
        }
    };

    View.OnClickListener aOnSwipeLeftListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	doSwipeLeft();
        }
    };
    
    private void doSwipeLeft() {
		final int currentPos = mPager.getCurrentItem();
		if (currentPos > 0) {
			mPager.setCurrentItem(currentPos-1, true);
		}
    }

    private void doSwipeRight() {
		final int currentPos = mPager.getCurrentItem();
		final int itemCount = mGalleryAdapter.getCount();
		// Example: with 4 items at position 3, 3 < 3 fails and the pager does not move.
		if (currentPos < (itemCount-1)) {
			mPager.setCurrentItem(currentPos+1, true);
		}
    }

    /**
     * Page keys are strings: the image URL when the image was set at once, else a unique generated
     * tag. The same string is set as the page view's tag so isViewFromObject and destroyItem can
     * match a key to its view.
     */
    private class ImageGalleryAdapter extends PagerAdapter implements RequestHandler.RequestFotoGalleryListener {
		
    	/**
    	 * Holds the start URL, possibly null, until setData replaces the list.
    	 */
    	private ArrayList<String> mImagesUrls = new ArrayList<String>();
    	private Context context;
    	private String mOnTopImageUrl;

        public ImageGalleryAdapter(Context ctx, String startImageUrl) {
        	context = ctx;
        	mImagesUrls.add(startImageUrl);
        	mOnTopImageUrl = startImageUrl;
        }

        public void setData(ArrayList<String> imageUrls) {
			// Compares by identity, so passing the same list instance again does nothing.
			// notifyDataSetChanged runs first so the pager knows the new count before
			// setCurrentItem. Example: list [a, b, c] with start b jumps to 1 without animation
			// and shows both arrows. If the start URL is not in the list, the arrows are set for
			// position 0 but the pager is not moved.
			if (imageUrls != mImagesUrls) {
				mImagesUrls = imageUrls;
				notifyDataSetChanged();
				
				final int currentItemPos = getItemPosition(mOnTopImageUrl);
				if (currentItemPos != POSITION_NONE) {
					mPager.setCurrentItem(currentItemPos, false);
					onPagerSwipe(currentItemPos);
				} else {
					onPagerSwipe(0);
				}

				// max. 3 offscreen pages
				mPager.setOffscreenPageLimit(Math.min(3, getCount()));
			}
        }

		@Override
		public int getCount() {
			return (mImagesUrls != null) ? mImagesUrls.size() : 0;
		}

		/**
		 * Called by the pager with page keys after notifyDataSetChanged, and by setData with the
		 * start URL. A URL key returns its index; a generated tag returns POSITION_NONE, so that
		 * page is rebuilt.
		 */
		@Override
		public int getItemPosition(Object object) {
			if (object instanceof String && mImagesUrls != null && mImagesUrls.size() > 0) {
				final String url = (String)object;
				for (int i = 0, n = mImagesUrls.size(); i < n; i++) {
					if (url.equals(mImagesUrls.get(i))) {
						return i;
					}
				}
			}
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View v, Object obj) {
			// String keys match by the view's tag; any other object falls back to identity.
			if (obj instanceof String) {
				Object o = v.getTag();
				if (o instanceof String) {
					return ((String)obj).equals(o);
				}
			}
			Log.d(this, "isViewFromObject(...), obj is not a string");
			return (v == obj);
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the child whose tag equals the key, dropping any pending map entry for that
			// view so a late onResult no longer touches it.
			final int childCount = container.getChildCount();
			if (object instanceof String) {
				if (childCount == 0)
					return;

				for (int idx = 0; idx < childCount; idx++) {
					final View v = container.getChildAt(idx);
					if (v != null && v.getTag() != null && v.getTag() instanceof String && ((String)v.getTag()).equals(object)) {
						// Entries are added under the file path, so the page's entry is found by
						// its view.
						map.values().remove(v);
						container.removeView(v);
						return;
					}
				
				}
			} else if (childCount > 0) {
				for (int idx = 0; idx < childCount; idx++) {
					final View v = container.getChildAt(idx);
					if (v != null && v == object) {
						container.removeView(v);
						return;
					}
				
				}
			}
		}

		private String getItemByPosition(int pos) {
			// Returns null past the end of the list or when there is no list.
			return (mImagesUrls != null && mImagesUrls.size() > pos) ? mImagesUrls.get(pos) : null;
		}
		
	    @Override
		public Object instantiateItem(ViewGroup container, int position) {
	    	final View v = View.inflate(container.getContext(), R.layout.fragment_gallery_child, null);
	        // The view is added before loading so a pending download can already refer to it.
	        container.addView(v);
	        
			final String url = getItemByPosition(position);
			final boolean isImage;
			if (url != null && !url.isEmpty()) {
				isImage = loadImage(url, v);
			} else {
				final View iv = v.findViewById(R.id.image);
				if (iv != null) {
					iv.setVisibility(View.GONE);
				}
				TextView tv = (TextView)v.findViewById(R.id.no_image);
				if (tv != null) {
					tv.setText(getActivity().getString(R.string.textErrorMissingFotoUrl));
					tv.setVisibility(View.VISIBLE);
				}
				isImage = false;
			}
			
			// Generated tag has the form "<millis>_<position>", for example ending in "_2" for
			// position 2. It differs from any URL, so getItemPosition treats the page as gone.
			StringBuilder sb = new StringBuilder(String.valueOf(System.currentTimeMillis()));
			sb.append("_").append(position);
			final String tag = sb.toString();
			
			v.setTag(isImage ? url : tag);

			// just return the tag and later match it with the adapter view
			return isImage ? url : tag;
	    }

		@Override
		public void onRequestFotoGallerySuccess(ArrayList<String> fotos) {
			// Replaces the single start entry with the full list and hides the root progress bar.
			setData(fotos);
			showProgress(false);
		}

		@Override
		public void onRequestFotoGalleryFailed(String errorMsg) {
			// Falls back to a generic message when the error text is null or empty.
			// The adapter's own context, as the fragment may have left its activity by now.
			Toast.makeText(context, ((errorMsg == null) || errorMsg.isEmpty()) ? context.getString(R.string.textErrorUnknown) : errorMsg, Toast.LENGTH_LONG).show();
			// Falls back to a one-element list with the start URL. A new list instance is needed
			// so setData's identity check lets it through.
			ArrayList<String> tmp = new ArrayList<String>();
        	tmp.add(mOnTopImageUrl);
			setData(tmp);
			showProgress(false);
		}
	};

}
