/*
 * Buffers the response body in memory and returns it as a String, decoded with the platform
 * default charset by ByteArrayOutputStream.toString.
 */
package de.evlator.gwo.net;

import de.evlator.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DownloadJsonTask extends AbstractDownloadTask<String> {

    public DownloadJsonTask(NetworkCallback<String> aCallback) {
        super(aCallback);
    }

    @Override
    protected String processResult(OutputStream aOutput, Object... params) throws IOException {
        return (aOutput != null)
                ? aOutput.toString()
                : null;
    }

    @Override
    protected OutputStream getOutputStream(int aContentLength) {
        // 16 KiB is only the starting capacity; the buffer grows as needed, and the length hint is
        // ignored.
        return new ByteArrayOutputStream(1024 * 16);
    }

    @Override
    protected void discardOutputStream(OutputStream aOutput) {
        try {
            aOutput.close();
        } catch (final IOException e) {
            Log.e(this, e);
        }
    }

    protected String handleOutputStream(OutputStream aOutput, String... params) {
        return (aOutput != null)
                ? aOutput.toString()
                : null;
    }

}
