/*
 * Keeps an in-memory byte queue whose read side is this InputStream and whose write side is a
 * paired GrowingByteArrayOutputStream; both share one array, with the live bytes at aOffset for
 * aLength bytes. Writes append after the live bytes through ensure, which compacts or grows the
 * array, and reads consume from the front. Reads never block: an empty buffer reports end of
 * stream even if more writes follow. getBytes and getString view the content without consuming it,
 * pump drains it, and close drops the array.
 */
package de.evlator.io;

import de.evlator.util.Helper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;

public class GrowingByteArrayInputStream extends InputStream {

	static final int DEFAULT_GROWSIZE = 1024 * 32;

	private static final String EMPTY_STRING = "";

	/**
	 * Live bytes sit contiguously from aOffset for aLength bytes, because ensure always makes room
	 * before a write; close sets this to null.
	 */
	private byte[] aBuffer = Helper.EMPTY_BYTE_ARRAY;

	private int aOffset;

	private int aLength;

	private int aGrowSize;

	private boolean aClosed;

	GrowingByteArrayOutputStream aOutput;

	/**
	 * Each public constructor builds its partner with the flag false, so the two streams point at
	 * each other without the partner creating a third.
	 */
	GrowingByteArrayInputStream(int growSize, boolean createOutputStream) {
		if(createOutputStream) {
			aOutput = new GrowingByteArrayOutputStream(growSize, false);
			aOutput.aInput = this;
		}
		aGrowSize = growSize;
	}

	public GrowingByteArrayInputStream() {
		this(DEFAULT_GROWSIZE);
	}

	public GrowingByteArrayInputStream(int growSize) {
		this(growSize, true);
	}

	public OutputStream getOutputStream() {
		return aOutput;
	}

	/**
	 * A second close throws an IOException, and so does closing the output side after this one.
	 */
	@Override
	public synchronized void close() throws IOException {
		if(aClosed) {
			throw new IOException();
		}
		aClosed = true;
		aBuffer = null;
		aLength = 0;
	}

	@Override
	public synchronized int available() throws IOException {
		return aLength;
	}

	@Override
	public synchronized int read() throws IOException {
		if(aClosed) {
			throw new IOException();
		}
		if(aLength == 0) {
			return -1;
		}
		else {
			--aLength;
			// The mask returns bytes as 0 to 255, so -1 stays the end marker.
			return aBuffer[aOffset++] & 0xFF;
		}
	}

	@Override
	public int read(byte[] buffer) throws IOException {
		return read(buffer, 0, buffer.length);
	}

	@Override
	public synchronized int read(byte[] buffer, int offset, int length) throws IOException {
		if(aClosed) {
			throw new IOException();
		}
		// Returns -1 when no bytes are buffered, and 0 when zero bytes are asked for while some are.
		length = Math.min(aLength, length);
		if(length > 0) {
			System.arraycopy(aBuffer, aOffset, buffer, offset, length);
			aLength -= length;
			aOffset += length;
		}
		else {
			length = (aLength == 0) ? -1 : 0;
		}
		return length;
	}

	void write(byte[] buffer) throws IOException {
		write(buffer, 0, buffer.length);
	}

	/**
	 * ensure runs first so the target range from aOffset + aLength for length bytes lies inside
	 * the array.
	 */
	synchronized void write(byte[] buffer, int offset, int length) throws IOException {
		ensure(length);
		System.arraycopy(buffer, offset, aBuffer, aOffset + aLength, length);
		aLength += length;
	}

	synchronized void write(int value) throws IOException {
		ensure(1);
		aBuffer[aOffset + aLength++] = (byte)value;
	}

	/**
	 * If the tail after the live bytes is too short but the whole array has enough free space, the
	 * live bytes move to index 0. Otherwise a new array is sized from the old length plus length
	 * rounded up to whole grow steps. With growSize 32768, an array of 32768 holding 2000 bytes at
	 * offset 30000 that needs 1000 more is compacted; an empty array asked for 100 grows from 0 +
	 * 1 * 32768.
	 */
	private void ensure(int length) {
		if(aBuffer.length - aOffset - aLength < length) {
			if(aBuffer.length - aLength < length) {
				final int l = aBuffer.length;
				byte[] cpy = new byte[Helper.idealByteArraySize(l + ((length / aGrowSize) + (length % aGrowSize == 0 ? 0 : 1)) * aGrowSize)];
				System.arraycopy(aBuffer, aOffset, cpy, 0, aLength);
				aBuffer = cpy;
				aOffset = 0;
			}
			else {
				// After everything was read the offset can equal the array length, and with no
				// live bytes there is nothing to move.
				if(aOffset < aBuffer.length) {
					System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
				}
				aOffset = 0;
			}
		}
	}

	/**
	 * Returns a fresh copy, so later reads or writes do not change it; nothing is consumed.
	 */
	public byte[] getBytes() {
		byte result[];
		if(aLength > 0) {
			result = new byte[aLength];
			System.arraycopy(aBuffer, aOffset, result, 0, Math.min(aBuffer.length - aOffset, aLength));
			System.arraycopy(aBuffer, 0, result, Math.min(aBuffer.length - aOffset, aLength), aLength - Math.min(aBuffer.length - aOffset, aLength));
		}
		else {
			result = Helper.EMPTY_BYTE_ARRAY;
		}
		return result;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[size=" + (aBuffer != null ? aBuffer.length : 0) + " growsize=" + aGrowSize + " offset=" + aOffset + " length=" + aLength + " closed=" + aClosed + "]";
	}

	/**
	 * Replaces the array instead of zeroing it, so an array returned earlier by getBytesNoCopy
	 * keeps its content; no effect after close.
	 */
	public synchronized void clear() {
		if(aClosed == false) {
			aBuffer = Helper.EMPTY_BYTE_ARRAY;
			aOffset = 0;
			aLength = 0;
		}
	}

	/**
	 * The result of this call might be unstable.
	 * Call clear to be safe
	 */
	public byte[] getBytesNoCopy() {
		// Returns the backing array itself, aligned to index 0 and usually longer than the data:
		// only the first available() bytes count, and later writes may overwrite them.
		if(aLength > 0) {
			align();
			return aBuffer;
		}
		else {
			return Helper.EMPTY_BYTE_ARRAY;
		}
	}

	public String getString() {
		return getString(Charset.defaultCharset());
	}

	/**
	 * Decoding leaves the buffered bytes readable afterwards.
	 */
	public String getString(Charset charset) {
		if(aLength > 0) {
			final ByteBuffer buffer;
			if(aOffset + aLength > aBuffer.length) {
				align();
			}
			buffer = ByteBuffer.wrap(aBuffer, aOffset, aLength);
			final CharBuffer chars = charset.decode(buffer);
			return chars.toString();
		}
		else {
			return EMPTY_STRING;
		}
	}

	/**
	 * Moves the live bytes to the start of the array and resets the offset to 0.
	 */
	private void align() {
		if(aOffset != 0) {
			if(aOffset + aLength > aBuffer.length) {
				if(aBuffer.length == aLength) {
					final int l = aLength - 1;
					if(aBuffer.length / 2 > aOffset) {
						while(aOffset-- != 0) {
							byte b = aBuffer[0];
							System.arraycopy(aBuffer, 1, aBuffer, 0, l);
							aBuffer[l] = b;
						}
					}
					else {
						while(aOffset++ != aLength) {
							byte b = aBuffer[l];
							System.arraycopy(aBuffer, 0, aBuffer, 1, l);
							aBuffer[0] = b;
						}
					}
				}
			}
			else {
				System.arraycopy(aBuffer, aOffset, aBuffer, 0, aLength);
			}
			aOffset = 0;
		}
	}

	/**
	 * Writes all live bytes in one call, then empties the buffer and returns the count; if the
	 * write throws, the bytes stay buffered.
	 */
	public synchronized int pump(OutputStream outputStream) throws IOException {
		final int length;
		if(aLength > 0) {
			outputStream.write(aBuffer, aOffset, aLength);
			length = aLength;
			aOffset = 0;
			aLength = 0;
		}
		else {
			length = 0;
		}
		return length;
	}

}
