/*
 * Manages one process-wide temporary root directory and offers static file helpers built around
 * it. prepareInstance(Context) tries candidate base directories in turn and makes a "tmp"
 * subdirectory of the first usable one the root. If getInstance runs first, it creates an instance
 * with no root, and getRoot then falls back to a fresh directory in the system temp directory.
 * cleanup deletes the root tree and runs from destroy, from finalize and from a shutdown hook. The
 * static helpers create parent directories through mkdir before they write, and the stream-based
 * putContent borrows a shared 64 KiB buffer through take.
 */
package de.evlator.util;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONException;
import org.json.JSONObject;

public final class FileManager {

    /**
     * Set only by prepareInstance(File) or getInstance and cleared by destroy; every static
     * synchronized method guards it through the class lock.
     */
    private static FileManager instance;

    /**
     * 65536 bytes, the size of a freshly allocated copy buffer.
     */
    private static final int BUFFERSIZE = 1024 * 64;
    /**
     * The cached copy buffer; take sets it to null while a caller holds it, and putContent puts it
     * back afterwards.
     */
    private static byte[] mBuffer;

    /**
     * Null until prepared or lazily created in getRoot, and set back to null by cleanup, so later
     * calls create a new fallback root.
     */
    private File root;

    private FileManager() {
        // Each constructed instance registers its own hook, so its root tree is deleted when the
        // runtime shuts down normally.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            public void run() {
                cleanup();
            }
        }));
    }

    /**
     * Also removes the root tree if the instance is ever garbage collected.
     */
    @Override
    protected void finalize() throws Throwable {
        cleanup();
        super.finalize();
    }

    /**
     * Does nothing once an instance exists, including one that getInstance created without a root.
     * Each candidate is wrapped in a catch of Throwable, so any failure only moves on to the next
     * candidate.
     */
    public static synchronized void prepareInstance(Context context) {
        if (instance == null) {
            boolean isReady = false;

            try {
                // External storage counts as usable when it is mounted or cannot be removed, and
                // the external cache dir is present.
                if (("mounted".equals(Environment.getExternalStorageState())
                        || !Environment.isExternalStorageRemovable())
                        && context.getExternalCacheDir() != null) {
                    // The external cache dir serves only as the availability check here; the root
                    // is placed under the app's external Downloads files dir.
                    isReady = prepareInstance(context.getExternalFilesDir(
                            Environment.DIRECTORY_DOWNLOADS));
                }
            } catch (Throwable t) {
                Log.e(FileManager.class, t);
            }
            // The order of candidates is external Downloads files dir, internal files dir,
            // external cache dir, then internal cache dir.
            if (!isReady) {
                try {
                    isReady = prepareInstance(context.getFilesDir());
                } catch (Throwable t) {
                    Log.e(FileManager.class, t);
                }
            }

            if (!isReady) {
                try {
                    if (("mounted".equals(Environment.getExternalStorageState())
                            || !Environment.isExternalStorageRemovable())
                            && context.getExternalCacheDir() != null) {
                        isReady = prepareInstance(context.getExternalCacheDir());
                    }
                } catch (Throwable t) {
                    Log.e(FileManager.class, t);
                }
                if (!isReady) {
                    try {
                        isReady = prepareInstance(context.getCacheDir());
                    } catch (Throwable t) {
                        Log.e(FileManager.class, t);
                    }
                }
            }

            if (!isReady) {
                new RuntimeException("failed to prepare root tmp directory");
            }
        }
    }

    /**
     * Returns true without doing anything if an instance already exists; it returns false only
     * when the "tmp" directory cannot be created, which leaves instance null so the caller can try
     * its next candidate.
     */
    private static synchronized boolean prepareInstance(File rootCandidate) {
        if (instance == null) {
            // A null candidate gives File(null, "tmp"), which the File API treats as the relative
            // path "tmp".
            File rootToTry = new File(rootCandidate, "tmp");
            // An existing directory is reused as is, along with anything left in it from earlier
            // runs.
            if (rootToTry.exists()) {
                Log.d(FileManager.class, "root tmp directory already exists, hold this");
            }

            if (!mkdir(rootToTry)) {
                Log.w(FileManager.class, "failed to prepare root tmp directory");
                return false;
            }

            // The root is assigned only after creation succeeds, so a published instance from this
            // path always has a root.
            instance = new FileManager();
            instance.root = rootToTry;
        }

        return true;
    }

    /**
     * Returns an instance with a null root if neither prepareInstance has succeeded, and a later
     * prepareInstance(Context) call will then not replace it.
     */
    public static synchronized FileManager getInstance() {
        if (instance == null) {
            instance = new FileManager();
        }

        return instance;
    }

    /**
     * After this, the next getInstance or prepareInstance call starts from scratch; the old
     * instance's shutdown hook still runs, but by then its cleanup finds a null root and does
     * nothing.
     */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.cleanup();
            instance = null;
        }
    }

    /**
     * Synchronized on the instance, so it cannot run while getRoot or the temp creators of the
     * same instance are working.
     */
    public synchronized void cleanup() {
        if (root != null) {
            deleteRecursive(root);
            root = null;
        }
    }

    /**
     * Fallback root: a new directory of its own in the system temp directory, which cleanup
     * deletes with its contents.
     */
    public synchronized File getRoot() {
        // This path is reached when no candidate directory could be prepared, or after cleanup has
        // cleared the root.
        if (root == null) {
            try {
                File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());

                // A temp file is created, deleted and recreated as a directory, which is kept as
                // root; the first call's file is left behind.
                File root = File.createTempFile("tmp_", "_" + SystemClock.elapsedRealtime());
                // Deleting the temp file and recreating its name as a directory gives a unique
                // directory; if either step fails, the IOException is logged, root stays null and
                // null is returned.
                if (!root.delete() || !root.mkdir()) {
                    throw new IOException("failed to prepare root tmp directory");
                }

                this.root = root;
            } catch (IOException e) {
                Log.e(this, e);
            }
        }

        return root;
    }

    public File createTempFile() {
        return createTempFile("tmp_", "");
    }

    public File createTempFile(final String namePrefix) {
        return createTempFile(namePrefix, "");
    }

    /**
     * Returns null when there is no root or it cannot be recreated. A prefix shorter than three
     * characters makes File.createTempFile throw IllegalArgumentException, which is not caught
     * here.
     */
    public synchronized File createTempFile(final String namePrefix, final String nameSuffix) {
        File root = getRoot();

        // mkdir recreates the root if something deleted it after it was set.
        if (root != null && mkdir(root)) {
            try {
                return File.createTempFile(namePrefix, nameSuffix, root);
            } catch (IOException e) {
                Log.e(this, e);
            }
        }

        return null;
    }

    public File createTempDirectory() {
        return createTempDirectory("tmp_", "");
    }

    public File createTempDirectory(final String namePrefix) {
        return createTempDirectory(namePrefix, "");
    }

    /**
     * Unlike createTempFile, this does not recreate a missing root first, so a deleted root makes
     * createTempFile throw, the error is logged and null is returned.
     */
    public synchronized File createTempDirectory(final String namePrefix, final String nameSuffix) {
        File root = getRoot();

        if (root != null) {
            try {
                File f = File.createTempFile(namePrefix, nameSuffix, root);
                // The unique temp file name is reserved, then turned into an empty directory.
                if (!f.delete() || !f.mkdir()) {
                    throw new IOException("failed to prepare root tmp directory");
                }
                return f;
            } catch (IOException e) {
                Log.e(FileManager.class, e);
            }
        }
        return null;
    }

    /**
     * Hands out the cached buffer and clears the slot in one locked step, so two concurrent
     * callers never share a buffer; while the first holds it, a second caller gets a newly
     * allocated 65536-byte array.
     */
    private static byte[] take() {
        synchronized (FileManager.class) {
            try {
                return (mBuffer != null) ? mBuffer : new byte[BUFFERSIZE];
            } finally {
                mBuffer = null;
            }
        }
    }

    /**
     * Returns false for null and true for a path that does not exist. Children are deleted depth
     * first, and the walk stops at the first child that fails, leaving its later siblings in
     * place.
     */
    public static boolean deleteRecursive(File path) {
        boolean isDeleted = false;
        if (path != null) {
            if (!path.exists()) {
                isDeleted = true;
            } else {
                if (path.isDirectory()) {
                    // If listing fails, nothing is deleted below this point, and the delete of a
                    // non-empty directory that follows fails, giving false.
                    File[] childs = path.listFiles(); //javadoc does not guarantee nullity
                    if (childs != null) {
                        for (File child : path.listFiles()) {
                            if (!deleteRecursive(child)) {
                                return false;
                            }
                        }
                    }
                }
                isDeleted = path.delete();
            }
        }

        return isDeleted;
    }

    /**
     * On failure, removes the topmost directory that the attempt was to create, with whatever was
     * created below it; the existing ancestors are left alone.
     */
    public synchronized static boolean mkdir(File path) {
        // Returns false for null and true for any existing path, even a regular file.
        if (path != null) {
            if (!path.exists()) {
                File topDirToCreate = path;

                // Walks up to the highest missing ancestor. For /a/b/c where only /a exists,
                // topDirToCreate becomes /a/b, and that tree is what a failed mkdirs removes.
                while (topDirToCreate.getParentFile() != null && !topDirToCreate.getParentFile().exists()) {
                    topDirToCreate = topDirToCreate.getParentFile();
                }

                if (!path.mkdirs()) {
                    Log.e(FileManager.class, "failed to create path " + path);

                    if (topDirToCreate != null) {
                        deleteRecursive(topDirToCreate);
                    }

                    return false;
                }
            }
            return true;
        }

        return false;
    }

    /**
     * The name is reserved with a temp file, which is deleted and recreated as a directory. It
     * returns null if base cannot be made, the temp file fails, or another process takes the name
     * in between.
     */
    public static File createRandomDirectory(final String prefix, final String postfix, File base) {
        if (mkdir(base)) {
            try {
                File f = File.createTempFile(prefix, postfix, base);

                // Same path as f, kept so the name can be reused after f is deleted.
                File newFile = new File(f.getPath());
                f.delete();

                if (newFile.mkdir()) {
                    return newFile;
                }
            } catch (IOException e) {
                // skipp it
            }
        }

        return null;
    }

    /**
     * Same reserve-and-delete scheme as createRandomDirectory, ending with an empty regular file.
     */
    public static File createRandomFile(final String prefix, final String postfix, File base) {
        if (mkdir(base)) {
            try {
                File f = File.createTempFile(prefix, postfix, base);

                File newFile = new File(f.getPath());
                f.delete();

                // createNewFile returns false if the name was taken between the delete and this
                // call, and the method then returns null.
                if (newFile.createNewFile()) {
                    return newFile;
                }
            } catch (IOException e) {
                // skipp it
            }
        }

        return null;
    }

    public static CharSequence getContent(File file) throws IOException {
        return getContent(file, Charset.defaultCharset());
    }

    /**
     * Reads the whole file through its channel into a direct buffer of exactly the file size, then
     * decodes it; Charset.decode replaces malformed or unmappable bytes instead of failing.
     */
    public static CharSequence getContent(File file, Charset charset) throws IOException {
        FileInputStream fileInputStream = new FileInputStream(file);
        try {
            FileChannel fc = fileInputStream.getChannel();
            try {
                long size = fc.size();

                // The size must fit in an int. For example, 3221225472 bytes casts to a negative
                // int, the two values differ, and "file is too large" is thrown.
                if (size == (int) size) {
                    ByteBuffer bb = ByteBuffer.allocateDirect((int) size);
                    int len = (int) size;
                    for (int n; len > 0 && (n = fc.read(bb)) >= 0; ) {
                        // Loops because a single channel read may return fewer bytes than
                        // requested; it stops early when the file shrank.
                        len -= n;
                    }
                    bb.flip();

                    // If the file shrank during the read, only the bytes actually read are
                    // decoded, because flip limits the buffer to the position reached.
                    return charset.decode(bb);
                } else {
                    throw new IOException("file is too large");
                }
            } finally {
                fc.close();
            }
        } finally {
            fileInputStream.close();
        }
    }

    /**
     * Encodes with the platform default charset, the same one getContent(File) decodes with, so
     * the text round-trips. A file with no parent path makes mkdir(null) return false, and so does
     * this method.
     */
    public static boolean putContent(File file, String content) {
        if (mkdir(file.getParentFile())) {
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    outputStream.write(content.getBytes());
                } finally {
                    outputStream.close();
                }
                return true;
            } catch (IOException e) {
                Log.e(FileManager.class, e);
            }
        }
        return false;
    }

    /**
     * The input stream is read to its end but not closed; closing it stays with the caller. It
     * returns true only when the copy and the close both succeed.
     */
    public static boolean putContent(File file, final InputStream is) {
        if (mkdir(file.getParentFile())) {
            try {
                FileOutputStream outputStream = new FileOutputStream(file);
                boolean isSuccessful = false;
                try {
                    // The loop ends on a read of -1 or 0 bytes.
                    byte[] buffer = take();
                    try {
                        for (int length = is.read(buffer); length > 0; length = is.read(buffer)) {
                            outputStream.write(buffer, 0, length);
                        }
                        isSuccessful = true;
                    } finally {
                        // The buffer goes back to the cache only if the slot is still empty, so a
                        // buffer from a concurrent caller is not replaced.
                        if (mBuffer == null) {
                            mBuffer = buffer;
                        }
                    }
                } finally {
                    // A failed close deletes the file and rethrows, so the outer catch logs it and
                    // false is returned.
                    try {
                        outputStream.close();
                    } catch (IOException closeError) {
                        file.delete();
                        throw closeError;
                    }
                    // A read or write failure removes the partial file before its exception
                    // reaches the outer catch.
                    if (!isSuccessful) {
                        file.delete();
                    }
                }
                return true;
            } catch (IOException e) {
                Log.e(FileManager.class, e);
            }
        }
        return false;
    }

    /**
     * Returns false if the source is missing. The target's parent directories are created only
     * when the target does not exist yet, and an existing target is overwritten.
     */
    public static boolean copy(File source, File target) {
        if (!source.exists()) {
            return false;
        }

        if (target.exists() || mkdir(target.getParentFile())) {
            try {
                final FileInputStream input = new FileInputStream(source);
                final FileChannel srcChannel = input.getChannel();
                try {
                    FileOutputStream output = new FileOutputStream(target);
                    FileChannel dstChannel = output.getChannel();
                    try {
                        try {
                            // A single transferTo call may copy fewer bytes than the source size,
                            // so it goes on until the whole file is copied; a copy that stops
                            // short fails.
                            long size = srcChannel.size(), copied = 0, count;
                            while (copied < size && (count = srcChannel.transferTo(copied, size - copied, dstChannel)) > 0) {
                                copied += count;
                            }
                            if (copied != size) {
                                throw new IOException("incomplete copy of " + source);
                            }
                        } catch (IOException ioe) {
                            // The partial target is deleted, and output is set to null so the
                            // finally block does not close it twice.
                            Log.e(FileManager.class, ioe);
                            output.close();
                            output = null;
                            target.delete();
                            return false;
                        }

                        return true;
                    } finally {
                        if (output != null) {
                            output.close();
                        }
                    }
                } catch (IOException ioe) {
                    // Reached when the target cannot be opened; the input is still closed in the
                    // finally block below.
                    Log.e(FileManager.class, ioe);
                } finally {
                    input.close();
                }
            } catch (IOException ioe) {
                Log.e(FileManager.class, ioe);
            }
        }

        return false;
    }

    /**
     * All three preconditions must hold: the source exists, the target is absent or replace is
     * true and the target's delete succeeds, and the target's parent can be made. A delete of a
     * non-empty target directory fails, so such a target is never replaced.
     */
    public static boolean move(File source, File target, boolean replace) {
        if (source.exists() && (!target.exists() || replace && target.delete()) && mkdir(target.getParentFile())) {
            // Renaming is tried first. When it fails, for example across file systems, the content
            // is copied, and the source is deleted only after the copy succeeds.
            if (source.renameTo(target)) {
                return true;
            } else if (copy(source, target)) {
                deleteRecursive(source);
                return true;
            }
        }

        return false;
    }


    /**
     * Each entry is written to the canonical target path plus the entry name. It returns false on
     * any failure and true otherwise, whether or not the lastDownload record could be written.
     */
    public static boolean extract(File fromTemp, File to) {

        InputStream is;
        ZipInputStream zis;
        try {
            String filename;
            is = new FileInputStream(fromTemp);
            zis = new ZipInputStream(
                    is);
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                filename = to.getCanonicalPath() + File.separator + ze.getName();
                //Special case to distribute files like images to a common image directory
                if (filename.contains("/images/")) {
                    // The "/images/" test runs on the whole composed path, so an entry
                    // "site/images/a.png" goes to root/site/images/a.png. A target whose own path
                    // contains "/images/" sends every entry to the root.
                    filename = FileManager.getInstance().getRoot().getAbsolutePath() + File.separator + ze.getName();
                }

                // entries must stay inside the target or the common root directory
                String entryPath = new File(filename).getCanonicalPath();
                // An entry whose canonical path is under neither the target nor the common root
                // aborts the whole extraction through the catch below.
                if (!entryPath.startsWith(to.getCanonicalPath() + File.separator)) {
                    File rootDir = FileManager.getInstance().getRoot();
                    if (rootDir == null || !entryPath.startsWith(rootDir.getCanonicalPath() + File.separator)) {
                        throw new IOException("zip entry outside of target directory: " + ze.getName());
                    }
                }

                // Missing parent directories are created first, then the entry is written in
                // 2048-byte chunks.
                if (!ze.isDirectory()) {
                    String fn = new File(filename).getParent();
                    if (fn != null) {
                        File f = new File(fn);

                        if (!f.isDirectory()) {
                            f.mkdirs();
                        }
                    }

                    FileOutputStream fout = new FileOutputStream(filename);

                    BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(fout, 2048);

                    byte data[] = new byte[2048];

                    int count;

                    while ((count = zis.read(data, 0, 2048)) != -1) {
                        bufferedOutputStream.write(data, 0, count);
                    }

                    bufferedOutputStream.flush();
                    bufferedOutputStream.close();
                } else {
                    File f = new File(filename);
                    if (!f.isDirectory()) {
                        f.mkdirs();
                    }
                }
                zis.closeEntry();
            }

            zis.close();
        } catch (Exception e) {
            // On failure both the zip and the whole target directory are removed; entries already
            // redirected to the common root stay there.
            Log.e("Decompress", "unzip", e);
            deleteRecursive(fromTemp);
            deleteRecursive(to);
            return false;
        }

        // Folder is finished remove folder-zip (download was ok.)
        deleteRecursive(fromTemp);

        // Store the time of the last download next to the extracted content
        int timestamp = (int) (System.currentTimeMillis() / 1000L);

        // The record holds the epoch time in seconds under "lastDownload" and is stored as a file
        // named lastDownload inside the target.
        JSONObject jsonObject = new JSONObject();
        String lastDownloadJsonString = "";
        File file = null;
        try {
            jsonObject.put("lastDownload", timestamp);
            lastDownloadJsonString = jsonObject.toString();
            file = new File(to.getCanonicalPath() + File.separator + "lastDownload");
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // The record is written only if both the JSON put and the canonical path succeeded; a
        // failed write is ignored.
        if (file != null && jsonObject.has("lastDownload")) {
            putContent(file, lastDownloadJsonString);
        }

        return true;
    }
}
