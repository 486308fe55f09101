/*
 * Loads one container definition by id, from a JSON cache file or from a network response, into a
 * ContainerDefinitionResult and marks the model changed. Instances are reused per id through the
 * soft-reference registry inherited from Model, so callers go through getContainerModel. Both load
 * paths read the whole JSON into bytes and parse it twice: once with a streaming Jackson parser
 * for the container data, and once as an org.json object for the item definition, which top-level
 * containers lack. After a successful network load the cache file is rewritten, and items whose
 * lock flag changed get their item models invalidated.
 */
package com.jalranix.android.model;

import android.util.Log;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.Actions;
import com.jalranix.android.client.json.ContainerDefinitionResult;
import com.jalranix.android.client.json.ContainerInfo;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.client.json.ItemDefinitionResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ContainerModel extends Model {

    /**
     * Names matched case-insensitively by isTopLevelContainer, so "favorites" matches FAVORITES.
     */
    public enum Containers {
        FAVORITES, RECENT, PROJECTS, COMPUTER, LOCKED, LINKS, DASHBOARD, SEARCH;
    }

    public static final String FAVORITES = "favorites";

    public static final String RECENT = "recent";

    public static final String PROJECTS = "projects";

    public static final String COMPUTER = "computer";

    public static final String LOCKED = "locked";

    /**
     * Checks whether the id names one of the top level {@link Containers} (case insensitive)
     */
    public static boolean isTopLevelContainer(String containerId) {
        // Example: "Recent" gives true, while null or an id matching no constant gives false.
        boolean isTopLevel = false;
        if (containerId != null) {
            for (Containers c : Containers.values()) {
                if (containerId.equalsIgnoreCase(c.name())) {
                    isTopLevel = true;
                    break;
                }
            }
        }
        return isTopLevel;
    }

    /**
     * Locates this container's cache file from the type "container" and the definition id.
     */
    private CacheFileIdentificator fileIdentificator;

    protected String definitionId;

    protected ContainerDefinitionResult containerResult;

    protected InterfaceModel ifModel;

    /**
     * Rejects null or empty ids. containerResult starts without a status, so isLoadedInMemory
     * stays false until a load fills it.
     */
    protected ContainerModel(InterfaceModel ifModel, String definitionId) {
        if (definitionId == null || "".equals(definitionId)) {
            throw new IllegalArgumentException("definitionId cannot be null or empty");
        }
        this.ifModel = ifModel;
        this.definitionId = definitionId;
        this.containerResult = new ContainerDefinitionResult(definitionId);
        this.fileIdentificator = new CacheFileIdentificator(this.getDefinitionType(), definitionId);
    }

    /**
     * Drops cleared references first, then looks up "container-" plus the id. If the referent was
     * collected or never stored, a new model is built and registered under its getIdentifier().
     */
    public static ContainerModel getContainerModel(InterfaceModel ifModel, String definitionId) {

        clearInvalidInstances();

        ContainerModel model = null;
        String identificator = "container-" + definitionId;

        // Try to use existing instance
        SoftReference<Model> wrModel = instances.get(identificator);
        if (wrModel != null) {
        	model = (ContainerModel)wrModel.get();
        }

        // Create new
        if (model == null) {
            model = new ContainerModel(ifModel, definitionId);
            instances.put(model.getIdentifier(), new SoftReference<Model>(model));
            Log.d(Model.TAG, "Loading new model: " + model.getIdentifier());
        }

        return model;
    }

    @Override
    public String getAPIUrl() {
    	// Returns null until the interface model has base URLs. Otherwise it concatenates, e.g.
    	// server "S/" and container path "c" give "S/c".
    	if(ifModel == null || ifModel.getInterfaceResult() == null || ifModel.getInterfaceResult().getBaseUrls() == null){
    		return null;
    	}
    	return String.format("%1$s%2$s", Model.serverUrl, ifModel.getInterfaceResult().getBaseUrls().getContainer());
    }

    @Override
    public Map<String, String> getParameters() {
        // The container id is the only request parameter.
        Map<String, String> pars = new HashMap<String, String>(1);
        pars.put("containerid", this.definitionId);
        return pars;
    }

    @Override
    public String getDefinitionType() {
        return "container";
    }

    @Override
    public String getDefinitionId() {
        return this.definitionId;
    }

    @Override
    public boolean isLoadedInMemory() {
        // The status is filled when a load copies a result in through setAllFields.
        return (this.containerResult.getStatus() != null);
    }

    @Override
    public void processCacheResult() {

        // Try to get result objects from cache
        File cache = this.getCacheFileIdentificator().getFile();
        if (cache != null && cache.exists()) {
            try {
                long jsonreadtime = System.currentTimeMillis();
                JsonFactory factory = new JsonFactory();
                InputStream inputStream = new FileInputStream(cache); 
                // The whole file is held in memory because the same bytes are parsed twice below.
                byte[] jsonBytes = IOUtils.toByteArray(inputStream);  
                inputStream.close();
                JsonParser parser = factory.createJsonParser(jsonBytes);
                parser.nextToken();
                ContainerDefinitionResult result = ContainerDefinitionResult.valueOf(parser);
                parser.close();
                // The item definition is taken before the status check, so it is kept even when
                // the container status reports an error.
                setItemDefinitionResult(parseItemDefinition(jsonBytes));
                long objectreadtime = System.currentTimeMillis();
                Log.d(TAG, "CACHE: Execution time: toobject - " + (objectreadtime - jsonreadtime));

                // Check for error
                if (result != null && result.getStatus() != null && result.getStatus().isHasError() == false) {

                    // Set fields
                    this.containerResult.setAllFields(result.getStatus(), result.getContainers());

                    this.cacheResultType = CacheResultType.SC_OK;
                    this.modelResultType = ModelResult.SUCCESS;
                    this.setChanged();
                } else {
                    this.cacheResultType = CacheResultType.SC_ERROR;
                }
            } catch (IOException e) {
                this.cacheResultType = CacheResultType.SC_ERROR;
                e.printStackTrace();
            } catch (JSONException e) {
                this.cacheResultType = CacheResultType.SC_ERROR;
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // ignored
            }
        } else {
            this.cacheResultType = CacheResultType.SC_ERROR;
        }

    }

    @Override
    public void processNetworkResult(InputStream inputStream) {

        // The base class sets networkResultType; only SC_OK is handled here, and other outcomes
        // leave the model's data untouched.
        super.processNetworkResult(inputStream);

        switch (this.networkResultType) {

        case SC_OK:
            this.networkErrorCounter = 0;
            try {
            	
            	// Read fully so one response can feed both the streaming parser and the org.json
            	// item-definition parse.
            	byte[] jsonBytes = IOUtils.toByteArray(inputStream);

            	// Processing data
                long jsonreadtime = System.currentTimeMillis();
                JsonFactory factory = new JsonFactory();
                JsonParser parser = factory.createJsonParser(jsonBytes);
                parser.nextToken();
                ContainerDefinitionResult result = ContainerDefinitionResult.valueOf(parser);
                parser.close();	
                long objectreadtime = System.currentTimeMillis();
                Log.d(TAG, "NETWORK: Execution time: toobject - " + (objectreadtime - jsonreadtime));
                
                // A null result stops retries without changing the network result type.
                if (result == null) {
                    this.tryAgain.set(false);
                } else if (result.getStatus().isHasError()) {
                    // handleErrorStatus decides whether the error is recoverable; if so, tryAgain
                    // asks the caller to repeat the request.
                    if (this.handleErrorStatus(result.getStatus())) {
                        this.tryAgain.set(true);
                    } else {
                        // error
                        this.setNetworkResultType(NetworkResultType.SC_ERROR);
                        this.tryAgain.set(false);
                    }
                } else if (result.getContainers() == null || result.getContainers().size() == 0) {
                    // no container definition in server result
                    this.tryAgain.set(false);
                    // A result with no containers at all is reported as not found.
                    this.setNetworkResultType(NetworkResultType.SC_NOT_FOUND);
                } else {
                	
                	// The item definition is taken from the same bytes, under the "containers"
                	// key, before the cache is written, so that the cache keeps its actions.
                	setItemDefinitionResult(parseItemDefinition(jsonBytes));
                	if (this.cacheEnabled) {
                        // Runs before containerResult is overwritten below, because it compares
                        // the network items against the items currently held.
                        this.checkChangedLockValues(result);
                        // communication is OK
                        // cache result
                        this.cacheResult.setDefinitionType(this.getDefinitionType());
                        this.cacheResult.setDefinitionId(this.getDefinitionId());

                        File file = this.fileIdentificator.getFile();
                        if (file != null) {
                        	JsonFactory f = new JsonFactory();
                        	JsonGenerator g = null;
                        	
						    	try {
						    		
						    		g = f.createGenerator(file, JsonEncoding.UTF8);
						    		try {
										// With no item definition for this id the chained getters
										// throw NullPointerException, and the catch below writes
										// the cache without actions.
										if (itemDefinitionResult.getItemDefinition(definitionId).getActions() instanceof Actions) {
											Actions actions = (Actions) itemDefinitionResult.getItemDefinition(definitionId).getActions(); 
											ContainerDefinitionResult.writeJson(g, result, actions);
										}
										else {
											ContainerDefinitionResult.writeJson(g, result);
										}
									} catch (NullPointerException e) {
										// no item definition available - write without actions
										ContainerDefinitionResult.writeJson(g, result); 
									}
						    		// Closing the generator flushes the JSON into the file.
						    		g.close();
						    	} catch (IOException e) {
									Log.e(TAG, "Unable to save cache file: " + file.getAbsolutePath() + " " + e.getMessage());
								}

                        	// Cache metadata is saved even when writing the JSON file failed,
                        	// since that IOException is only logged.
                        	CacheManager.saveResultToCache(this.fileIdentificator, 
                                this.cacheResult);
                        }
                    }

                    // The in-memory result is updated whether or not caching is enabled.
                    this.containerResult.setAllFields(result.getStatus(), result.getContainers());

                    this.modelResultType = ModelResult.SUCCESS;

                    this.tryAgain.set(false);
                    // Only marks the model changed; this method does not notify observers itself.
                    this.setChanged();
                }

            } catch (FileNotFoundException e) {
                Log.e(Model.TAG, "Temp file could not be read: " + this.getClass().getName()
                    + " == " + e.getMessage());
                // Any read or parse failure turns the successful network status into SC_ERROR,
                // leaving the previous data in place.
                this.networkResultType = NetworkResultType.SC_ERROR;
            } catch (IllegalStateException e) {
                this.networkResultType = NetworkResultType.SC_ERROR;
                e.printStackTrace();
            } catch (IOException e) {
                this.networkResultType = NetworkResultType.SC_ERROR;
                e.printStackTrace();
            } catch (JSONException e) {
                this.networkResultType = NetworkResultType.SC_ERROR;
                e.printStackTrace();
            }
            break;

        default:
            break;
        }

    }

    /**
     * Parses the item definition from the container json; top level containers have none.
     */
    private ItemDefinitionResult parseItemDefinition(byte[] jsonBytes) throws JSONException, IOException {
		// Top-level containers have no item definition; returning null makes
		// setItemDefinitionResult keep the earlier one.
		if (isTopLevelContainer(definitionId)) {
			return null;
		} 
    	
    	// Decodes the bytes as UTF-8 and reads the item definition stored under the "containers"
    	// key.
    	return ItemDefinitionResult.valueOf(
				new JSONObject(
						new String(jsonBytes,"utf-8")), "containers");
    }
    
    private void checkChangedLockValues(ContainerDefinitionResult result) {
    	// Maps each cached item id to its locked flag, then walks the network items of this
    	// container. Ids present on only one side are ignored.
    	HashMap<String, Boolean> checkLockChanged = new HashMap<String, Boolean>(this.getContainerInfo().getData().size());
    	
    	//Save id and lockedValue in HashMap
    	for (DataItem cachedValues : this.getContainerInfo().getData()) {
			checkLockChanged.put(cachedValues.getId(), cachedValues.isLocked());
    	}
    	
    	if (result.getContainers().get(definitionId).getData() != null) {
    	
    		Iterator<DataItem> iterator = result.getContainers().get(definitionId).getData().iterator();
    		while (iterator.hasNext()) {
    			DataItem networkDataItem = iterator.next();
    			
    			if (checkLockChanged.containsKey(networkDataItem.getId())){
    				boolean CachedLockedValue = checkLockChanged.get(networkDataItem.getId());
    					
    				// if the lock value differs between cache and network, invalidate the ItemModel
    				// and preload its menu again
    				if (!CachedLockedValue == networkDataItem.isLocked()) {
    					Log.w(TAG,networkDataItem.getId() + " lock is changed");
    					ItemModel.getItemModel(ifModel, networkDataItem.getId()).invalidateModel(false);
    					app.addMenuToPreload(networkDataItem.getId());
    				}
    			}
    		}
    	}
    }

    /**
     * 
     * @param containerResult the containerResult to set
     */
    public void setContainerResult(ContainerDefinitionResult containerResult) {
        // Replaces the whole result object; getContainerInfo and isLoadedInMemory then read from
        // the new one.
        this.containerResult = containerResult;
    }

    /**
     * @return the containerResult
     */
    public ContainerDefinitionResult getContainerResult() {
        return this.containerResult;
    }
    
    public ContainerInfo getContainerInfo() {
        // Returns null when the result's map holds no entry for this id.
        return this.containerResult.getContainers().get(this.definitionId);
    }
    
    /**
	 * Removes the item with the given id and rewrites the cache file.
	 */
	public void removeFileWithId(String id) {

		// id must not be null. Removal edits the list inside containerResult, so memory changes
		// too; only the first matching item goes, and the file is rewritten only if one was found.
		ContainerInfo info = this.getContainerInfo();
		if (info != null) {
			List<DataItem> items = info.getData();

			DataItem item2Remove = null;
			for (DataItem item : items) {
				if (id.equals(item.getId())) {
					item2Remove = item;
					break;
				}
			}

			if (item2Remove != null) {
				items.remove(item2Remove);

				File file = this.fileIdentificator.getFile();
				if (file != null) {
					
					try {
						JsonFactory f = new JsonFactory();
						
						JsonGenerator g = f.createGenerator(file, JsonEncoding.UTF8);
						
						// Actions are written only when an item definition for this id exists and
						// its actions are an Actions instance.
						if (itemDefinitionResult != null && itemDefinitionResult.getItemDefinition(definitionId) != null
								&& itemDefinitionResult.getItemDefinition(definitionId).getActions() instanceof Actions) {
							ContainerDefinitionResult.writeJson(g, this.containerResult,
									(Actions) itemDefinitionResult.getItemDefinition(definitionId).getActions());
						} else {
							ContainerDefinitionResult.writeJson(g, this.containerResult);
						}
						
						g.close();
					} catch (IOException e) {
						Log.e(TAG, "Unable to save cache file: " + file.getAbsolutePath() + " " + e.getMessage());
					}
					
				}
			}
		}
	}

    /**
     * Containers do nothing on invalidation, and askServer is ignored.
     */
    @Override
    public void invalidateModel(boolean askServer) {
    }
    
    
    public ItemDefinitionResult getItemDefinitionResult() {
		return itemDefinitionResult;
	}

	/**
	 * Null is ignored, so a top-level container or a missing definition never clears an earlier
	 * one.
	 */
	private void setItemDefinitionResult(ItemDefinitionResult itemDefinitionResult) {
		if( itemDefinitionResult != null ){
			this.itemDefinitionResult = itemDefinitionResult;
		}
	}
	
	private ItemDefinitionResult itemDefinitionResult;

	
}
