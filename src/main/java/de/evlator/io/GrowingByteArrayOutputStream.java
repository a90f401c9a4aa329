/*
 * Forms the write side of the pair: every write, clear and read-out goes to the linked
 * GrowingByteArrayInputStream, which holds the bytes. Closing it closes that input stream and
 * drops the data, so read the content first.
 */
package de.evlator.io;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;

public class GrowingByteArrayOutputStream extends OutputStream {

	GrowingByteArrayInputStream aInput;

	public GrowingByteArrayOutputStream() {
		this(GrowingByteArrayInputStream.DEFAULT_GROWSIZE);
	}

	public GrowingByteArrayOutputStream(int growSize) {
		this(growSize, true);
	}

	/**
	 * With the flag false, aInput stays null until the partner sets it, as the
	 * GrowingByteArrayInputStream constructor does.
	 */
	GrowingByteArrayOutputStream(int growSize, boolean createInputStream) {
		if(createInputStream) {
			aInput = new GrowingByteArrayInputStream(growSize, false);
			aInput.aOutput = this;
		}
	}

	@Override
	public void close() throws IOException {
		aInput.close();
	}

	@Override
	public void write(int value) throws IOException {
		aInput.write(value);
	}

	@Override
	public void write(byte[] buffer) throws IOException {
		aInput.write(buffer);
	}

	@Override
	public void write(byte[] buffer, int offset, int length) throws IOException {
		aInput.write(buffer, offset, length);
	}

	public GrowingByteArrayInputStream getInputStream() {
		return aInput;
	}

	public void clear() {
		aInput.clear();
	}

	public byte[] getBytes() {
		return aInput.getBytes();
	}

	public byte[] getBytesNoCopy() {
		return aInput.getBytesNoCopy();
	}

	public String getString() {
		return aInput.getString();
	}

	public String getString(Charset charset) {
		return aInput.getString(charset);
	}

}
