package de.evlator.util;

import android.content.Context;

import de.evlator.gwo.net.NetworkCallback;
import de.evlator.gwo.net.NetworkManager;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Maps remote URLs onto local paths under the FileManager root; every path is rebuilt from the URL
 * path, so the host is ignored.
 */
public final class FileCache {

    private FileCache() {
    }

    @Deprecated
    private static File getJsonCacheDir(Context ctx) {
        return new File(ctx.getCacheDir(), "json");
    }

    private static File getJsonStorageDir(Context ctx) {
        // The Context argument is unused here; the directory lives under the FileManager root.
        return new File(FileManager.getInstance().getRoot() + File.separator, "json");
    }

    public static String getWebContentDir(Context ctx) {
        return FileManager.getInstance().getRoot() + File.separator + "webcontent" + File.separator;
    }

    public static String getVideoDir(Context ctx) {
        return FileManager.getInstance().getRoot() + File.separator + "videos" + File.separator;
    }

    private static String getCacheRoot(String image) {
        return FileManager.getInstance().getRoot() + File.separator + image;
    }

    private static String getImageCacheRoot(String path) {
        return FileManager.getInstance().getRoot() + File.separator + path;
    }

    /**
     * Returns the cached file only if it already exists; otherwise starts a download to that path
     * and returns null, so the callback is the only way to get the fresh file.
     */
    public static File getImage(Context ctx, String url, NetworkCallback<File> callback) {
        URL imageUrl;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(FileCache.class, e);
            return null;
        }

        String path = imageUrl.getPath();
        File file;
        try {
            // Canonicalizing resolves ".." segments in the URL path before the existence check; a
            // path that leaves the cache root is refused.
            file = getCacheFile(path);
        } catch (IOException e) {
            Log.e(FileCache.class, e);
            return null;
        }

        if (!file.exists()) {
            // Passing null as the second argument is kept as is; the download target is the
            // canonical path computed above.
            NetworkManager.downloadImage(ctx, null, url, file.getAbsolutePath(), callback);
            file = null;
        }

        return file;
    }

    /**
     * Unlike getImage this never downloads; the returned file may not exist, and null means a
     * malformed URL, a canonicalization failure or a path outside of the cache root.
     */
    public static File getFile(Context ctx, String url) {
        URL imageUrl;
        File file = null;
        try {
            imageUrl = new URL(url);
        } catch (MalformedURLException e) {
            Log.e(FileCache.class, e);
            return file;
        }

        String path = imageUrl.getPath();
        try {
            file = getCacheFile(path);
        } catch (IOException e) {
            Log.e(FileCache.class, e);
            file = null;
        }
        return file;
    }

    /**
     * The canonical cache file for a URL path; a path that leaves the cache root is refused.
     */
    private static File getCacheFile(String path) throws IOException {
        File file = new File(getImageCacheRoot(path)).getCanonicalFile();
        if (!file.getPath().startsWith(FileManager.getInstance().getRoot().getCanonicalPath() + File.separator)) {
            throw new IOException("path outside of the cache root: " + path);
        }
        return file;
    }

    public static void destroyCache(String image) {
        FileManager.deleteRecursive(new File(getCacheRoot(image)));
    }

    public static void destroyJsonCache(Context ctx) {
        FileManager.deleteRecursive(getJsonStorageDir(ctx));
    }

}
