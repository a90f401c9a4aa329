/*
 * Downloads into a temporary file and, once the body is complete, moves that file to the path
 * given as params[2] and returns the target File. getOutputStream creates the temp file on demand
 * and keeps it while it is held. discardOutputStream deletes it and clears the field, so the next
 * stream after a read retry gets a new file.
 */
package de.evlator.gwo.net;

import de.caltatec.gwo.R;
import de.evlator.gwo.app.MainActivity;
import de.evlator.net.http.HttpClientTaskState;
import de.evlator.util.FileManager;
import de.evlator.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class DownloadImageTask extends AbstractDownloadTask<File> {

    private File aTmpFile;

    public DownloadImageTask(NetworkCallback<File> aCallback) {
        super(aCallback);
    }

    @Override
    protected File processResult(OutputStream aOutput, Object... params) {
        // params[2] is the target path that downloadImage placed after the request and the url.
        File aFile = new File((String) params[2]);

        FileManager.move(aTmpFile, aFile, true);

        return aFile;
    }

    @Override
    protected OutputStream getOutputStream(int aContentLength) {
        OutputStream aOutput = null;

        if (aTmpFile == null) {
            aTmpFile = FileManager.getInstance().createTempFile();
        }

        try {
            aOutput = new FileOutputStream(aTmpFile);

            if (aContentLength != -1) {
                try {
                    ((FileOutputStream) aOutput).getChannel().truncate(aContentLength);
                } catch (final IOException e) {
                    Log.e(this, e);
                }
            }
        } catch (final IOException e) {
            // If the file cannot be opened, both the stream and the temp file are nulled, and the
            // caller gets null.
            aOutput = null;
            aTmpFile = null;

            Log.e(this, e);
        }

        return aOutput;
    }

    @Override
    protected void discardOutputStream(OutputStream aOutput) {
        try {
            aOutput.close();
        } catch (final IOException e) {
            Log.e(this, e);
        }

        if (aTmpFile != null) {
            aTmpFile.delete();
            aTmpFile = null;
        }
    }

    @Override
    protected void onPostExecute(File result) {
        // Repeats the base class steps: it removes the task from its pool, reports a failure to a
        // MainActivity, then calls the callback with isModified true.
        final NetworkManager.NetworkPool aPool = NetworkManager.getPool(this);

        if (aPool != null) {
            synchronized (aPool) {
                aPool.tasks.removeAt(aPool.tasks.indexOfValue(this));
            }
        }

        if (mState != HttpClientTaskState.Done) {
            if (context instanceof MainActivity) {
                if (mState == HttpClientTaskState.FailureNetworkDown) {
                    ((MainActivity) context).onNetworkDown();
                } else {
                    ((MainActivity) context).alert(context.getString(R.string.textTransmissionErrorTitle), context.getString(R.string.textTransmissionErrorContent));
                }
            }
        }

        if (callback != null) {
            callback.onResult(result, true);
        }
    }

}
