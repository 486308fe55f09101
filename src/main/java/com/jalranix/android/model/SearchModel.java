/*
 * Runs searches against the server's search URL as one shared container model. getSearchModel
 * hands out the instance kept in the static registry, callers replace its query parameters, and
 * loadModel sends the request, repeating it while processNetworkResult asks for a retry. Parsed
 * containers go into the inherited containerResult, and observers then hear LOAD_FINISHED. Unlike
 * the base load, there is no loading guard, no file-cache read and no retry budget.
 */
package com.jalranix.android.model;

import android.util.Log;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.client.json.ContainerDefinitionResult;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

public class SearchModel extends ContainerModel { 
	
	private HashMap<String, String> queryParams;
	
	public SearchModel(InterfaceModel ifModel, HashMap<String, String> queryParams) {
		super(ifModel, "search_result");
		this.queryParams = queryParams;
	}
	
	/**
	 * Reuses the live instance under the fixed key "search_result", so ifModel matters only when a
	 * new instance is made; a missing or collected instance is replaced by one with an empty
	 * "query" parameter.
	 */
	public static ContainerModel getSearchModel(InterfaceModel ifModel) {
		clearInvalidInstances();
		SearchModel search = null;
		String identificator = "search_result";
		SoftReference<Model> wrModel = instances.get(identificator);
        if(wrModel != null) {
            search = (SearchModel) wrModel.get();
        }
        if(search == null) {
        	HashMap<String, String> queryParams = new HashMap<String, String>();
        	queryParams.put("query", "");
        	search = new SearchModel(ifModel, queryParams);
        	instances.put(identificator, new SoftReference<Model>(search));
        	Log.d(TAG, "Loading new model: " + identificator);
        }
        return (ContainerModel)search;
	}
	
	public String getDefinitionType() {
		return "search_result";
	}
	
	@Override
	public String getAPIUrl() {

        String searchApiPath = ifModel.getInterfaceResult().getBaseUrls().getSearch();
        // Plain concatenation of serverUrl and the search path; a null part appears as the text
        // null.
        String url = String.format("%1$s%2$s", serverUrl, searchApiPath);
		return url;
	}
	
	public Map<String,String> getParameters() {
		return queryParams;
	}

	public void setParameters(HashMap<String, String> parameters) {
		queryParams = parameters;
	}
	
	@Override
	public boolean loadModel() {
		if(isLoadedInMemory()) {
			setChanged();
			notifyObservers(UpdateType.FROM_MEMORY_CACHE);
		}
		
		// Retries depend only on tryAgain; credentials are not checked and no counter limits the
		// loop.
		if (connectionState.isDataConnectionAvailable()) {
			do {
				loadModelFromNetwork();
			} while (tryAgain.compareAndSet(true, false));
		}
			
		 
		Log.d(TAG, getDefinitionType()+"-"+getDefinitionId() +" CacheResult: " + getCacheResultType().toString() +" NetworkResult: " + getNetworkResultType().toString());
		if((cacheResultType == CacheResultType.SC_UNDEFINED || cacheResultType == CacheResultType.SC_ERROR) 
				&& networkResultType == NetworkResultType.SC_UNDEFINED) {
			modelResultType = ModelResult.OFFLINE_UNAVAILABLE;
		}
		
		setChanged();										
		notifyObservers(UpdateType.LOAD_FINISHED);
		
		return true;
	}
	
	@Override
	public synchronized void processNetworkResult(InputStream is) {
		
		switch(networkResultType) {
		
			case SC_OK:
				networkErrorCounter = 0;
				
				try {
					
					JsonFactory f = new JsonFactory();
		            JsonParser jp = f.createJsonParser(is);
		           	
		            jp.nextToken();
		            ContainerDefinitionResult result = ContainerDefinitionResult.valueOf(jp);
		            jp.close();
		            
		            // An empty parse stops the loop and leaves modelResultType unchanged.
		            if(result == null) {
		            	tryAgain.set(false);
		            	return;
		            }
		            
					if (result.getStatus().isHasError()) {
						// The status carries an error here, so handleErrorStatus returns true only
						// after a successful relogin, which triggers a retry.
						if (handleErrorStatus(result.getStatus())) {
							tryAgain.set(true);
						} else {
							setNetworkResultType(NetworkResultType.SC_ERROR);
							tryAgain.set(false);
						}
						return;
					}
		            containerResult.setAllFields(result.getStatus(), result.getContainers());
					
					//parse result if status is OK
					modelResultType = ModelResult.SUCCESS;
					
				} catch (IllegalStateException e) {
					e.printStackTrace();
					modelResultType = ModelResult.ERROR;
				} catch (IOException e) {
					e.printStackTrace();
					modelResultType = ModelResult.ERROR;
				}
			break;
			// Any other result type ends the loop without a retry, including SC_ERROR, because the
			// base retry logic is not called.
			default:
		
		}
		tryAgain.set(false);
	}
}
