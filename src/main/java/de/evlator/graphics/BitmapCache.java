/*
 * Keeps decoded bitmaps for image files and assets in a map keyed by the file's hash, and hands
 * out EntryDrawable holders that point at a shared Entry. Each Entry moves through EMPTY, LOADING,
 * LOADED and BROKEN: acquire either decodes at once on the caller's thread or marks the entry
 * LOADING and posts a load message to a background HandlerThread, whose handler calls load. Images
 * wider or taller than 2048 pixels are stored as a row-major grid of 512-pixel tiles, and smaller
 * ones as one bitmap that can be cropped to its opaque bounds or padded. After a load, holders are
 * pulsed on the thread of the looper passed in. Holders are weak references, and purge recycles
 * the bitmaps of loaded entries that have no live holder; locks are taken as aEntries first, then
 * the entry.
 */
package de.evlator.graphics;

import android.annotation.TargetApi;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.SparseArray;
import android.widget.ImageView;

import de.evlator.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;

public class BitmapCache {

    private static final boolean DEFAULT_DITHER = true;
    private static final boolean BITMAP_REUSE_ENABLED = false;
    private static final Bitmap.Config DEFAULT_PREFERRED_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Message codes for BitmapCacheQueueHandler; the load and crop messages carry the entry key in
     * arg1.
     */
    private static final int MESSAGE_LOAD = 1;
    private static final int MESSAGE_PURGE = 2;
    private static final int MESSAGE_CROP = 3;

    /**
     * Bits kept in Entry.flags. The two alpha bits record whether any tile has alpha, so the scan
     * runs once. The request bits are copied from FLAG_CROP and FLAG_PAD when the entry is
     * created, and the passed bits mark a step as done; setSize clears the passed bits when the
     * dimensions change.
     */
    static final int ENTRY_FLAG_ALPHA_TESTED = 0x00000001;
    static final int ENTRY_FLAG_HAS_ALPHA = 0x00000002;
    static final int ENTRY_FLAG_CROP_REQUEST = 0x00000004;
    static final int ENTRY_FLAG_CROP_PASSED = 0x00000008;
    static final int ENTRY_FLAG_PAD_REQUEST = 0x00000010;
    static final int ENTRY_FLAG_PAD_PASSED = 0x00000020;

    /**
     * Caller flags. FLAG_IMMEDIATE is zero, so a request with neither the ON_DRAW nor the QUEUED
     * bit decodes synchronously. QUEUED without ON_DRAW posts a background load from acquire. With
     * ON_DRAW set, acquire only registers the holder. FLAG_PREFETCH_SIZE reads only the image
     * bounds when a new entry is created.
     */
    public static final int FLAG_IMMEDIATE = 0;
    public static final int FLAG_ON_DRAW = 1;
    public static final int FLAG_QUEUED = 2;
    public static final int FLAG_ON_DRAW_QUEUED = FLAG_ON_DRAW | FLAG_QUEUED;
    public static final int FLAG_PREFETCH_SIZE = 4;
    public static final int FLAG_QUEUED_PREFETCH_SIZE = FLAG_QUEUED | FLAG_PREFETCH_SIZE;
    public static final int FLAG_ON_DRAW_QUEUED_PREFETCH_SIZE = FLAG_ON_DRAW | FLAG_QUEUED | FLAG_PREFETCH_SIZE;
    public static final int FLAG_CROP = 8;
    public static final int FLAG_PAD = 16;

    /**
     * Shared zero-length array that every new Entry starts with and that destroy puts back;
     * addHolder swaps in a larger array and never writes into this one.
     */
    private static final WeakReference<EntryDrawable>[] EMPTY_HOLDERS = new WeakReference[0];

    private static BitmapCache aInstance;

    private final BitmapCacheQueueHandler aBackgroundHandler;
    private final PulseHandler aPulseHandler;
    /**
     * Entries keyed by File.hashCode(). A null value marks a failed lookup or a dropped broken
     * entry, so later getEntry calls return null without touching the file again. The map also
     * serves as the outer lock.
     */
    private final SparseArray<Entry> aEntries = new SparseArray<Entry>();
    private final Object aReuseableBitmapMutex = new Object();
    private SoftReference<Finalizer> aReuseableBitmapsFinalizer;
    private Bitmap[] aReuseableBitmaps = new Bitmap[0];
    private int aReuseableBitmapSize;
    /**
     * Scratch point filled by sizeOf; it is only used inside getEntry while aEntries is locked.
     */
    private final Point aSize = new Point();
	/**
	 * Nesting count for holdLoading and pushLoading. While it is non-zero, immediate requests
	 * register a holder instead of decoding on the caller's thread.
	 */
	private int aHoldImmediate;

	/**
	 * Pixels of padding added on each side when an entry asks for padding; setSize adds twice this
	 * value to each real dimension.
	 */
	int aPad = 0;
	boolean aUseDP = true;
	/**
	 * Decode buffer for loads run on caller threads; the background handler has its own buffer, so
	 * the two threads never share one.
	 */
	byte[] aTempStorage = new byte[32768];
	Resources aResources;

	/**
	 * Creates the shared instance on first use. Later calls return it and ignore their arguments
	 * until destroy clears it.
	 */
	public synchronized static BitmapCache getInstance(Resources pResources, Looper pPulseLooper) {
		if (null == aInstance) {
			aInstance = new BitmapCache(pResources, pPulseLooper);
		}
		return aInstance;
	}

    public BitmapCache(Resources pResources, Looper pPulseLooper) {
    	aResources = pResources;
	    // Background-priority thread that serves the load, purge and crop messages; getLooper
	    // waits until the thread has prepared its looper.
	    final HandlerThread backgroundThread = new HandlerThread("BitmapCacheQueue", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        backgroundThread.start();

        final Looper backgroundLooper = backgroundThread.getLooper();
        if (backgroundLooper == null) {
            throw new RuntimeException("failed to create bitmap cache queue");
        }
        aBackgroundHandler = new BitmapCacheQueueHandler(backgroundLooper, this);
        aPulseHandler = new PulseHandler(pPulseLooper);
    }

    private Bitmap requestBitmap(int pWidth, int pHeight) {
        return null;
    }

    /**
     * Recycles the first pCount bitmaps and nulls their slots; load uses this to drop the tiles
     * already decoded before a tile that failed.
     */
    private void offerBitmaps(Bitmap[] pBitmaps, int pCount) {
		for (int i = 0; i < pCount; i++) {
			pBitmaps[i].recycle();
			pBitmaps[i] = null;
		}
    }

	private boolean recycleBitmaps() {
    	return false;
    }

    /**
     * Returns the cached entry for the file's hash, which may be a cached null. On a miss it
     * builds one of three ways. Immediate flags decode now unless loading is held.
     * FLAG_PREFETCH_SIZE reads only the bounds and yields null when they can't be read. All other
     * flags create an empty entry. Whatever is built, null included, is stored.
     */
    private Entry getEntry(File pFile, int pFlags, byte[] pTempStorage, boolean pAsset) {
		Entry rc = null;
		synchronized (aEntries) {
			int key = pFile.hashCode();
			int index = aEntries.indexOfKey(key);
			if (index >= 0) {
				rc = aEntries.valueAt(index);
			} else {
				if ((pFlags & (FLAG_ON_DRAW | FLAG_QUEUED)) == FLAG_IMMEDIATE) {
					rc = new Entry();
					rc.key = key;
					rc.file = pFile;
					rc.asset = pAsset;
					rc.flags |= ((pFlags & FLAG_CROP) == FLAG_CROP) ? ENTRY_FLAG_CROP_REQUEST : 0;
					rc.flags |= ((pFlags & FLAG_PAD) == FLAG_PAD) ? ENTRY_FLAG_PAD_REQUEST : 0;
					// With loading held, no decode happens and the empty entry is cached. A load
					// that fails without setting BROKEN, such as an out-of-memory failure, keeps
					// the entry so a later request can retry; only a BROKEN result is turned into
					// a cached null.
					if ((aHoldImmediate == 0) && !load(rc, pTempStorage) && (rc.state == EntryState.BROKEN)) {
						rc = null;
					}
				} else if ((pFlags & FLAG_PREFETCH_SIZE) != 0) {
					if (sizeOf(pFile, aSize, pAsset)) {
						rc = new Entry();
						rc.key = key;
						rc.file = pFile;
						rc.asset = pAsset;
						rc.flags |= ((pFlags & FLAG_CROP) == FLAG_CROP) ? ENTRY_FLAG_CROP_REQUEST : 0;
						rc.flags |= ((pFlags & FLAG_PAD) == FLAG_PAD) ? ENTRY_FLAG_PAD_REQUEST : 0;
						// Fills the real, display and padded sizes from the header alone, so
						// callers can lay out before any pixels are decoded.
						rc.setSize(this, aSize.x, aSize.y);
					}
				} else {
					rc = new Entry();
					rc.key = key;
					rc.file = pFile;
					rc.asset = pAsset;
					rc.flags |= ((pFlags & FLAG_CROP) == FLAG_CROP) ? ENTRY_FLAG_CROP_REQUEST : 0;
					rc.flags |= ((pFlags & FLAG_PAD) == FLAG_PAD) ? ENTRY_FLAG_PAD_REQUEST : 0;
				}
				// failed lookups are cached as null as well
				aEntries.put(key, rc);
			}
		}
		return rc;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	boolean load(Entry pEntry, byte[] pTempStorage) {
		if (pEntry.state == EntryState.BROKEN) {
			return false;
		}
		if (pEntry.state == EntryState.LOADED) {
			return true;
		}

		// The flag is only reported here and the load goes ahead either way; the finally clause
		// clears it on every exit.
		if (pEntry.loadIsActive) {
			Log.e(this, "EY, DA LÄUFT NOCH EINER!!!!");
		}

		pEntry.loadIsActive = true;
		try {
			BitmapFactory.Options options;
			boolean isOOM = false;
			boolean decoderUsed = false;

			BitmapRegionDecoder decoder = null;
			if (!pEntry.asset) {
		        // A new entry without a prefetched size has -1 in both real dimensions, so the
		        // region decoder is used to learn the size. A prefetched 1024x768 file fails every
		        // part of the test and goes straight to BitmapFactory, while 3000x1200 takes the
		        // tiled path.
		        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) && ((pEntry.realWidth < 0 && pEntry.realHeight < 0) || (pEntry.realWidth > 2048) || (pEntry.realHeight > 2048))) {
		            try {
		                decoderUsed = true;
		                try {
		                	decoder = BitmapRegionDecoder.newInstance(pEntry.file.toString(), false);
		                } catch (OutOfMemoryError e) {
			                if (purge(false)) {
			                	try {
				                    decoder = BitmapRegionDecoder.newInstance(pEntry.file.toString(), false);
			                	} catch (OutOfMemoryError ee) {
					                Log.e(this, ee);
					                return false;
			                	}
			                } else {
				                Log.e(this, e);
				                return false;
			                }
		                }
		            } catch (IOException e) {
		            	// An I/O error while opening falls back to the plain BitmapFactory decode
		            	// below.
		            	decoderUsed = false;
		                Log.e(this, e);
		            }
		            if (decoderUsed) {
		                // A decoder that could not be created marks the file as unreadable.
		                if (decoder == null) {
		                	synchronized (pEntry) {
			                	pEntry.state = EntryState.BROKEN;
								pEntry.file = null;
                            }
		                    return false;
		                }
		                try {
		                    // The real size comes from the decoder before choosing between one
		                    // bitmap and tiles.
		                    pEntry.setSize(this, decoder.getWidth(), decoder.getHeight());

			                options = new BitmapFactory.Options();
			                options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
			                options.inDither = DEFAULT_DITHER;
		                    options.inPreferQualityOverSpeed = true;
			                options.inSampleSize = 1;
			                options.inTempStorage = pTempStorage;
			                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				                options.inMutable = true;
			                }

		                	if ((pEntry.realWidth <= 2048) && (pEntry.realHeight <= 2048)) {
				                Rect region = new Rect(0, 0, pEntry.realWidth, pEntry.realHeight);
				                Bitmap bitmap;
								// The bitmap offered as inBitmap is recycled below when the decode
								// returns null or, from API 12, a result that does not compare
								// equal to it through sameAs.
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
									options.inBitmap = requestBitmap(region.width(), region.height());
								}
			                	try {
					                bitmap = decoder.decodeRegion(region, options);
			                	} catch (OutOfMemoryError e) {
					                if (purge(false)) {
					                	try {
							                bitmap = decoder.decodeRegion(region, options);
					                	} catch (OutOfMemoryError ee) {
							                Log.e(this, ee);
							                return false;
					                	}
					                } else {
						                Log.e(this, e);
						                return false;
					                }
			                	}
								if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (options.inBitmap != null)) {
									if (bitmap == null) {
										options.inBitmap.recycle();
										Log.d(this, ".load(...) recycled requested bitmap");
									} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
										if (!bitmap.sameAs(options.inBitmap)) {
											options.inBitmap.recycle();
											Log.d(this, ".load(...) recycled requested bitmap");
										}
									}
								}
			                    if (bitmap == null) {
				                	pEntry.state = EntryState.BROKEN;
									pEntry.file = null;
		                    		return false;
			                    }
			                    pEntry.columns = 1;
			                    pEntry.bitmaps = new Bitmap[1];
			                    pEntry.bitmaps[0] = bitmap;
		                	} else {
		                		// large images are decoded as 512x512 tiles
				                Rect cell = new Rect(0, 0, 512, Math.min(512, pEntry.realHeight));
				                // Tile counts round up. For 3000x1200, columns = 5 + 1 = 6 and
				                // rows = 2 + 1 = 3, so 18 tiles are stored row by row, and tile i
				                // sits at row i / columns and column i % columns.
				                pEntry.columns = (pEntry.realWidth / 512) + (pEntry.realWidth % 512 != 0 ? 1 : 0);
				                Bitmap[] bitmaps = new Bitmap[pEntry.columns * ((pEntry.realHeight / 512) + (pEntry.realHeight % 512 != 0 ? 1 : 0))];

				                for (int i = 0; i < bitmaps.length; ) {
				                	// Each row restarts at the left edge. The cell moves right by
				                	// 512 and its right edge is clamped, so the last column of a
				                	// 3000-wide image is 440 pixels wide.
				                	cell.left = 0;
				                	cell.right = Math.min(512, pEntry.realWidth);
				                	while (cell.left < pEntry.realWidth) {
										if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
											options.inBitmap = requestBitmap(cell.width(), cell.height());
										}
				                    	try {
			    		                    bitmaps[i] = decoder.decodeRegion(cell, options);
				                    	} catch (OutOfMemoryError e) {
							                if (purge(false)) {
							                	try {
								    		        bitmaps[i] = decoder.decodeRegion(cell, options);
							                	} catch (OutOfMemoryError ee) {
									                Log.e(this, ee);
									                isOOM = true;
							                	}
							                } else {
								                Log.e(this, e);
								                isOOM = true;
							                }
				                    	}
										if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (options.inBitmap != null)) {
											if (bitmaps[i] == null) {
												options.inBitmap.recycle();
												Log.d(this, ".load(...) recycled requested bitmap");
											} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
												if (!bitmaps[i].sameAs(options.inBitmap)) {
													options.inBitmap.recycle();
													Log.d(this, ".load(...) recycled requested bitmap");
												}
											}
										}
					                    // A failed tile discards the tiles before it. The entry
					                    // becomes BROKEN only when the failure was not out of
					                    // memory, so memory pressure leaves it EMPTY or LOADING
					                    // for a retry.
					                    if (bitmaps[i] == null) {
											offerBitmaps(bitmaps, i);
						                	pEntry.columns = 0;
						                	pEntry.bitmaps = null;
						                	if (!isOOM) {
						                    	pEntry.state = EntryState.BROKEN;
												pEntry.file = null;
			    		                    }
				                            return false;
				                        }
				                    	++i;
				                    	cell.offset(512, 0);
				                    	cell.right = Math.min(cell.right, pEntry.realWidth);
				                	}
				                	// Moves down one row and clamps the bottom edge; the last row
				                	// of a 1200-high image spans 1024 to 1200.
				                	cell.offset(0, 512);
				                	cell.bottom = Math.min(cell.bottom, pEntry.realHeight);
				                }

				                pEntry.bitmaps = bitmaps;
		                	}
		                } finally {
			                // Frees the native decoder on every exit after the null check, early
			                // returns included.
			                decoder.recycle();
		                }
		            }
		        }
			}
            // Reached for assets, for files within 2048 with a known size, for APIs before 10, and
            // after a decoder I/O error.
            if (!decoderUsed) {
                options = new BitmapFactory.Options();
                options.inTempStorage = pTempStorage;
                options.inPreferredConfig = DEFAULT_PREFERRED_CONFIG;
                options.inDither = DEFAULT_DITHER;
                options.inSampleSize = 1;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
                    options.inPreferQualityOverSpeed = true;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						options.inMutable = true;
					}
                }

				Bitmap bitmap = null;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					options.inBitmap = requestBitmap(pEntry.realWidth, pEntry.realHeight);
				}

				// Assets are read through the AssetManager. The stream is reopened before the
				// retry because the failed decode has consumed it. An I/O error is only logged,
				// which leaves bitmap null and marks the entry BROKEN below.
				if (pEntry.asset) {
					AssetManager assets = aResources.getAssets();
					if (assets != null) {
						try {
							InputStream stream = assets.open(pEntry.file.toString());
							try {
								try {
									bitmap = BitmapFactory.decodeStream(stream, null, options);
								} catch (OutOfMemoryError e) {
									if (purge(false)) {
										stream.close();
										stream = assets.open(pEntry.file.toString());
										try {
											bitmap = BitmapFactory.decodeStream(stream, null, options);
										} catch (OutOfMemoryError ee) {
											Log.e(this, ee);
											return false;
										}
									} else {
										Log.e(this, e);
										return false;
									}
								}
							} finally {
								stream.close();
							}
						} catch (IOException e) {
							Log.e(this, e);
						}
					}
				} else {
					try {
						bitmap = BitmapFactory.decodeFile(pEntry.file.toString(), options);
					} catch (OutOfMemoryError e) {
						if (purge(false)) {
							try {
								bitmap = BitmapFactory.decodeFile(pEntry.file.toString(), options);
							} catch (OutOfMemoryError ee) {
								Log.e(this, ee);
								return false;
							}
						} else {
							Log.e(this, e);
							return false;
						}
					}
				}
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) && (options.inBitmap != null)) {
					if (bitmap == null) {
						options.inBitmap.recycle();
						Log.d(this, ".load(...) recycled requested bitmap");
					} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
						if (!bitmap.sameAs(options.inBitmap)) {
							options.inBitmap.recycle();
							Log.d(this, ".load(...) recycled requested bitmap");
						}
					}
				}
                if (bitmap == null) {
                	synchronized (pEntry) {
	                	pEntry.state = EntryState.BROKEN;
						pEntry.file = null;
                	}
                    return false;
                }
                pEntry.setSize(this, bitmap.getWidth(), bitmap.getHeight());

                // Oversized images decoded whole are cut into the same 512-pixel grid with
                // createBitmap. The full bitmap is recycled once every tile exists, or at once if
                // a tile fails.
                if ((pEntry.realWidth > 2048) || (pEntry.realHeight > 2048)) {
                	Bitmap[] bitmaps;
	                Bitmap.Config config = bitmap.getConfig();
	                if (config == null) {
	                	config = Bitmap.Config.RGB_565;
	                }
	                // split the decoded bitmap into 512x512 tiles
	                pEntry.columns = (pEntry.realWidth / 512) + (pEntry.realWidth % 512 != 0 ? 1 : 0);
	                bitmaps = new Bitmap[pEntry.columns * ((pEntry.realHeight / 512) + (pEntry.realHeight % 512 != 0 ? 1 : 0))];
	                pEntry.bitmaps = bitmaps;

	                // y moves down one tile row per outer pass, while i counts tiles across rows.
	                // Edge tiles are cut short: at 2100 wide the fifth column starts at x = 2048
	                // and is 52 pixels wide.
	                for (int y = 0, i = 0; i < bitmaps.length; y += 512) {
	                	for (int x = 0; x < pEntry.realWidth; x += 512, ++i) {
	    		            try {
	    		            	bitmaps[i] = Bitmap.createBitmap(bitmap, x, y, x + 512 > pEntry.realWidth ? pEntry.realWidth - x : 512, y + 512 > pEntry.realHeight ? pEntry.realHeight - y : 512);
	    		            } catch (OutOfMemoryError e) {
				                if (purge(false)) {
				                	try {
		    		            		bitmaps[i] = Bitmap.createBitmap(bitmap, x, y, x + 512 > pEntry.realWidth ? pEntry.realWidth - x : 512, y + 512 > pEntry.realHeight ? pEntry.realHeight - y : 512);
				                	} catch (OutOfMemoryError ee) {
						                Log.e(this, ee);
							            isOOM = true;
				                	}
				                } else {
					                Log.e(this, e);
						            isOOM = true;
				                }
	    		            }
	    		            if (bitmaps[i] == null) {
			                	bitmap.recycle();
			                	offerBitmaps(bitmaps, i);
			                	pEntry.columns = 0;
			                	pEntry.bitmaps = null;

								if (!isOOM) {
									pEntry.state = EntryState.BROKEN;
									pEntry.file = null;
								}

			                    return false;
			                }
	    		        }
	            	}

                    bitmap.recycle();
                } else {
			        pEntry.columns = 1;
			        pEntry.bitmaps = new Bitmap[1];
			        pEntry.bitmaps[0] = bitmap;
                }
            }

            // The alpha scan runs once per entry; purge leaves flags intact, so reloads skip it.
            // One tile with alpha marks the whole entry.
            if ((pEntry.flags & ENTRY_FLAG_ALPHA_TESTED) != ENTRY_FLAG_ALPHA_TESTED) {
				for (int i = 0; i < pEntry.bitmaps.length; ++i) {
					if (pEntry.bitmaps[i].hasAlpha()) {
						pEntry.flags |= ENTRY_FLAG_HAS_ALPHA;
						break;
					}
				}
                pEntry.flags |= ENTRY_FLAG_ALPHA_TESTED;
            }

            // crop and pad only reshape single-bitmap entries; tiled entries just get their passed
            // flags and, for crop, the full bounds.
            if ((pEntry.flags & ENTRY_FLAG_CROP_REQUEST) == ENTRY_FLAG_CROP_REQUEST) {
                pEntry.crop(this);
            }

            if ((pEntry.flags & ENTRY_FLAG_PAD_REQUEST) == ENTRY_FLAG_PAD_REQUEST) {
                pEntry.pad(this);
            }

			synchronized (pEntry) {
				// A background load, or any load off the pulse thread, posts the entry to the
				// pulse handler so holders are pulsed on that looper. A load already on the pulse
				// thread pulses them directly.
				if ((pEntry.state == EntryState.LOADING) || (aPulseHandler.getLooper().getThread() != Thread.currentThread())) {
					pEntry.state = EntryState.LOADED;
					Message.obtain(aPulseHandler, 0, pEntry).sendToTarget();
				} else {
        			pEntry.state = EntryState.LOADED;
					pulseHolders(pEntry);
				}
			}
			return true;
		} finally {
			pEntry.loadIsActive = false;
		}
	}

	/**
	 * Returns a new holder registered on the entry, or null. An empty entry gets a deferred holder
	 * when loading is held or the flags are not immediate, and it is queued only for QUEUED
	 * without ON_DRAW. Immediate requests decode first and return null if that fails. Loading and
	 * loaded entries always get a holder, and a broken entry is replaced by null in the map.
	 */
	private EntryDrawable acquire(Entry pEntry, int pFlags) {
		EntryDrawable rc = null;
		// aEntries is taken before the entry, in the order purge takes them, so the two cannot
		// deadlock when a broken entry is dropped from the map or a load purges.
		synchronized (aEntries) {
			synchronized (pEntry) {
				switch (pEntry.state) {
				case EMPTY:
					if ((aHoldImmediate != 0) || ((pFlags & (FLAG_ON_DRAW | FLAG_QUEUED)) != FLAG_IMMEDIATE)) {
					    rc = new EntryDrawable(this, pEntry, pFlags);
					    addHolder(pEntry, rc);
						if ((aHoldImmediate == 0) && ((pFlags & FLAG_ON_DRAW) == FLAG_IMMEDIATE) && ((pFlags & FLAG_QUEUED) != FLAG_IMMEDIATE)) {
							enqueue(pEntry, rc);
						}
					} else if (load(pEntry, aTempStorage)) {
						rc = new EntryDrawable(this, pEntry, pFlags);
						addHolder(pEntry, rc);
					}
					break;
				case LOADING:
					rc = new EntryDrawable(this, pEntry, pFlags);
					addHolder(pEntry, rc);
					enqueue(pEntry, rc);
					break;
				case LOADED:
					rc = new EntryDrawable(this, pEntry, pFlags);
					addHolder(pEntry, rc);
					break;
				case BROKEN:
					aEntries.put(pEntry.key, null);
					break;
				}
			}
		}
		return rc;
	}

	public EntryDrawable acquire(int pKey, int pFlags) {
		// Returns null for keys never seen and for cached failures.
		Entry entry = aEntries.get(pKey);
		return (entry == null) ? null : acquire(entry, pFlags);
	}

	public EntryDrawable acquire(File pFilename, int pFlags) {
        return acquire(pFilename, pFlags, false);
    }

	public EntryDrawable acquire(File pFilename, int pFlags, boolean pAsset) {
		EntryDrawable rc = null;
		if (pFilename != null) {
			Entry entry = getEntry(pFilename, pFlags, aTempStorage, pAsset);
			if (null != entry) {
				rc = acquire(entry, pFlags);
			}
		}
		return rc;
	}

	/**
	 * Replaces the view's drawable only when a different one comes back, and releases the old
	 * holder after the new drawable is set. A null result clears the view, and the return value
	 * tells whether a drawable is now shown.
	 */
	public boolean acquire(ImageView pImageView, File pFilename, int pFlags) {
		boolean rc = false;
		if ((null != pImageView) && (null != pFilename)) {
			Drawable previousDrawable = pImageView.getDrawable();
			Drawable newDrawable = acquire(previousDrawable, pFilename, pFlags);
			if (previousDrawable != newDrawable) {
				pImageView.setImageDrawable(newDrawable);
				release(previousDrawable);
			}
			rc = newDrawable != null;
		}
		return rc;
	}

    public Drawable acquire(Drawable pDrawable, File pFilename, int pFlags) {
        return acquire(pDrawable, pFilename, pFlags, false);
    }

	/**
	 * Keeps pDrawable when it already holds an entry with the same file hash, so binding the same
	 * file again neither adds a holder nor reloads.
	 */
	public Drawable acquire(Drawable pDrawable, File pFilename, int pFlags, boolean pAsset) {
		Drawable rc = null;
		if (pFilename == null) {
			rc = null;
		} else if ((pDrawable instanceof EntryDrawable) && (((EntryDrawable) pDrawable).aEntry.key == pFilename.hashCode())) {
			rc = pDrawable;
		} else {
			rc = acquire(pFilename, pFlags, pAsset);
		}
		return rc;
	}

	public void release(ImageView pImageView) {
		final Drawable previousDrawable = pImageView.getDrawable();
		if (previousDrawable != null) {
			pImageView.setImageDrawable(null);
			release(previousDrawable);
		}
	}

	/**
	 * Drops the holder registration of an EntryDrawable, or of each drawable inside a
	 * ScaleLevelDrawable; other drawables are ignored.
	 */
	public void release(Drawable pDrawable) {
		if (pDrawable != null) {
			if (pDrawable instanceof EntryDrawable) {
				removeHolder(((EntryDrawable) pDrawable).aEntry, (EntryDrawable) pDrawable);
			} else if (pDrawable instanceof ScaleLevelDrawable) {
				final Drawable[] drawables = ((ScaleLevelDrawable) pDrawable).getDrawables();
				for (Drawable drawable : drawables) {
					release(drawable);
				}
			}
		}
	}

	/**
	 * Reads only the image header through inJustDecodeBounds. It returns false when either
	 * dimension is not positive, for example when the file can't be decoded or opening the asset
	 * throws.
	 */
	private boolean sizeOf(File pFile, Point p, boolean pAsset) {
		InputStream stream;
		BitmapFactory.Options options = new BitmapFactory.Options();

		options.inJustDecodeBounds = true;
		if (pAsset) {
			AssetManager assets = aResources.getAssets();
			if (assets != null) {
				try {
					stream = assets.open(pFile.toString());
					try {
						BitmapFactory.decodeStream(stream, null, options);
					} finally {
						stream.close();
					}
				} catch (IOException e) {
					Log.e(this, e);
				}
			}
		} else {
			BitmapFactory.decodeFile(pFile.toString(), options);
		}
		if (options.outWidth > 0 && options.outHeight > 0) {
			p.x = options.outWidth;
			p.y = options.outHeight;
			return true;
		}
		return false;
	}

    /**
     * A loaded entry just gains the holder, and a broken one returns false. An EMPTY entry becomes
     * LOADING and posts one load message with its key, while a LOADING entry only gains the
     * holder, so at most one message is sent per load.
     */
    boolean enqueue(Entry pEntry, EntryDrawable pDrawable) {
    	synchronized (pEntry) {
			if (pEntry.state == EntryState.LOADED) {
				addHolder(pEntry, pDrawable);
				return true;
			} else if (pEntry.state == EntryState.BROKEN) {
				return false;
			} else {
				addHolder(pEntry, pDrawable);
				if (pEntry.state == EntryState.EMPTY) {
					pEntry.state = EntryState.LOADING;
					Message.obtain(aBackgroundHandler, MESSAGE_LOAD, pEntry.key, 0).sendToTarget();
				}
				return true;
			}
		}
	}

	public boolean purge() {
		return purge(true);
	}

	/**
	 * In background mode it returns true without scanning if a purge is already queued. Otherwise
	 * it posts a purge as soon as it finds one loaded entry without holders and returns the send
	 * result, or returns false when none is found. Synchronous mode drops any queued purge,
	 * recycles every such entry back to EMPTY with its sizes and flags kept, and returns whether
	 * any was freed, which the out-of-memory retries in load rely on.
	 */
	public boolean purge(boolean pBackground) {
		boolean rc = true;
		synchronized (aEntries) {
			if (pBackground) {
				if (aBackgroundHandler.hasMessages(MESSAGE_PURGE)) {
					return rc;
				}
			} else {
				aBackgroundHandler.removeMessages(MESSAGE_PURGE);
			}

			// Collects first, so weak references to drawables nobody holds are cleared before
			// hasHolders checks them.
			System.gc();
			int freed = 0;
			for (int i = 0, n = aEntries.size(); i < n; ++i) {
				Entry entry = aEntries.valueAt(i);
				if (entry != null) {
					synchronized (entry) {
						if ((entry.state == EntryState.LOADED) && !hasHolders(entry)) {
							if (pBackground) {
								return aBackgroundHandler.sendEmptyMessage(MESSAGE_PURGE);
							} else {
								for (int j = 0; j < entry.bitmaps.length; ++j) {
									entry.bitmaps[j].recycle();
									entry.bitmaps[j] = null;
								}
								entry.bitmaps = null;
								entry.state = EntryState.EMPTY;
								++freed;
							}
						}
					}
				}
			}

			return pBackground ? false : freed != 0;
		}
	}

    /**
     * Scans for the first free slot, either null or cleared, while nulling cleared references, and
     * returns early if pHolder is already registered. A full array grows by four; the empty
     * starting array becomes length 4 with the holder in slot 0.
     */
    static void addHolder(Entry pEntry, EntryDrawable pHolder) {
        synchronized (pEntry) {
            int index = -1;
            for (int i = 0; i < pEntry.holders.length; ++i) {
                WeakReference<EntryDrawable> reference = pEntry.holders[i];
                EntryDrawable drawable;
                if (reference != null) {
                    if ((drawable = reference.get()) == null) {
                        if (index == -1) {
                            index = i;
                        }
                        pEntry.holders[i] = null;
                        continue;
                    }
                    if (drawable == pHolder) {
                        return;
                    }
                } else if (index == -1) {
                    index = i;
                }
            }
            if (index == -1) {
                index = pEntry.holders.length;
                WeakReference<EntryDrawable>[] holders = new WeakReference[index + 4];
                System.arraycopy(pEntry.holders, 0, holders, 0, index);
                pEntry.holders = holders;
            }
            pEntry.holders[index] = new WeakReference<EntryDrawable>(pHolder);
        }
    }

    /**
     * Nulls the slot of pHolder and any dead references before it; the array never shrinks.
     */
    private static void removeHolder(Entry pEntry, EntryDrawable pHolder) {
        synchronized (pEntry) {
            for (int i = 0; i < pEntry.holders.length; ++i) {
                WeakReference<EntryDrawable> reference = pEntry.holders[i];
                EntryDrawable drawable;
                if (reference == null) {
                    continue;
                }
                if ((drawable = reference.get()) == null) {
                    pEntry.holders[i] = null;
                } else if (drawable == pHolder) {
                    pEntry.holders[i] = null;
                    return;
                }
            }
        }
    }

    /**
     * True if any reference is still live; dead references met on the way are nulled.
     */
    private static boolean hasHolders(Entry pEntry) {
        synchronized (pEntry) {
            for (int i = 0; i < pEntry.holders.length; ++i) {
                WeakReference<EntryDrawable> reference = pEntry.holders[i];
                EntryDrawable drawable;
                if (reference != null) {
                    if ((drawable = reference.get()) == null) {
                        pEntry.holders[i] = null;
                        continue;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls pulse on each live holder while holding the entry lock, and nulls dead references.
     */
    private static void pulseHolders(Entry pEntry) {
        synchronized (pEntry) {
            for (int i = 0; i < pEntry.holders.length; ++i) {
                WeakReference<EntryDrawable> reference = pEntry.holders[i];
                EntryDrawable drawable;
                if (reference == null) {
                    continue;
                }
                if ((drawable = reference.get()) == null) {
                    pEntry.holders[i] = null;
                } else {
                    drawable.pulse();
                }
            }
        }
    }

    enum EntryState {
        EMPTY,
        LOADING,
        LOADED,
        BROKEN
    }

    static class Entry {
        private boolean loadIsActive;

    	int key;
        int flags;
        File file;
    	EntryState state;
    	int width;
    	int height;
        int cropX;
        int cropY;
        int cropWidth;
        int cropHeight;
        int realWidth;
        int realHeight;
        int realCropWidth;
        int realCropHeight;
        int padWidth;
        int padHeight;
        int realPadWidth;
        int realPadHeight;
        int columns;
        Bitmap[] bitmaps;
        private WeakReference<EntryDrawable>[] holders = EMPTY_HOLDERS;
        boolean asset;

		Entry() {
			realWidth = width = realHeight = height = cropWidth = cropHeight = realCropWidth = realCropHeight = padWidth = padHeight = realPadWidth = realPadHeight = -1;
			state = EntryState.EMPTY;
		}

	    private void setSize(BitmapCache pBitmapCache, int pWidth, int pHeight) {
	    	if (pWidth != realWidth || pHeight != realHeight) {
	    		final int factor;
	    		factor = (file != null) && file.getName().contains("@2x") ? 2 : 1;
	    		realWidth = pWidth;
	    		realPadWidth = pBitmapCache.aPad * 2 + pWidth;
	    		realHeight = pHeight;
	    		realPadHeight = pBitmapCache.aPad * 2 + pHeight;
	    		if (pBitmapCache.aUseDP) {
	    			final float density = pBitmapCache.aResources.getDisplayMetrics().density;
	    		    width = Math.round(realWidth / factor * density);
	    		    height = Math.round(realHeight / factor * density);
	    		    padWidth = Math.round(realPadWidth / factor * density);
	    		    padHeight = Math.round(realPadHeight / factor * density);
	    		} else {
	    		    width = realWidth / factor;
	    		    height = realHeight / factor;
	    		    padWidth = realPadWidth / factor;
	    		    padHeight = realPadHeight / factor;
	    		}
	    		flags &= ~(ENTRY_FLAG_PAD_PASSED | ENTRY_FLAG_CROP_PASSED);
				cropWidth = -1;
				cropHeight = -1;
	    	}
		}

	    /**
	     * Draws the single bitmap at (aPad, aPad) onto a new bitmap larger by aPad on each side,
	     * after filling the canvas with the paint, then recycles the old bitmap and replaces it.
	     */
	    private synchronized void pad(BitmapCache pBitmapCache) {
            if ((flags & ENTRY_FLAG_PAD_PASSED) != ENTRY_FLAG_PAD_PASSED) {
                if (bitmaps != null && bitmaps.length == 1) {
                    Bitmap bitmap = Bitmap.createBitmap(realPadWidth, realPadHeight, bitmaps[0].getConfig());
                    Canvas canvas = new Canvas(bitmap);
                    Paint paint = new Paint();
                    paint.setColor(Color.TRANSPARENT);
                    paint.setAlpha(1);
                    canvas.drawPaint(paint);
                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                    canvas.drawBitmap(bitmaps[0], pBitmapCache.aPad, pBitmapCache.aPad, null);
                    bitmaps[0].recycle();
                    bitmaps[0] = bitmap;
                }
                flags |= ENTRY_FLAG_PAD_PASSED;
            }
	    }

	    /**
	     * Finds the opaque bounds of a single bitmap, testing each pixel's alpha byte, row by row
	     * from the top and bottom, then column by column within that row band. Example: a 10x10
	     * image opaque only in rows 2 to 5 and columns 3 to 7 gives cropY 2, realCropHeight 4,
	     * cropX 3, realCropWidth 5. The display sizes are then scaled as in setSize.
	     */
	    private synchronized void crop(BitmapCache pBitmapCache) {
			if ((flags & ENTRY_FLAG_CROP_PASSED) != ENTRY_FLAG_CROP_PASSED) {
				if (bitmaps != null && bitmaps.length == 1) {
					Bitmap bitmap = bitmaps[0];

					int j;
					int k;
					int l;

					// topmost row containing a non-transparent pixel
					l = 0;
					boolean breaked = false;
					outofboth1: for (int y = 0; y < realHeight; ++y) {
						for (int x = 0; x < realWidth; ++x) {
							if ((bitmap.getPixel(x, y) & 0xFF000000) != 0) {
								breaked = true;
								break outofboth1;
							}
						}
						++l;
					}

					cropY = l;

					// A fully transparent image gets zero crop sizes with cropY equal to
					// realHeight, and returns before the other scans.
					if (!breaked) {
						cropX = 0;
						cropWidth = 0;
						cropHeight = 0;
						realCropWidth = 0;
						realCropHeight = 0;
						flags = (flags & ~ENTRY_FLAG_CROP_REQUEST) | ENTRY_FLAG_CROP_PASSED;
						return;
					}

					// bottommost row containing a non-transparent pixel
					for (l = realHeight - 1, breaked = false; l >= 0; --l) {
						for (int x = 0; x < realWidth; ++x) {
							if ((bitmap.getPixel(x, l) & 0xFF000000) != 0) {
								breaked = true;
								break;
							}
						}

						if (breaked) {
							break;
						}
					}

					realCropHeight = l - cropY + 1;

					// leftmost column containing a non-transparent pixel
					for (l = 0, breaked = false; l < realWidth; ++l) {
						for (j = cropY, k = cropY + realCropHeight; j < k; ++j) {
							if ((bitmap.getPixel(l, j) & 0xFF000000) != 0) {
								breaked = true;
								break;
							}
						}

						if (breaked) {
							break;
						}
					}

					cropX = l;

					// rightmost column containing a non-transparent pixel
					for (l = realWidth - 1, breaked = false; l >= 0; --l) {
						for (j = cropY, k = cropY + realCropHeight; j < k; ++j) {
							if ((bitmap.getPixel(l, j) & 0xFF000000) != 0) {
								breaked = true;
								break;
							}
						}

						if (breaked) {
							break;
						}
					}

					realCropWidth = l - cropX + 1;

					final int factor = (file != null && file.getName().contains("@2x")) ? 2 : 1;
					if (pBitmapCache.aUseDP) {
						final float density = pBitmapCache.aResources.getDisplayMetrics().density;
						cropWidth = Math.round(realCropWidth / factor * density);
						cropHeight = Math.round(realCropHeight / factor * density);
					} else {
						cropWidth = realCropWidth / factor;
						cropHeight = realCropHeight / factor;
					}
				} else {
					cropX = 0;
					cropWidth = width;
					cropHeight = height;
					realCropWidth = realWidth;
					realCropHeight = realHeight;
				}
				flags |= ENTRY_FLAG_CROP_PASSED;
			}
			flags &= ~ENTRY_FLAG_CROP_REQUEST;
	    }
	}

	/**
	 * Runs load, purge and crop requests on the background thread, using its own decode buffer.
	 */
	private static class BitmapCacheQueueHandler extends Handler {
	    private final byte[] aTempStorage = new byte[32768];
	    private final BitmapCache aBitmapCache;

	    private BitmapCacheQueueHandler(Looper pLooper, BitmapCache pBitmapCache) {
	        super(pLooper);
	        aBitmapCache = pBitmapCache;
	    }

	    @Override
	    public void handleMessage(Message pMessage) {
	        switch (pMessage.what) {
	        case MESSAGE_LOAD:
	            Entry entry;
	            synchronized (aBitmapCache.aEntries) {
	                entry = aBitmapCache.aEntries.get(pMessage.arg1);
	            }
	            if (entry != null) {
	            	synchronized (entry) {
	            		// Skips entries that are no longer LOADING. One with no live holder goes
	            		// back to EMPTY without decoding, so nobody pays for an image no one
	            		// shows.
	            		if (entry.state != EntryState.LOADING) {
	            			break;
	            		}
	            		if (!hasHolders(entry)) {
	            			entry.state = EntryState.EMPTY;
	            			break;
	            		}
	    			}
	                // The decode runs without the entry lock. After a failure that did not mark
	                // the entry BROKEN, it goes back to EMPTY so a later enqueue can post a new
	                // load.
	                if (!aBitmapCache.load(entry, aTempStorage)) {
	                	synchronized (entry) {
	                		if (entry.state == EntryState.LOADING) {
	                			entry.state = EntryState.EMPTY;
	                		}
	                	}
	                }
	            }
	            break;
			case MESSAGE_PURGE:
				aBitmapCache.purge(false);
				break;
			case MESSAGE_CROP:
				synchronized (aBitmapCache.aEntries) {
					entry = aBitmapCache.aEntries.get(pMessage.arg1);
				}
	            if (entry != null) {
	            	synchronized (entry) {
	            		// Crops only loaded entries that still have a holder.
	            		if (entry.state != EntryState.LOADED || !hasHolders(entry)) {
	            			break;
	            		}
	    			}
	                entry.crop(aBitmapCache);
	            }
	            break;
	        default:
	            super.handleMessage(pMessage);
	        }
	    }
	}

	private static class PulseHandler extends Handler {
		public PulseHandler(Looper pLooper) {
			super(pLooper);
		}

		@Override
		public void handleMessage(Message pMessage) {
			// The message object is the entry that load just set to LOADED.
			pulseHolders((Entry) pMessage.obj);
		}
	}

	class Finalizer {
        @Override
        protected void finalize() throws Throwable {
            Log.d(this, ".finalize()");

        	recycleBitmaps();
            super.finalize();
        }
	}

	/**
	 * Clears the shared instance if it is this one and stops the background looper, so queued
	 * messages are not run. Each loaded entry loses its holders and bitmaps and becomes BROKEN, so
	 * a later acquire replaces it with null. Entries in other states are left as they are.
	 */
	public void destroy() {
		synchronized (BitmapCache.class) {
			if (this == aInstance) {
				aInstance = null;
			}
		}

		aBackgroundHandler.getLooper().quit();

		recycleBitmaps();

		synchronized (aEntries) {
			for (int m = aEntries.size(), j, i = 0; i < m; ++i) {
				Entry entry = aEntries.valueAt(i);
				if (entry != null) {
					synchronized (entry) {
						if (entry.state == EntryState.LOADED) {
							entry.holders = EMPTY_HOLDERS;
							for (j = 0; j < entry.bitmaps.length; ++j) {
								entry.bitmaps[j].recycle();
								entry.bitmaps[j] = null;
							}
							entry.bitmaps = null;
							entry.state = EntryState.BROKEN;
						}
					}
				}
			}
		}
	}

	/**
	 * Each call must be matched by one pushLoading; while the count is non-zero, immediate decodes
	 * are deferred.
	 */
	public void holdLoading() {
		++aHoldImmediate;
	}

	/**
	 * Only the outermost release does work. Its first pass decodes every EMPTY entry that has an
	 * immediate holder on this thread. Its second pass queues the entries still EMPTY that have a
	 * holder with QUEUED but not ON_DRAW. Because the immediate pass runs first, an entry with
	 * both kinds of holder is already loaded and is skipped by the second pass. Calls made with
	 * the count at zero do nothing.
	 */
	public void pushLoading() {
		if (aHoldImmediate != 0) {
			if (aHoldImmediate == 1) {
				synchronized (aEntries) {
					for (int m = aEntries.size(), i = 0; i < m; ++i) {
						Entry entry = aEntries.valueAt(i);
						if (entry != null) {
							synchronized (entry) {
								if (entry.state == EntryState.EMPTY) {
									for (int n = entry.holders.length, k = 0; k < n; ++k) {
										WeakReference<EntryDrawable> reference = entry.holders[k];
										EntryDrawable drawable;
					                    if (reference != null) {
					                        if ((drawable = reference.get()) != null) {
												if ((drawable.aFlags & (FLAG_ON_DRAW | FLAG_QUEUED)) == FLAG_IMMEDIATE) {
													load(entry, aTempStorage);
												}
					                        } else {
					                            entry.holders[k] = null;
											}
										}
									}
								}
							}
						}
					}
					for (int m = aEntries.size(), i = 0; i < m; ++i) {
						Entry entry = aEntries.valueAt(i);
						if (entry != null) {
							synchronized (entry) {
								if (entry.state == EntryState.EMPTY) {
									for (int n = entry.holders.length, k = 0; k < n; ++k) {
										WeakReference<EntryDrawable> reference = entry.holders[k];
										EntryDrawable drawable;
					                    if (reference != null) {
					                        if ((drawable = reference.get()) != null) {
												if ((drawable.aFlags & FLAG_ON_DRAW) == FLAG_IMMEDIATE && (drawable.aFlags & FLAG_QUEUED) != FLAG_IMMEDIATE) {
													enqueue(entry, drawable);
												}
					                        } else {
					                            entry.holders[k] = null;
											}
										}
									}
								}
							}
						}
					}
				}
			}
			--aHoldImmediate;
		}
	}
}
