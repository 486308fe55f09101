/*
 * Holds one viewer context definition, identified by a custom id, and loads it from a JSON cache
 * file or from the network. Instances are shared through the inherited soft-reference map, so
 * getViewerModel returns the same object for an id while that object is still reachable. The
 * request URL comes from the interface model's base URLs. The request parameter pairs the id with
 * the cached ETag, which lets the server answer that the container has not changed. A fresh result
 * replaces viewerResult and, when it has no status refresh interval, is written back to the cache
 * file. The other fields hold viewer UI state such as the selection, the slideshow flag and bitmap
 * bounds.
 */
package com.jalranix.android.model;

import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.Status;
import com.jalranix.android.client.json.ViewerContextDefinitionResult;
import com.jalranix.android.client.json.ViewerContextInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.input.AutoCloseInputStream;

public class ViewerModel extends Model {
  protected String definitionId;
  protected InterfaceModel ifModel;
  private ViewerContextDefinitionResult viewerResult;
  private boolean indexActive;
  private int bmMaxWidth = 0;
  private int bmMaxHeight = 0;
  /**
   * Names the cache file for the type "viewercontext" and this id; it is fixed at construction.
   */
  private CacheFileIdentificator fileIdentificator;
  private String selectedId;
  private int selectedItemPosition;
  private boolean playingSlideshow;

  /**
   * The constructor is private; instances are obtained through getViewerModel so that they are
   * shared.
   */
  private ViewerModel(InterfaceModel interfaceModel, String customId) {
    this.ifModel = interfaceModel;
    this.definitionId = customId;
    fileIdentificator = new CacheFileIdentificator(getDefinitionType(),
        definitionId);
    // placeholder result with an error status until real data is loaded
    LinkedHashMap<String, ViewerContextInfo> containers = new LinkedHashMap<String, ViewerContextInfo>(
        1);
    // The placeholder container is keyed by the id, so getViewerContext already returns an empty
    // info before anything is loaded.
    containers.put(customId, new ViewerContextInfo());
    viewerResult = new ViewerContextDefinitionResult(new Status(true, null,
        null), containers);
  }

  public static ViewerModel getViewerModel(InterfaceModel interfaceModel,
      String customId) {
    ViewerModel model = null;
    clearInvalidInstances();
    // The lookup uses this literal key, while the put below uses getIdentifier(); the two must
    // agree, or every call would build a new model.
    String identificator = "viewercontext-" + customId;

    SoftReference<Model> wrModel = instances.get(identificator);
    if (wrModel != null) {
      // The garbage collector may have cleared the soft reference, which gives null and leads to a
      // fresh model.
      model = (ViewerModel) wrModel.get();
    }

    if (model == null) {
      model = new ViewerModel(interfaceModel, customId);
      instances.put(model.getIdentifier(), new SoftReference<Model>(model));
      Log.d(TAG, "Loading new model: " + model.getIdentifier());
    }

    return model;
  }

  @Override
  public String getAPIUrl() {
    String finalUrl = null;
    // The result is null until the interface model, its result and its base URLs are all present.
    if (ifModel != null && ifModel.getInterfaceResult() != null
        && ifModel.getInterfaceResult().getBaseUrls() != null) {
      finalUrl = String.format("%1$s%2$s", Model.serverUrl, ifModel
          .getInterfaceResult().getBaseUrls().getViewerContext());
    }

    return finalUrl;
  }

  @Override
  public Map<String, String> getParameters() {
    // With id "7" and ETag "abc" the parameter is "7:abc"; with no cache result only the id and
    // the colon are sent.
    String s = cacheResult != null ? cacheResult.getETag() : "";
    HashMap<String, String> params = new HashMap<String, String>(1);
    params.put("viewercontextid", this.definitionId + ":" + s);
    return params;
  }

  @Override
  public String getDefinitionType() {
    return "viewercontext";
  }

  @Override
  public String getDefinitionId() {
    return this.definitionId;
  }

  @Override
  public boolean isLoadedInMemory() {
    // This is true only once a result without an error status has been set; the constructor's
    // placeholder reports false.
    return !viewerResult.getStatus().isHasError();
  }

  @Override
  public void processCacheResult() {
    File cache = getCacheFileIdentificator().getFile();
    // A missing cache file is reported as a cache error, and the current result stays untouched.
    if (cache != null && cache.exists()) {
      try {
        JsonFactory f = new JsonFactory();

        InputStream cacheStream = new FileInputStream(cache);
        // AutoCloseInputStream closes the file once the parser reads to its end.
        JsonParser jp = f
            .createJsonParser(new AutoCloseInputStream(cacheStream));
        // The parser is advanced to the first token before valueOf reads the result.
        jp.nextToken();
        ViewerContextDefinitionResult result = null;
        result = ViewerContextDefinitionResult.valueOf(jp);
        // A cached result whose status has an error is never applied.
        if (result != null && !result.getStatus().isHasError()) {
          setViewerResult(result);
          cacheResultType = CacheResultType.SC_OK;
          modelResultType = ModelResult.SUCCESS;
          setChanged();
        }
        else {
          cacheResultType = CacheResultType.SC_ERROR;
        }
      }
      catch (IOException e) {
        cacheResultType = CacheResultType.SC_ERROR;
        e.printStackTrace();
      }
    }
    else {
      cacheResultType = CacheResultType.SC_ERROR;
    }

  }

  @Override
  public void processNetworkResult(InputStream is) {
    super.processNetworkResult(is);
    // compareAndSet both tests and clears a pending retry, so that response is skipped and the
    // flag ends up false.
    if (!tryAgain.compareAndSet(true, false)) {
      switch (networkResultType) {
        case SC_OK:
          networkErrorCounter = 0;
          try {
            JsonFactory f = new JsonFactory();
            JsonParser jp = f.createJsonParser(is);
            jp.nextToken();
            ViewerContextDefinitionResult result = null;
            result = ViewerContextDefinitionResult.valueOf(jp);

            if (result != null && !result.getStatus().isHasError()) {
              if (result.getContainers() != null
                  && result.getContainers().get(definitionId) != null) {
                ViewerContextInfo vci = result.getContainers().get(definitionId);
                Boolean notModified = vci.getNotModified();
                // When the server flags the container as not modified, the held result is kept and
                // the outcome is recorded as SC_NOT_MODIFIED.
                if (notModified != null && notModified) {
                  Log.d(TAG, this.getClass().getName() + " not changed [304]");
                  networkResultType = NetworkResultType.SC_NOT_MODIFIED;
                  modelResultType = ModelResult.SUCCESS;
                  setChanged();
                }
                else {

                  setViewerResult(result);
                  modelResultType = ModelResult.SUCCESS;
                  setChanged();
                  // A result is written to the cache only when caching is enabled and the result
                  // has no status refresh interval.
                  if (vci.getStatusRefreshSeconds() == null && cacheEnabled) {
                    cacheResult.setDefinitionType(this.getDefinitionType());
                    cacheResult.setDefinitionId(this.getDefinitionId());
                    // The new container's checksum becomes the ETag that getParameters sends on
                    // the next request.
                    if (getViewerContext() != null) {
                      cacheResult.setEtag(getViewerContext().getChecksum());
                    }
                    try {
                      // The cache file is overwritten with the whole result as UTF-8 JSON. If
                      // writing fails, the failure is only logged and the cache metadata below is
                      // still saved.
                      JsonGenerator jg = f.createGenerator(
                          fileIdentificator.getFile(), JsonEncoding.UTF8);
                      ViewerContextDefinitionResult.writeJson(jg, result);
                      jg.close();
                    }
                    catch (IOException e) {
                      Log.e(TAG,
                          "Unable to save cache file: "
                              + fileIdentificator.getFile().getAbsolutePath()
                              + " " + e.getMessage());
                    }

                    CacheManager.saveResultToCache(fileIdentificator,
                        cacheResult);
                  }
                }
              }
              else {
                // A response that lacks this id's container counts as an error and returns before
                // the final flag reset.
                this.networkResultType = NetworkResultType.SC_ERROR;
                tryAgain.set(false);
                return;
              }
            }
            else {
              // A null result or an error status is handled the same way as a missing container.
              this.networkResultType = NetworkResultType.SC_ERROR;
              tryAgain.set(false);
              return;
            }
          }
          catch (FileNotFoundException e) {
            Log.e(TAG, "Temp file could not be read: " + this.getClass().getName()
                + " == " + e.getMessage());
            this.networkResultType = NetworkResultType.SC_ERROR;
          }
          catch (IllegalStateException e) {
            e.printStackTrace();
            this.networkResultType = NetworkResultType.SC_ERROR;
          }
          catch (IOException e) {
            e.printStackTrace();
            this.networkResultType = NetworkResultType.SC_ERROR;
          }
          break;
        default:
          break;
      }
      tryAgain.set(false);
    }
  }

  /**
   * The result is replaced without setChanged being called, so callers that want observers
   * notified must mark the change themselves.
   */
  public void setViewerResult(ViewerContextDefinitionResult viewerResult) {
    this.viewerResult = viewerResult;
  }

  public ViewerContextDefinitionResult getViewerResult() {
    return viewerResult;
  }

  /**
   * This returns null when there is no result or no container for this id, so callers must handle
   * null.
   */
  public ViewerContextInfo getViewerContext() {
    ViewerContextInfo vci = null;

    if (viewerResult != null
        && viewerResult.getContainers() != null
        && viewerResult.getContainers().containsKey(
            this.definitionId)) {
      vci = viewerResult.getContainers().get(this.definitionId);
    }

    return vci;
  }

  public void setIndexActive(boolean indexActive) {
    this.indexActive = indexActive;
  }

  public boolean isIndexActive() {
    return indexActive;
  }

  public void setBmMaxWidth(int bmMaxWidth) {
    this.bmMaxWidth = bmMaxWidth;
  }

  public int getBmMaxWidth() {
    return bmMaxWidth;
  }

  public void setBmMaxHeight(int bmMaxHeight) {
    this.bmMaxHeight = bmMaxHeight;
  }

  public int getBmMaxHeight() {
    return bmMaxHeight;
  }

  @Override
  public void invalidateModel(boolean force) {

  }

  public void setSelectedId(String selectedId) {
    this.selectedId = selectedId;
  }

  public String getSelectedId() {
    return this.selectedId;
  }

  public void setSelectedItemPosition(int selectedItemPosition) {
    this.selectedItemPosition = selectedItemPosition;
  }

  public int getSelectedItemPosition() {
    return selectedItemPosition;
  }

  public boolean isPlayingSlideshow() {
    return playingSlideshow;
  }

  public void setPlayingSlideshow(boolean playingSlideshow) {
    this.playingSlideshow = playingSlideshow;
  }

}
