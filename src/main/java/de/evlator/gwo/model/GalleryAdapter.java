/*
 * Supplies image pages for a list of URLs, caching each downloaded image in the temp directory
 * under the last path segment of its URL. getView reuses views, tags each one with its URL, and
 * either decodes the cached file right away or downloads it through HttpClient while a progress
 * view is visible. Download callbacks post back to the image view and recheck the tag while
 * holding a lock on the view, so a view rebound to another URL recycles the stale bitmap.
 * loadBitmap downsamples large images toward the largest screen dimension.
 */
package de.evlator.gwo.model;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import de.caltatec.gwo.R;
import de.evlator.util.FileManager;
import de.evlator.net.http.HttpClient;
import de.evlator.net.http.HttpClientTask;
import de.evlator.ui.ImageView;
import de.evlator.ui.util.GraphicUtils;
import de.evlator.ui.util.MetricUtil;
import de.evlator.ui.util.ViewUtil;
import de.evlator.util.Helper;
import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class GalleryAdapter
extends
BaseAdapter
{
		/**
		 * Starts empty, so getCount returns 0 before setUrls is called.
		 */
		private String [] mUrls = new String [0];

		private File mTmp;


		public GalleryAdapter(File tmp)
		{
				mTmp = tmp;
		}


		public void setUrls(String ... aUrls)
		{
				// The array is kept as passed; calling with no arguments gives an empty array and
				// an empty adapter.
				mUrls = aUrls;
				notifyDataSetChanged();
		}


		/**
		 * @see android.widget.Adapter#getCount()
		 */
		public int getCount()
		{
				return mUrls.length;
		}


		/**
		 * @see android.widget.Adapter#getItem(int)
		 */
		public String getItem(int position)
		{
				return mUrls[position];
		}


		/**
		 * @see android.widget.Adapter#getItemId(int)
		 */
		public long getItemId(int position)
		{
				return position;
		}

		public int getItemPosition(String name)
		{
				if(mUrls != null && mUrls.length > 0 && name != null && !name.isEmpty())
				{
						for(int i = 0; i < mUrls.length ; i++)
						{
								if(mUrls[i].equals(name))
								{
										return i;
								}
						}
				}

				// Returns 0 both for a match at the first position and for a null, empty or
				// unknown name, so callers cannot tell these cases apart.
				return 0;
		}


		/**
		 * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
		 */
		public View getView(int position, View inView, ViewGroup parent)
		{
				if (inView == null)
				{
						// Recycling on the ImageView is enabled only when a view is first
						// inflated; reused views keep the setting.
						inView = View.inflate(parent.getContext(), R.layout.pageview_image, null);

						ImageView viewImage = ViewUtil.findViewByClass(inView, ImageView.class);
						if (viewImage != null)
						{
								viewImage.setRecycleEnabled(true);
						}
				}

				final View view = inView;
				// Locking on the view keeps this tag check and the posted download callbacks from
				// interleaving for the same view.
				synchronized (view)
				{
						final String url = getItem(position);
						// A view already tagged with this URL is showing or loading that image, so
						// nothing is redone.
						if (!url.equals(view.getTag()))
						{
								view.setTag(url);
								final ImageView viewImage = ViewUtil.findViewByClass(view, ImageView.class);
								final View viewProgress = view.findViewById(R.id.progress);

								String [] split = Helper.split(url, '/');
								// The cache file is named after the text following the last '/',
								// e.g. ".../img/a.jpg" becomes mTmp/a.jpg; URLs ending in the same
								// segment share one file.
								final File file = new File(mTmp, split[(split.length - 1)]);

								// TODO: Why i need this for loading the first image???
								viewImage.setImageBitmap(null);

								if (!file.exists())
								{
										viewImage.setImageBitmap(null);

										viewProgress.setVisibility(View.VISIBLE);

										// onProcess writes the response stream to the cache file
										// and decodes it; a failed write or a null bitmap both go
										// to onFailure.
										HttpClient.execute(parent.getContext(), url, new HttpClientTask()
										{
												public void onProcess(InputStream inputStream)
												throws IOException
												{
														if (FileManager.putContent(file, inputStream))
														{
																final Bitmap bitmap = loadBitmap(view.getContext(), file);

																if (bitmap != null)
																{
																		// The bitmap is applied on the UI thread through
																		// post().
																		viewImage.post(new Runnable()
																		{
																				public void run()
																				{
																						synchronized (view)
																						{
																								// If the view was rebound to another URL in the
																								// meantime, the bitmap is recycled instead of shown.
																								if (url.equals(view.getTag()))
																								{
																										try
																										{
																												viewImage.setImageBitmap(bitmap);
																										}
																										catch (OutOfMemoryError e)
																										{
																												Log.e(this, e);
																										}
																										viewProgress.setVisibility(View.GONE);
																								}
																								else
																								{
																										// Do not show background-process stuff
																										bitmap.recycle();
																								}
																						}
																				}
																		});
																}
																else
																{
																		onFailure(null, null);
																}
														}
														else
														{
																onFailure(null, null);
														}
												}


												public void onFailure(String title, String message)
												{
														// Failure only hides the progress view, and only if
														// the view still belongs to this URL; the image
														// stays empty.
														viewImage.post(new Runnable()
														{
																public void run()
																{
																		synchronized (view)
																		{
																				if (url.equals(view.getTag()))
																				{
																						viewProgress.setVisibility(View.GONE);
																				}
																		}
																}
														});
												}
										});
								}
								else
								{
										try
										{
												viewImage.setImageBitmap(loadBitmap(viewImage.getContext(), file));
										}
										catch (OutOfMemoryError e)
										{
												Log.e(this, e);
										}

										viewProgress.setVisibility(View.GONE);
								}
						}
						return view;
				}
		}


		@TargetApi(10)
		private Bitmap loadBitmap(Context context, final File file)
		{
				try
				{
						final int size = MetricUtil.measureLargestScreenSize(context);
						final String filepath = file.toString();

						// -1 from measureLargestScreenSize means no size limit, so the file is
						// decoded at full size.
						if (size == -1)
						{
								return BitmapFactory.decodeFile(filepath);
						}
						else
						{
								// Query Image size without loading image into ram
								BitmapFactory.Options options = new BitmapFactory.Options();
								// The first pass reads only the dimensions into outWidth and
								// outHeight without allocating pixels.
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(file.toString(), options); // Query Image
								// If no dimensions could be read, nothing is decoded and the
								// method returns null.
								if ((options.outWidth > 0) && (options.outHeight > 0))
								{
										options.inJustDecodeBounds = false;
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1)
										{
												options.inPreferQualityOverSpeed = true;
										}
										// The sample size fits the image into a size x size box; a
										// value of 2 decodes at half width and half height.
										options.inSampleSize = GraphicUtils.calculateBitmapSampleSize(
												size, size, options.outWidth, options.outHeight
										);
										if (options.inSampleSize > 1)
										{
												Log.e(this, ".loadBitmap(" + "...) " + options.inSampleSize);
										}
										return BitmapFactory.decodeFile(filepath, options);
								}
						}
				}
				catch (OutOfMemoryError e)
				{
						Log.e(this, e);
				}
				// Reached on OutOfMemoryError or unreadable bounds, so callers receive null.
				return null;
		}
}
