/*
 * Polls the server for the conversion state of one video, using a status path that is given
 * directly or taken from a VideoDAO and appended to serverUrl. The model has no cache side:
 * isLoadedInMemory is false and the cache hook does nothing. loadModel repeats the request while
 * tryAgain is set and then notifies LOAD_FINISHED, and processNetworkResult lets the base class
 * rule on retries, parsing the JSON body into a VideoConversion only for a final SC_OK answer.
 */
package com.jalranix.android.model;

import android.util.Log;

import com.jalranix.android.client.json.VideoConversion;
import com.jalranix.android.dao.VideoDAO;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoConversionModel extends Model {
    
    private String definitionId;
    private VideoConversion conversionState;
    private String conversionStateUrl;
    private String mime;
    private String label;
    private String contentToStreamUrl;
    private VideoDAO mVideoDAO;
    
    public VideoConversionModel(String url, String mime, String label, String converseUrl)
    {
        conversionStateUrl = url;
        this.mime = mime;
        this.label = label;
        this.contentToStreamUrl = converseUrl;
    }
    
    /**
     * Copies the status URL, mime, label and stream URL from the DAO at construction, and keeps
     * the DAO for getVideoDAO.
     */
    public VideoConversionModel(VideoDAO videoDAO) {
    	
    	this.conversionStateUrl = videoDAO.getVideoConversionStatus();
        this.mime = videoDAO.getMime();
        this.label = videoDAO.getLabel();
        this.contentToStreamUrl = videoDAO.getConverseUrl();
    	this.mVideoDAO = videoDAO;
	}

	/**
	 * Neither constructor sets the id, so getDefinitionId returns null until this is called.
	 */
	public void setDefinitionid(String id) {
        definitionId = id;
    }
    
    @Override
    public String getAPIUrl() {
        
        // serverUrl must already be set; a null part appears as the text null.
        String finalUrl = String.format("%1$s%2$s", serverUrl, conversionStateUrl);
        
        return finalUrl;
    }

    @Override
    public boolean isLoadedInMemory() {
        return false;
    }
    
    @Override
    public boolean loadModel() {
        // Without a data connection no request is made, yet observers still get LOAD_FINISHED with
        // the previous state.
        if (connectionState.isDataConnectionAvailable()) {
            do {
                Log.d(TAG, "Getting conversion status: " + getAPIUrl());
                loadModelFromNetwork();
            } while (tryAgain.compareAndSet(true, false));
        }
        setChanged();                                        
        notifyObservers(UpdateType.LOAD_FINISHED);
        return true;
    }

    @Override
    public void processNetworkResult(InputStream is) {
        // The base handler decides on retry. The flag is only read here and left set for loadModel, so the
        // body is parsed only when no retry was asked for.
        super.processNetworkResult(is);
        if(!tryAgain.get()) {
        
            switch(networkResultType) {
            
                case SC_OK:
                    networkErrorCounter = 0;
                    try {
                        
						String jsonString = IOUtils.toString(is);
                        JSONObject json = new JSONObject(jsonString);
                        VideoConversion convState = VideoConversion.valueOf(json);
                        conversionState = convState;
                        //parse result if status is OK
                        modelResultType = ModelResult.SUCCESS;
                        
                    } catch (JSONException jsonE) {
                            
                            Log.e(TAG, "Error while parsing json for: " + getClass().getName() + " == " + jsonE.getMessage());
                            // A malformed body is recorded as SC_ERROR; no retry follows, since
                            // the base handler already cleared tryAgain for SC_OK.
                            setNetworkResultType(NetworkResultType.SC_ERROR);
                            modelResultType = ModelResult.ERROR;
                        
                    } catch (IOException e) {
                        e.printStackTrace();
                        modelResultType = ModelResult.ERROR;
                    }
                break;
                // Any other final result, including SC_NOT_MODIFIED or the SC_UNREACHABLE that the
                // base class sets after three errors, is recorded as SC_ERROR.
                default:
                    setNetworkResultType(NetworkResultType.SC_ERROR);
                    modelResultType = ModelResult.ERROR;
            }
            tryAgain.set(false);
        }
    }
    
    public VideoConversion getConversionResult() {
        return conversionState;
    }
    
    public void setConversionResult(VideoConversion conversionResult) {
        // Only marks the model changed, so observers learn of it at the next notifyObservers.
        this.conversionState = conversionResult;
        setChanged();
    }

    
    @Override
    public String getDefinitionType() {
        // With a null type, getIdentifier yields "null-" followed by the id.
        return null;
    }

    @Override
    public Map<String, String> getParameters() {
        return null;
    }

    @Override
    public void invalidateModel(boolean clearData) {

    }

    @Override
    public String getDefinitionId() {
        return definitionId;
    }

    @Override
    public void processCacheResult() {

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

	public VideoDAO getVideoDAO() {
		
		return mVideoDAO;
	}

	public void setVideoDAO(VideoDAO videoDAO) {

		this.mVideoDAO = videoDAO;
	}
}
