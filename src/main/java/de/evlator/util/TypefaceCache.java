/*
 * Loads Typeface objects from packaged assets or raw resources and caches them per application
 * context. For asset fonts, a family name is looked up in the root-level font directories, with
 * those suiting the screen density first. The files found are stored in a four-slot array indexed
 * by the style each typeface reports. Style requests are answered from that array, and select()
 * substitutes a related style when a slot is empty. Raw resources are copied into the cache
 * directory, loaded from there, and stored by resource id.
 */
package de.evlator.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

public final class TypefaceCache {
  private static class RawTypefaceData {
    /**
     * Maps a raw resource id to the typeface built from it; only successful loads are stored, so a
     * failed id is retried on the next call.
     */
    SparseArray<Typeface> fonts;

    RawTypefaceData() {
      fonts = new SparseArray<Typeface>();
    }
  }

  private static class AssetTypefaceData {
    /**
     * Lowercased family name to a four-slot array, or to null when a search found nothing, which
     * makes later calls return null without searching again.
     */
    LinkedHashMap<String, Typeface[]> fonts;
    /**
     * Font directory to its remaining file listing; null means not yet listed. Entries are dropped
     * once their files are used up or the listing fails.
     */
    LinkedHashMap<String, String[]> dirs;

    public AssetTypefaceData(Context ctx) {
      fonts = new LinkedHashMap<String, Typeface[]>();
      dirs = new LinkedHashMap<String, String[]>();

      // directories matching the screen density come first, the remaining ones follow as fallback
      final LinkedHashSet<String> list = new LinkedHashSet<String>();
      final int density = ctx.getResources().getDisplayMetrics().densityDpi;
      // The set keeps each name at its first insertion, so at densityDpi 320 the order becomes
      // xhdpi, hdpi, mdpi, ldpi, fonts, xxhdpi.
      if (density >= 480) list.add("fonts-xxhdpi");
      if (density >= 320) list.add("fonts-xhdpi");
      if (density >= 213) list.add("fonts-hdpi");
      if (density >= 160) list.add("fonts-mdpi");
      list.add("fonts-ldpi");
      list.add("fonts");
      list.add("fonts-mdpi");
      list.add("fonts-hdpi");
      list.add("fonts-xhdpi");
      list.add("fonts-xxhdpi");

      final AssetManager assets = ctx.getAssets();
      if (assets != null) {
        try {
          final String[] items = assets.list("");
          if (items != null) {
            // Only directories that exist at the asset root survive, and their listings are
            // fetched lazily in getAssetTypeface.
            list.retainAll(Arrays.asList(items));
            for (String dir : list) {
              dirs.put(dir, null);
            }
          }
        } catch (IOException t) { }
      }
    }
  }

  /**
   * Keyed by application context so all components of one app share a cache; weak keys let the
   * entry go once that context is unreachable.
   */
  private static WeakHashMap<Context, AssetTypefaceData> aAssetFonts = new WeakHashMap<Context, AssetTypefaceData>();
  private static WeakHashMap<Context, RawTypefaceData> aRawFonts = new WeakHashMap<Context, RawTypefaceData>();

  private TypefaceCache() {
  }

  public static Typeface getAssetTypeface(Context ctx, Typeface ret, int style) {
    // With no typeface given, the platform default is used, and the "any" value -1 is mapped to
    // NORMAL.
    if (ret == null) ret = Typeface.defaultFromStyle(style == -1 ? Typeface.NORMAL : style);
    else {
      final AssetTypefaceData cacheData = aAssetFonts.get(ctx.getApplicationContext());
      // Finds the cached family that contains the given typeface and reselects from it in the
      // requested style, so a bold request on a family's normal face can yield its bold face.
      if (cacheData != null) for (Typeface[] fonts : cacheData.fonts.values()) if (fonts != null) for (Typeface font : fonts) if (ret.equals(font)) {
        return Helper.selectNotNull(select(fonts, style, null), ret);
      }
    }
    return ret;
  }

  public static Typeface getAssetTypeface(Context ctx, String sName) {
    return getAssetTypeface(ctx, sName, -1);
  }

  public static Typeface getAssetTypeface(Context ctx, String sName, int style) {
    // Valid styles are the four Typeface constants 0 to 3, plus -1 for whichever face exists
    // first.
    if ((style < -1) || (style > 3)) {
      Log.e(TypefaceCache.class, "wrong call - " + sName + " [" + ((style == Typeface.NORMAL) ? "normal" : (style == Typeface.BOLD) ? "bold" : (style == Typeface.ITALIC) ? "italic" : (style == Typeface.BOLD_ITALIC) ? "bold-italic" : (style == -1) ? "any" : "unknown") + "]");
      return null;
    }
    if ((sName == null) || (sName.length() == 0)) return getAssetTypeface(ctx, (Typeface)null, style);
    AssetTypefaceData cacheData = aAssetFonts.get(ctx.getApplicationContext());
    if (cacheData == null) aAssetFonts.put(ctx.getApplicationContext(), cacheData = new AssetTypefaceData(ctx));
    Typeface[] fonts = null;

    final String sStripName = sName.toLowerCase(Locale.ENGLISH);
    if (cacheData.fonts.containsKey(sStripName)) {
      fonts = cacheData.fonts.get(sStripName);
      if (fonts != null) {
        return select(fonts, style, sStripName);
      }
      else Log.e(TypefaceCache.class, "failed to get " + sStripName + " [" + ((style == Typeface.NORMAL) ? "normal" : (style == Typeface.BOLD) ? "bold" : (style == Typeface.ITALIC) ? "italic" : (style == Typeface.BOLD_ITALIC) ? "bold-italic" : "unknown") + "] - no fonts by that name found");
    }
    else {
      final AssetManager aMgr = ctx.getAssets();
      try {
        final String sNameNormal     = sStripName + ".";
        final String sNameBold       = sStripName + "_bold.";
        final String sNameItalic     = sStripName + "_italic.";
        final String sNameBoldItalic = sStripName + "_bold_italic.";
        boolean bHaveNormal = false, bHaveBold = false, bHaveItalic = false, bHaveBoldItalic = false;

        Typeface font;
        int fontStyle;
// Iterates over a snapshot of the entries because directories are removed from the map inside the
// loop; setValue still writes through to the live map entries.
outer:  for (Map.Entry<String, String[]> entries : cacheData.dirs.entrySet().toArray(new Map.Entry[0])) {
          String[] files = entries.getValue();
          if (files == null) {
            try {
              files = aMgr.list(entries.getKey());
              if ((files == null) || (files.length <= 0)) { cacheData.dirs.remove(entries.getKey()); continue outer; }
              entries.setValue(files);
            } catch (IOException t) { cacheData.dirs.remove(entries.getKey()); continue outer; }
          }
inner:    for (int i = 0; i < files.length; i++) {
            final String sPathStrip = files[i].toLowerCase(Locale.ENGLISH);
            // A file is skipped unless it matches the prefix of a variant not yet found, e.g. for
            // "roboto" the file "Roboto_Bold.ttf" matches "roboto_bold." and is loaded only while
            // no bold file has been taken.
            if ((bHaveNormal      || !sPathStrip.startsWith(sNameNormal)) &&
                (bHaveBold        || !sPathStrip.startsWith(sNameBold)) &&
                (bHaveItalic      || !sPathStrip.startsWith(sNameItalic)) &&
                (bHaveBoldItalic  || !sPathStrip.startsWith(sNameBoldItalic))) continue inner;

            try {
              if ((font = Typeface.createFromAsset(aMgr, entries.getKey() + "/" + files[i])) != null) {
                if (fonts == null) fonts = new Typeface[4];
                // The slot comes from the loaded font's own style, not from the file name, so a
                // file whose name and reported style differ fills the reported slot.
                if (fonts[fontStyle = font.getStyle()] == null) {
                  fonts[fontStyle] = font;
                  bHaveNormal     = bHaveNormal     || sPathStrip.startsWith(sNameNormal);
                  bHaveBold       = bHaveBold       || sPathStrip.startsWith(sNameBold);
                  bHaveItalic     = bHaveItalic     || sPathStrip.startsWith(sNameItalic);
                  bHaveBoldItalic = bHaveBoldItalic || sPathStrip.startsWith(sNameBoldItalic);
                } else Log.w(TypefaceCache.class, "duplicate " + sStripName + " [" + ((fontStyle == Typeface.NORMAL) ? "normal" : (fontStyle == Typeface.BOLD) ? "bold" : (fontStyle == Typeface.ITALIC) ? "italic" : (fontStyle == Typeface.BOLD_ITALIC) ? "bold-italic" : "unknown") + "] seen");
              }
            } catch (Throwable t) {
              Log.e(TypefaceCache.class, t);
            }

            // Each tried file is removed from the cached listing so later searches for other names
            // skip it; a directory whose last file is consumed is removed. The index is stepped
            // back so the next pass reads position i again.
            if (files.length == 1) { cacheData.dirs.remove(entries.getKey()); break inner; }
            files = Helper.remove(files, i--, 1);
            entries.setValue(files);
            if (bHaveNormal && bHaveBold && bHaveItalic && bHaveBoldItalic) break inner;
          }
          if (bHaveNormal && bHaveBold && bHaveItalic && bHaveBoldItalic) break;
        }
      } catch (Throwable t) { Log.e(TypefaceCache.class, t); }
      // The result is cached even when null, and the recursive call then answers through the
      // cached branch above.
      cacheData.fonts.put(sStripName, fonts);
      return getAssetTypeface(ctx, sStripName, style);
    }
    return null;
  }

  public static Typeface getRawTypeface(Context ctx, int raw) {
    Typeface typeface = null;

    RawTypefaceData cacheData = aRawFonts.get(ctx.getApplicationContext());
    if (cacheData == null) aRawFonts.put(ctx.getApplicationContext(), cacheData = new RawTypefaceData());
    int i = cacheData.fonts.indexOfKey(raw);
    if (i < 0) {
      // The raw resource is copied into a randomly named file in the cache directory because
      // Typeface.createFromFile needs a file; if no file can be created, null is returned and
      // nothing is cached.
      final File storage = de.evlator.io.FileManager.createRandomFile("typefacecache_", "", ctx.getCacheDir());
      if (storage != null) {
        final InputStream input = ctx.getResources().openRawResource(raw);
        try {
          if (de.evlator.io.FileManager.putContent(storage, input)) {
            typeface = Typeface.createFromFile(storage);
            cacheData.fonts.put(raw, typeface);
          }
        } finally {
          try { input.close(); }
          catch (IOException e) { Log.e(TypefaceCache.class, e); }
        }
      }
    }
    else typeface = cacheData.fonts.valueAt(i);

    return typeface;
  }

  /**
   * Picks the requested style from a family array; sStripName is used only in log messages and is
   * null when called from the Typeface overload.
   */
  private static Typeface select(Typeface[] fonts, int style, String sStripName) {
    Typeface typeface = null;

    if (style == -1) {
      // For -1, the first loaded face is returned in slot order NORMAL, BOLD, ITALIC, BOLD_ITALIC.
      for (final Typeface font : fonts) if (font != null) return font;
    }
    else if (fonts[style] != null) typeface = fonts[style];
    else {
      if (style == Typeface.BOLD_ITALIC) {
        // A fallback is written into the empty slot, so the cached array is changed and later
        // requests for that style return it directly without another warning.
        if (fonts[Typeface.ITALIC] != null) { Log.w(TypefaceCache.class, "no " + sStripName + " [bold-italic] - using " + sStripName + " [italic]"); typeface = fonts[Typeface.BOLD_ITALIC] = fonts[Typeface.ITALIC]; }
        else if (fonts[Typeface.NORMAL] != null) { Log.w(TypefaceCache.class, "no " + sStripName + " [bold-italic] - using " + sStripName + " [normal]"); typeface = fonts[Typeface.BOLD_ITALIC] = fonts[Typeface.NORMAL]; }
        else if (fonts[Typeface.BOLD] != null) { Log.w(TypefaceCache.class, "no " + sStripName + " [bold-italic] - using " + sStripName + " [bold]"); typeface = fonts[Typeface.BOLD_ITALIC] = fonts[Typeface.BOLD]; }
      }
      else if (style == Typeface.BOLD) {
        if (fonts[Typeface.NORMAL] != null) { Log.w(TypefaceCache.class, "no " + sStripName + " [bold] - using " + sStripName + " [normal]"); typeface = fonts[Typeface.BOLD] = fonts[Typeface.NORMAL]; }
      }
      else if (style == Typeface.ITALIC) {
        if (fonts[Typeface.NORMAL] != null) { Log.w(TypefaceCache.class, "no " + sStripName + " [italic] - using " + sStripName + " [normal]"); typeface = fonts[Typeface.ITALIC] = fonts[Typeface.NORMAL]; }
      }
      else if (style == Typeface.NORMAL) {
        if (fonts[Typeface.BOLD] != null) { Log.w(TypefaceCache.class, "no " + sStripName + " [normal] - using " + sStripName + " [bold]"); typeface = fonts[Typeface.NORMAL] = fonts[Typeface.BOLD]; }
      }

      // Reached when no substitute applies, e.g. ITALIC requested when only BOLD exists, and the
      // method returns null.
      if (typeface == null) Log.e(TypefaceCache.class, "failed to get " + sStripName + " [" + ((style == Typeface.NORMAL) ? "normal" : (style == Typeface.BOLD) ? "bold" : (style == Typeface.ITALIC) ? "italic" : (style == Typeface.BOLD_ITALIC) ? "bold-italic" : "unknown") + "] - no adaption");
    }

    return typeface;
  }
}
