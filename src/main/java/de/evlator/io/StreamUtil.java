/*
 * Copies and reads streams with one cached 64 KiB scratch buffer. take hands the buffer out and
 * empties the slot, so callers running at the same time get separate arrays, and put hands it
 * back. pump copies until a read yields no bytes and drains a GrowingByteArrayInputStream
 * directly; the listener variant counts progress and can be aborted. getContent builds on pump to
 * turn a stream into a String.
 */
package de.evlator.io;

import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class StreamUtil {

	private static final int BUFFERSIZE = 0x10000;

	private static byte[] mBuffer;

	public static String getContent(InputStream inputStream) throws IOException {
		return getContent(inputStream, Charset.defaultCharset());
	}

	public static String getContent(InputStream inputStream, Charset charset) throws IOException {
		return getContent(inputStream, charset, null);
	}

	public static String getContent(InputStream inputStream, StreamProgress streamProgress) throws IOException {
		return getContent(inputStream, Charset.defaultCharset(), streamProgress);
	}

	public static String getContent(InputStream inputStream, Charset charset, StreamProgress streamProgress) throws IOException {
		final String result;
		// A GrowingByteArrayInputStream is decoded in place and then cleared, so its bytes count
		// as consumed, as a pumped stream's would.
		if(inputStream instanceof GrowingByteArrayInputStream) {
			result = ((GrowingByteArrayInputStream) inputStream).getString(charset);
			((GrowingByteArrayInputStream) inputStream).clear();
		}
		else {
			final GrowingByteArrayOutputStream outputStream = new GrowingByteArrayOutputStream();
			try {
				pump(inputStream, outputStream, streamProgress);
				result = outputStream.getString(charset);
			}
			finally {
				outputStream.close();
			}
		}
		return result;
	}

	public static int pump(InputStream in, OutputStream out) throws IOException {
		int count;
		if(in instanceof GrowingByteArrayInputStream) {
			count = ((GrowingByteArrayInputStream)in).pump(out);
		}
		else {
			final byte[] buf = take();
			try {
				count = 0;
				int length = in.read(buf);
				// The loop ends on -1 and also on a read of 0 bytes; neither stream is closed.
				while(length > 0) {
					out.write(buf, 0, length);
					count += length;
					length = in.read(buf);
				}
			}
			finally {
				put(buf);
			}
		}
		return count;
	}

	public static int pump(InputStream in, OutputStream out, StreamProgress listener) throws IOException {
		int count;
		if(listener != null) {
			final byte[] buf = take();
			try {
				count = 0;
				int length = in.read(buf);
				// abort is checked before each write, so an aborted copy drops the bytes of its
				// last read. This path skips the GrowingByteArrayInputStream shortcut.
				while(!listener.abort && length > 0) {
					out.write(buf, 0, length);
					count += length;
					listener.progressed += length;
					length = in.read(buf);
				}
			}
			finally {
				put(buf);
			}
		}
		else {
			count = pump(in, out);
		}
		return count;
	}

	private static synchronized byte[] take() {
		if(mBuffer != null) {
			try {
				return mBuffer;
			}
			finally {
				mBuffer = null;
			}
		}
		return new byte[BUFFERSIZE];
	}

	/**
	 * Keeps at most one cached array; one returned while the slot is filled is dropped for the
	 * garbage collector.
	 */
	private static synchronized void put(byte[] buffer) {
		if(mBuffer == null) {
			mBuffer = buffer;
		}
		else {
			Log.d(StreamUtil.class, ".put(...) - there was a buffer -> dropping");
		}
	}

}
