/*
 * Polls the server for the state of one video conversion and keeps the last parsed VideoConversion
 * in memory; nothing is read from or written to a cache. loadModel requests the server URL plus
 * the conversion-state path, but only when a data connection is available, and repeats the request
 * while a retry is flagged. It always ends by notifying observers with LOAD_FINISHED.
 * processNetworkResult turns a successful response into conversionState and records success or
 * error in the inherited result fields.
 */
package com.jalranix.android.model;

import android.util.Log;

import com.jalranix.android.client.json.VideoConversion;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoConversionModelLegacy extends Model {
  private String conversionStateUrl;
  private String mime;
  private String label;
  private String contentToStreamUrl;
  private VideoConversion conversionState;

  public VideoConversionModelLegacy(String conversionStateUrl, String mime, String label,
      String contentToStreamUrl) {
    this.conversionStateUrl = conversionStateUrl;
    this.mime = mime;
    this.label = label;
    this.contentToStreamUrl = contentToStreamUrl;
  }

  @Override
  public String getAPIUrl() {
    // The server URL and the state path are joined with no separator added, so server S and path P
    // give exactly SP.
    String finalUrl = String.format("%1$s%2$s", Model.serverUrl,
        conversionStateUrl);
    return finalUrl;
  }

  @Override
  public boolean isLoadedInMemory() {
    // Returning false means the conversion state is never treated as already held in memory.
    return false;
  }

  @Override
  public boolean loadModel() {

    if (Model.connectionState.isDataConnectionAvailable()) {
      // compareAndSet tests and clears the retry flag in one step, so each pass that ends with the
      // flag set causes exactly one more request.
      do {
        Log.d(TAG, "Getting conversion status: " + getAPIUrl());
        loadModelFromNetwork();
      } while (tryAgain.compareAndSet(true, false));
    }
    // Observers are notified even when there was no connection or the request failed, so they must
    // check the result types themselves.
    setChanged();

    notifyObservers(Model.UpdateType.LOAD_FINISHED);
    return true;
  }

  @Override
  public void processCacheResult() {

  }

  @Override
  public Map<String, String> getParameters() {
    return null;
  }

  @Override
  public String getDefinitionType() {
    return null;
  }

  @Override
  public String getDefinitionId() {
    return null;
  }

  @Override
  public void processNetworkResult(InputStream is) {
    super.processNetworkResult(is);

    // With a retry pending the response is ignored and the flag is kept; loadModel then issues the
    // request again.
    if (!tryAgain.get()) {
      switch (networkResultType) {
        case SC_OK:
          // A successful response resets the count of consecutive network errors.
          networkErrorCounter = 0;
          try {
            // IOUtils.toString reads the whole stream into memory using the platform default
            // charset.
            String jsonString = IOUtils.toString(is);
            JSONObject json = new JSONObject(jsonString);
            VideoConversion convState = VideoConversion.valueOf(json);
            this.conversionState = convState;
            modelResultType = ModelResult.SUCCESS;
          }
          catch (JSONException e) {
            Log.e(TAG, "Error while parsing json for: " + getClass().getName()
                + " == " + e.getMessage());
            // A JSON parse failure is also recorded as a network error, not only as a model error.
            setNetworkResultType(NetworkResultType.SC_ERROR);
            modelResultType = ModelResult.ERROR;
          }
          catch (IOException e) {
            e.printStackTrace();
            modelResultType = ModelResult.ERROR;
          }
          break;
        default:
          break;
      }
      tryAgain.set(false);
    }
  }

  public VideoConversion getConversionResult() {
    return conversionState;
  }

  public void setConversionResult(VideoConversion conversionResult) {
    this.conversionState = conversionResult;
    // This only marks the model as changed; observers hear of it on the next notifyObservers call.
    setChanged();
  }

  public String getMime() {
    return mime;
  }

  public void setMime(String mime) {
    this.mime = mime;
  }

  public String getLabel() {
    return label;
  }

  public void setLabel(String label) {
    this.label = label;
  }

  public String getContentToStreamUrl() {
    return contentToStreamUrl;
  }

  public void setContentToStreamUrl(String contentToStreamUrl) {
    this.contentToStreamUrl = contentToStreamUrl;
  }

  @Override
  public void invalidateModel(boolean force) {

  }

}
