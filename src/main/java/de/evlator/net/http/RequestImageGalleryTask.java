/*
 * Collects the big image URLs of a gallery from a JSON body shaped as {contents: {image:
 * [{bigImage: url}, ...]}} into aImageUrls. A missing contents or image key, or an image entry
 * that is not an object, throws JSONException, which marks the task FailureProcessing.
 */
package de.evlator.net.http;

import de.evlator.io.StreamUtil;
import de.evlator.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestImageGalleryTask extends HttpClientTask {

    private static final String PROP_CONTENT = "contents";

    // image properties
    private static final String PROP_IMAGE = "image";
    private static final String PROP_IMAGE_BIG = "bigImage";
    
    /**
     * Null when the image array is empty or parsing failed before it; it may hold only part of the
     * URLs if a later entry breaks the parse.
     */
    public ArrayList<String> aImageUrls;

    @Override
    public void onProcess(final InputStream pStream) throws IOException {

        try {
            JSONObject myRoot = new JSONObject(StreamUtil.getContent(pStream));

            if (myRoot != null) {
                myRoot = myRoot.getJSONObject(PROP_CONTENT);
                
                if (myRoot != null) {
                    final JSONArray myImages = myRoot.getJSONArray(PROP_IMAGE);
                    
                    if (myImages != null && myImages.length() > 0) {
                        aImageUrls = new ArrayList<String>();
                        
                        for (int i = 0, j = myImages.length(); i < j; i++) {
                            final JSONObject myJSON = myImages.getJSONObject(i);
                            
                            // Entries without bigImage or with an empty value are skipped, and a
                            // value that getString rejects is logged and skipped as well.
                            if (myJSON != null && myJSON.has(PROP_IMAGE_BIG)) {
                                try {
                                    final String myImageUrl = myJSON.getString(PROP_IMAGE_BIG);
                                    if (myImageUrl != null && !myImageUrl.isEmpty()) {
                                        aImageUrls.add(myImageUrl);
                                    }
                                } catch(final JSONException ex) {
                                    Log.e(this, "Error, receiving image url from JsonObject");
                                }
                            }
                        }
                    }
                }
            }
        } catch (final JSONException ex) {
            // HttpClient then calls onFinish but not onFailure.
            Log.e(this, ex);
            setErrorState(HttpClientTaskState.FailureProcessing);
        }
    }
}
