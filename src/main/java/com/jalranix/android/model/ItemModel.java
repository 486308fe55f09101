/*
 * Loads the definition of a single item from the server and keeps it in memory, with instances
 * looked up in the shared soft-reference map under "item-" plus the item id. On the network path,
 * the request goes to the interface model's item base URL with an itemid parameter. The JSON reply
 * is parsed into an ItemDefinitionResult, the raw JSON is written to this item's cache file, and
 * the result is recorded. The cache path parses that same file back. Both paths mark the model
 * changed on success, and invalidateModel drops the result and cache, optionally starting a fresh
 * load.
 */
package com.jalranix.android.model;

import android.util.Log;

import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.client.json.ItemDefinitionResult;
import com.jalranix.android.tasks.LoadModelTask;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.io.input.AutoCloseInputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A model to load and retrieve Item (file) data from a server.
 * 
 * Use {@link #getItemModel(InterfaceModel, String)} to get an instance of this model.
 * 
 * @see ContainerModel
 */
public class ItemModel extends Model {
	
	/**
	 * Source of the item base URL; it may be null or not yet loaded, which getAPIUrl tolerates.
	 */
	protected InterfaceModel ifModel;
	/**
	 * Sent as the itemid request parameter and used as the key into the parsed result's items map.
	 */
	protected String definitionId;
	
	/**
	 * Names the cache file that processCacheResult reads and processNetworkResult writes; built
	 * from type "item" and the id.
	 */
	private CacheFileIdentificator fileIdentificator;
	/**
	 * Null until a reply or cache file parses without error; setItemResult ignores null, so a
	 * failed parse keeps the previous result.
	 */
	private ItemDefinitionResult itemResult;
	
	// custom tag value for the UI (helps to connect an ItemModel with for example a View)
	private Object tag;

	private ItemModel(InterfaceModel ifModel, String definitionId) {
		this.ifModel = ifModel;
		this.definitionId = definitionId;
		this.fileIdentificator =  new CacheFileIdentificator(getDefinitionType(), definitionId);
	}
	
	/**
	 * Factory method returning an instance of this class, reusing a cached one if present.
	 * @param ifModel a valid interface model instance
	 * @param definitionId id of the item
	 * @return an instance of this class
	 * @throws IllegalArgumentException if definitionId is null or a top level container
	 */
	public static ItemModel getItemModel(InterfaceModel ifModel, String definitionId) {
		// ensure valid model instances
		clearInvalidInstances();
		
		// Null ids and ids that ContainerModel reports as top level are rejected before any
		// lookup, so no instance is made for them.
		if (definitionId == null || ContainerModel.isTopLevelContainer(definitionId)) {
			throw new IllegalArgumentException("definitionId cannot be: " + definitionId);
		}

		String identificator = "item-" + definitionId;
		ItemModel model = null;
		SoftReference<Model> wrModel = instances.get(identificator);
		
		
		// The soft reference may already have been cleared by the garbage collector, in which case
		// get() returns null and a new model is built below.
		if (wrModel != null) {
			model = (ItemModel)wrModel.get();
		}

		if (model == null) {
			model = new ItemModel(ifModel, definitionId);
			// Wrapped in a SoftReference, so the instance can be reclaimed under memory pressure
			// and rebuilt on a later call.
			instances.put(model.getIdentifier(), new SoftReference<Model>(model));
			Log.d(TAG, "Loading new model: " + model.getIdentifier());
		}

		return model;
	}

	@Override
	public String getAPIUrl() {
		String itemUrl = null;

		/*
		 * There may be no interface definition for the
		 * item endpoint yet. So avoid a NPE inside this method.
		 */
		if (ifModel != null && ifModel.getInterfaceResult() != null && ifModel.getInterfaceResult().getBaseUrls() != null) {
			// The two parts are joined with nothing in between: a server url S and item path P
			// yield exactly S followed by P.
			itemUrl = String.format("%1$s%2$s", serverUrl, ifModel.getInterfaceResult().getBaseUrls().getItem());
		}
		
		// Null while the interface definition or its base URLs are missing.
		return itemUrl;
	}

	@Override
	public Map<String, String> getParameters() {
		Map<String, String> parameters = new HashMap<String, String>(1);

		parameters.put("itemid", definitionId);

		return parameters;
	}

	@Override
	public String getDefinitionType() {
		return "item";
	}

	@Override
	public String getDefinitionId() {
		return this.definitionId;
	}
	
	@Override
	public boolean isLoadedInMemory() {
		// Requires a status as well as a result, so a result object without status does not count
		// as loaded.
		return itemResult != null && itemResult.getStatus() != null;
	}

	@Override
	public void processCacheResult() {
		File cache = getCacheFileIdentificator().getFile();

		// A missing file is reported as a cache error without any read attempt.
		if (cache != null && cache.exists()) {
			try {
				InputStream is = new AutoCloseInputStream( new AutoCloseInputStream(new FileInputStream(cache)));

				// try to parse
				String jsonString = IOUtils.toString(is);

				if(jsonString == null){
					cacheResultType = CacheResultType.SC_ERROR;
				}else{
					JSONObject json = new JSONObject(jsonString);
					ItemDefinitionResult result = ItemDefinitionResult.valueOf(json);

					// Only a result whose status reports no error is adopted; otherwise the
					// previous itemResult stays and the cache counts as failed.
					if (result  != null && !result.getStatus().isHasError()) {
						setItemResult(result);
						cacheResultType = CacheResultType.SC_OK;
						modelResultType = ModelResult.SUCCESS;
						// Only marks the model changed; no observers are notified in this method.
						setChanged();
					}
					else{
						cacheResultType = CacheResultType.SC_ERROR;
					}
				}
			} catch (JSONException e) {
				Log.e(TAG, "Error while parsing json from cache for: " + this.getClass().getName() + " == " + e.getMessage());
				cacheResultType = CacheResultType.SC_ERROR;
			}catch (IOException e2){
				cacheResultType = CacheResultType.SC_ERROR;
				e2.printStackTrace();
			}
		} else {
			cacheResultType = CacheResultType.SC_ERROR;
		}
	}
	
	@Override
	public void processNetworkResult(InputStream is) {
		super.processNetworkResult(is);
		ItemDefinitionResult result;
		
		// If the retry flag is set after the superclass handling, it is consumed here and the
		// reply is not parsed.
		if (tryAgain.compareAndSet(true, false))
			return;
		
		// Only SC_OK is handled; any other type skips to the final flag clear with
		// networkResultType left unchanged.
		switch (this.networkResultType) {
			case SC_OK:
				// reset the error counter
				networkErrorCounter = 0;
				
				try {
					String jsonString = IOUtils.toString(is);

					if(jsonString == null){
						networkResultType = NetworkResultType.SC_ERROR;
						tryAgain.set(false);
						return;
					}else{
						JSONObject json = new JSONObject(jsonString);
						result = ItemDefinitionResult.valueOf(json);
						
						if(result == null){
							networkResultType = NetworkResultType.SC_ERROR;
							tryAgain.set(false);
							return;
						}
						
						// When handleErrorStatus returns true, tryAgain stays true because the
						// return skips the clear at the end; otherwise the request is marked
						// failed.
						if(result.getStatus().isHasError()){
							if(handleErrorStatus(result.getStatus()))
								tryAgain.set(true);
							else{
								networkResultType = NetworkResultType.SC_ERROR;
								tryAgain.set(false);
							}
							
							return;
						}
					}
					
					// The raw JSON string is stored, so processCacheResult can later parse it the
					// same way; a failed file write is only logged and the cache metadata is still
					// saved.
					if (cacheEnabled) {
						cacheResult.setDefinitionType(getDefinitionType());
						cacheResult.setDefinitionId(getDefinitionId());
						
						try {
							// save the raw json to the cache file
							CacheManager.saveToFile(new ByteArrayInputStream(jsonString.getBytes()), fileIdentificator.getFile());
						} catch (IOException e) {
				        	Log.e(TAG, "Unable to save cache file: " + fileIdentificator.getFile().getAbsolutePath() + " " + e.getMessage());
						} 
						
						CacheManager.saveResultToCache(fileIdentificator, cacheResult);
					}
					
					// set result data
					setItemResult(result);
					
					setNetworkResultType(NetworkResultType.SC_OK);
					modelResultType = ModelResult.SUCCESS;
					setChanged();
				} catch (JSONException e) {
					Log.e(TAG, "Error while parsing json for: " + this.getClass().getName() + " == " + e.getMessage());
					networkResultType = NetworkResultType.SC_ERROR;
				} catch(FileNotFoundException e1){
					Log.e(TAG, "Temp file could not be read: " + this.getClass().getName() + " == " + e1.getMessage());
					networkResultType = NetworkResultType.SC_ERROR;
				}catch (IllegalStateException e1) {
					networkResultType = NetworkResultType.SC_ERROR;
					e1.printStackTrace();
				} catch (IOException e1) {
					networkResultType = NetworkResultType.SC_ERROR;
					e1.printStackTrace();
				}
		}
		
		// Every path that reaches the end leaves no pending retry.
		tryAgain.set(false);
	}
	
	public void setItemResult(ItemDefinitionResult itemResult) {
		if (itemResult != null) {
			this.itemResult = itemResult;
		}
	}
	
	public synchronized ItemDefinitionResult getItemResult() {
		return this.itemResult;
	}
	
	/**
	 * Returns null when nothing is loaded or when the items map has no entry for this id.
	 */
	public ItemDefinition getItemDefinition() {
		ItemDefinition id =null;
		
		if(itemResult != null)
			id = this.itemResult.getItems().get(definitionId);
		
		return id;
	}
	
	/**
	 * @return the custom tag object
	 */
	public Object getTag() {
		return tag;
	}

	/**
	 * @param tag to set to this model
	 */
	public void setTag(Object tag) {
		this.tag = tag;
	}
	
	@Override
	public void invalidateModel(boolean reloadDataImmediately) {
		// Clearing the result makes isLoadedInMemory false until a later load succeeds.
		this.itemResult = null;
		resetModelCache();
		
	    if (reloadDataImmediately) {
			LoadModelTask loader = new LoadModelTask(this);
			loader.execute();
		}
	}
}
