/*
 * Manages a scratch directory on Android storage and offers static helpers to delete, create,
 * read, write, copy and move files. One shared instance owns the root directory.
 * prepareInstance(Context) picks the external cache directory, falls back to the internal one, and
 * creates a fresh tmp folder there. getInstance without that step gives an instance whose root is
 * made on demand in the default temp location. createTempFile and createTempDirectory place
 * entries under the root, and cleanup, destroy, finalization or the shutdown hook delete the whole
 * tree.
 */
package de.evlator.io;

import android.content.Context;
import android.os.Environment;
import android.os.SystemClock;

import de.evlator.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;

public final class FileManager {

	/**
	 * The shared instance, set by prepareInstance or getInstance and cleared by destroy; every
	 * access runs in a static synchronized method, so the class lock guards it.
	 */
	private static FileManager instance;

	/**
	 * Scratch directory owned by this instance. It is null until prepared or lazily created, and
	 * null again after cleanup, which lets getRoot make a new one.
	 */
	private File root;

	/**
	 * Registers a shutdown hook so the root tree is deleted on exit; cleanup nulls root, so a
	 * later run after destroy or finalization does nothing.
	 */
	private FileManager() {
		Runtime.getRuntime().addShutdownHook( new Thread(new Runnable() {
			@Override
			public void run() {
				cleanup();
			}
		} ) );
	}

	@Override
	protected void finalize() throws Throwable {
		this.cleanup();
		super.finalize();
	}

	/**
	 * Prefers the external cache directory when storage is mounted or not removable. If that is
	 * skipped, returns false or throws, it falls back to the internal cache directory. Once an
	 * instance exists this does nothing, so a later call keeps the first root.
	 */
	public synchronized static void prepareInstance(Context context) {
		if(instance == null) {
			boolean r = false;
			try {
				if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
					r = context.getExternalCacheDir() != null && prepareInstance(context.getExternalCacheDir());
				}
			}
			catch(Throwable t) {
				Log.e(FileManager.class, t);
			}
			if(r == false) {
				try {
					r = prepareInstance(context.getCacheDir());
				}
				catch(Throwable t) {
					Log.e(FileManager.class, t);
				}
			}
			if(r == false) {
				new RuntimeException("failed to prepare root tmp directory");
			}
		}
	}

	/**
	 * Returns true without touching base if an instance already exists. Otherwise any existing
	 * base/tmp is wiped first, so leftovers of an earlier run are gone, and then recreated; the
	 * instance is published only when both steps succeed.
	 */
	private synchronized static boolean prepareInstance(File base) {
		if(instance == null) {
			if(base == null) {
				return false;
			}
			File root = new File(base, "tmp");
			if(root.exists() && deleteRecursive(root) == false) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}
			else if(mkdir(root) == false) {
				Log.w(FileManager.class, "failed to prepare root tmp directory");
				return false;
			}
			else {
				instance = new FileManager();
				instance.root = root;
			}
		}
		return true;
	}

	/**
	 * Unlike prepareInstance, this creates an instance with no root; getRoot makes the directory
	 * on first use.
	 */
	public synchronized static FileManager getInstance() {
		if(instance == null) {
			instance = new FileManager();
		}
		return instance;
	}

	public synchronized static void destroy() {
		if(instance != null) {
			instance.cleanup();
			instance = null;
		}
	}

	/**
	 * Deletes the whole root tree, ignores the result of deleteRecursive and clears root either
	 * way.
	 */
	public synchronized void cleanup() {
		if(root != null) {
			deleteRecursive(root);
			root = null;
		}
	}

	/**
	 * When no root is set, File.createTempFile reserves a unique name in the system temp
	 * directory, with the uptime in milliseconds as suffix. That file is then replaced by a
	 * directory of the same name. On failure the error is logged and null is returned, so callers
	 * must check.
	 */
	public synchronized File getRoot() {
		if(root == null) {
			try {
				File root = File.createTempFile( "tmp_", "_" + SystemClock.elapsedRealtime());
				if(root.delete() && root.mkdir()) {
					this.root = root;
				}
				else {
					throw new IOException("failed to prepare root tmp directory");
				}
			}
			catch(IOException e) {
				Log.e(this, e);
			}
		}
		return root;
	}

	public File createTempFile() {
		return createTempFile("tmp_", "");
	}

	public File createTempFile(String prefix) {
		return createTempFile(prefix, "");
	}

	/**
	 * mkdir recreates the root if it was deleted from outside; null is returned when no root can
	 * be had or the file cannot be created.
	 */
	public synchronized File createTempFile(String prefix, String suffix) {
		File root = getRoot();
		if(root != null && mkdir(root)) {
			try {
				return File.createTempFile(prefix, suffix, root);
			}
			catch(IOException e) {
				Log.e(this, e);
				return null;
			}
		}
		else {
			return null;
		}
	}

	public File createTempDirectory() {
		return createTempDirectory("tmp_", "");
	}

	public File createTempDirectory(String prefix) {
		return createTempDirectory(prefix, "");
	}

	/**
	 * Uses the same reserve, delete and mkdir steps as getRoot to get a unique directory name.
	 * Unlike createTempFile it does not recreate a missing root, so File.createTempFile then
	 * throws, and the error is logged and turned into null.
	 */
	public synchronized File createTempDirectory(String prefix, String suffix) {
		File root = getRoot();
		if(root != null) {
			try {
				File dir = File.createTempFile(prefix, suffix, root);
				if(dir.delete() && dir.mkdir()) {
					return dir;
				}
				else {
					throw new IOException("failed to prepare root tmp directory");
				}
			}
			catch(IOException e) {
				Log.e(FileManager.class, e);
				return null;
			}
		}
		else {
			return null;
		}

	}

	/**
	 * Works depth first, because File.delete fails on a non-empty directory. Returns true for a
	 * path that does not exist and false for null. It stops at the first child that cannot be
	 * deleted and leaves the rest in place.
	 */
	public static boolean deleteRecursive(File file) {
		boolean r = false;
		if(file != null) {
			if(file.exists() == false) {
				r = true;
			}
			else {
				if(file.isDirectory() == true) {
					File[] files = file.listFiles();
					if(files != null) {
						for(File current : files) {
							if(deleteRecursive(current) == false) {
								return r;
							}
						}
					}
				}
				r = file.delete();
			}
		}
		return r;
	}

	/**
	 * Returns true when the path already exists, even as a plain file, and false for null.
	 */
	public static boolean mkdir(File dir) {
		boolean r = false;
		if(dir != null) {
			if(dir.exists()) {
				r = true;
			}
			else {
				// Walks up to the topmost missing directory, which mkdirs creates first and which is
				// removed again when mkdirs fails; the existing ancestors are left alone.
				File p = dir;
				while(p.getParentFile() != null && p.getParentFile().exists() == false) {
					p = p.getParentFile();
				}
				if(dir.mkdirs()) {
					r = true;
				}
				else if(p != null) {
					deleteRecursive(p);
				}
			}
		}
		return r;
	}

	/**
	 * Reserves a unique name with createTempFile, deletes the placeholder and makes a directory
	 * under that name; any failure, an IOException included, gives null with nothing logged.
	 */
	public static File createRandomDirectory(String prefix, String suffix, File root) {
		if(mkdir(root)) {
			try {
				File r = File.createTempFile(prefix, suffix, root);
				File f = new File(r.getPath());
				r.delete();
				if(f.mkdir()) {
					return f;
				}
			}
			catch(IOException e) {
			}
		}
		return null;
	}

	/**
	 * Same name reservation as createRandomDirectory, then createNewFile, which returns false if
	 * the name was taken again in between; null on any failure.
	 */
	public static File createRandomFile(String prefix, String suffix, File root) {
		if(mkdir(root)) {
			try {
				File r = File.createTempFile(prefix, suffix, root);
				File f = new File(r.getPath());
				r.delete();
				if(f.createNewFile()) {
					return f;
				}
			}
			catch(IOException e) {
			}
		}
		return null;
	}

	public static CharSequence getContent(File file) throws IOException {
		return getContent(file, Charset.defaultCharset());
	}

	/**
	 * Reads the whole file into one direct buffer and decodes it in one go. The size must fit an
	 * int: a 3,000,000,000 byte file casts to a different value and is rejected with an
	 * IOException.
	 */
	public static CharSequence getContent(File file, Charset charset) throws IOException {
		CharSequence r;
		FileInputStream inputStream = new FileInputStream(file);
		try {
			FileChannel input = inputStream.getChannel();
			try {
				long l = input.size();
				int i = (int)l;
				if(l != i) {
					throw new IOException("file is too large");
				}
				ByteBuffer b = ByteBuffer.allocateDirect(i);
				// A single read may return fewer bytes, so this loops until the full size has been
				// consumed, or the file ends early because it shrank.
				for(int n; i > 0 && (n = input.read(b)) >= 0; ) {
					i -= n;
				}
				((Buffer) b).flip();
				r = charset.decode(b);
			}
			finally {
				input.close();
			}
		}
		finally {
			inputStream.close();
		}
		return r;
	}

	/**
	 * Encodes with the platform default charset. A name without a parent path makes mkdir(null)
	 * return false, so such a file is never written; IOExceptions are logged and give false.
	 */
	public static boolean putContent(File file, String content) {
		if(mkdir(file.getParentFile())) {
			try {
				FileOutputStream f = new FileOutputStream(file);
				try {
					f.write(content.getBytes());
				}
				finally {
					f.close();
				}
				return true;
			}
			catch(IOException e) {
				Log.e(FileManager.class, e);
			}
		}
		return false;
	}

	/**
	 * If pumping or closing fails, the partial file is deleted, the error logged and false
	 * returned; the input stream is left open.
	 */
	public static boolean putContent(File file, InputStream content) {
		if(file != null && mkdir(file.getParentFile())) {
			try {
				FileOutputStream f = new FileOutputStream(file);
				boolean r = false;
				try {
					StreamUtil.pump(content, f);
					r = true;
				}
				finally {
					try {
						f.close();
					}
					catch(IOException e) {
						file.delete();
						throw e;
					}
					if(r == false) {
						file.delete();
					}
				}
				return true;
			}
			catch(IOException e) {
				Log.e(FileManager.class, e);
			}
		}
		return false;
	}

	/**
	 * Copies one file through FileChannel.transferTo. The parent is created only when the target
	 * does not exist yet, and an existing target is overwritten. Any IOException is logged and
	 * gives false.
	 */
	public static boolean copy(File in, File out) {
		if(in.exists() == false) {
			return false;
		}
		if(out.exists() == false) {
			if(mkdir(out.getParentFile()) == false) {
				return false;
			}
		}
		try {
			FileInputStream fis = new FileInputStream(in);
			try {
				FileChannel input = fis.getChannel();
				FileOutputStream fos = new FileOutputStream(out);
				try {
					FileChannel output = fos.getChannel();
					try {
						// One transfer may move fewer bytes than asked, so it goes on until the whole
						// file is copied; a copy that stops short fails.
						long size = input.size(), copied = 0, count;
						while(copied < size && (count = input.transferTo(copied, size - copied, output)) > 0) {
							copied += count;
						}
						if(copied != size) {
							throw new IOException("incomplete copy of " + in);
						}
					}
					catch(IOException e) {
						// Closing and nulling fos here keeps the finally block from closing it
						// twice, and the partial output is deleted before reporting failure.
						Log.e(FileManager.class, e);
						fos.close();
						fos = null;
						out.delete();
						return false;
					}
					return true;
				}
				finally {
					if(fos != null) {
						fos.close();
					}
				}
			}
			catch(IOException e) {
				Log.e(FileManager.class, e);
				return false;
			}
			finally {
				fis.close();
			}
		}
		catch(IOException e) {
			Log.e(FileManager.class, e);
			return false;
		}
	}

	/**
	 * Tries renameTo first and falls back to copy plus deleting the source when the rename fails.
	 * With overwrite the old target is removed by File.delete, so a non-empty target directory
	 * stops the move.
	 */
	public static boolean move(File source, File target, boolean overwrite) {
		if(source.exists() == false) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + source + ", " + target + ") - source does not exist");
			return false;
		}
		if(target.exists() == true) {
			if(overwrite == true) {
				if(target.delete() == false) {
					Log.d(FileManager.class.getSimpleName(), ".move(" + source + ", " + target + ") - couldn't remove old target");
					return false;
				}
			}
			else {
				Log.d(FileManager.class.getSimpleName(), ".move(" + source + ", " + target + ") - target already exists");
				return false;
			}
		}
		if(mkdir(target.getParentFile()) == false) {
			Log.d(FileManager.class.getSimpleName(), ".move(" + source + ", " + target + ") - failed to create target parent directory");
			return false;
		}
		if(source.renameTo(target)) {
			return true;
		}
		if(copy(source, target)) {
			// The result of removing the source is ignored: a failed delete leaves both files and
			// still reports success.
			deleteRecursive(source);
			return true;
		}
		Log.d(FileManager.class.getSimpleName(), ".move(" + source + ", " + target + ") - move to copy fallback failed");
		return false;
	}

}
