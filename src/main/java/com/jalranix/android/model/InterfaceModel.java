/*
 * Holds the app-wide interface definition: base URLs, capabilities, tabs with their segments, one
 * navigation stack per tab and the active tab id. One shared instance is kept in the inherited
 * soft-reference registry. Data arrives only from the cache file in loadModel, or from
 * updateResult, which also writes that file. Both pass through prepareInterfaceModel, which
 * rebuilds the tab maps, view stacks, scribble flag and Policies. Concurrent loadModel calls share
 * the inherited loading flag: one thread reads the cache while the others wait on a condition
 * until it finishes.
 */
package com.jalranix.android.model;

import android.util.Log;
import android.util.Pair;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.json.InterfaceDefinitionResult;
import com.jalranix.android.client.json.TabInfo;
import com.jalranix.android.util.Policies;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import org.apache.commons.io.input.AutoCloseInputStream;

public class InterfaceModel extends Model {
	
	public static final String SCRIBBLE_EDITOR = "scribbleeditor";
	
    private boolean isLinksAvailable;


	
	/**
	 * Top-level tabs and their segments keyed by id, in insertion order; spinnerTabs holds only
	 * the top-level ones.
	 */
	private LinkedHashMap<String, TabInfo> tabs;

    private LinkedHashMap<String, TabInfo> spinnerTabs;

    /**
     * Per tab or segment id, a stack of (id, label) pairs; each new stack is seeded with that
     * tab's own pair.
     */
    private HashMap<String, Stack<Pair<String, String>>> viewStacks;

    private String activeTabId;

    /** Whether the scribble editor is available */
    private boolean scribbleAvailable;

    private final CacheFileIdentificator fileIdentificator;

    private InterfaceDefinitionResult interfaceResult;

    private InterfaceModel() {
    	this.tabs = new LinkedHashMap<String, TabInfo>();
    	this.spinnerTabs = new LinkedHashMap<String, TabInfo>();
    	this.viewStacks = new HashMap<String, Stack<Pair<String, String>>>();
        scribbleAvailable = true;
        this.fileIdentificator = new CacheFileIdentificator(getDefinitionType(), getDefinitionId());

        this.interfaceResult = new InterfaceDefinitionResult();
    }

    public static InterfaceModel getInterfaceModel() {

    	clearInvalidInstances();

        InterfaceModel model = null;
        // The key carries no id suffix, so all callers share a single instance.
        String identificator = "interface-";

        // Try to use existing instance
        SoftReference<Model> wrModel = instances.get(identificator);
        if(wrModel != null){
        	model = (InterfaceModel)wrModel.get();
        }

        // Create new
        if (model == null) {
            model = new InterfaceModel();
            instances.put(model.getIdentifier(), new SoftReference<Model>(model));
            Log.d(Model.TAG, "Loading new model: " + identificator);
        }

        return model;
    }

    @Override
    public String getAPIUrl() {
        // loadModel below reads only the cache and never calls this.
        throw new IllegalStateException("InterfaceModel is not loaded from network anymore [protocol 104]");
    }

    @Override
    public Map<String, String> getParameters() {
        return null;
    }


    /**
     * Loads the model from memory or the file cache only; the network is not used.
     */
    @Override
    public boolean loadModel() {
        // When already loaded, observers hear FROM_MEMORY_CACHE and nothing else runs, not even
        // LOAD_FINISHED.
        if (this.isLoadedInMemory()) {
            this.setChanged();
            this.notifyObservers(UpdateType.FROM_MEMORY_CACHE);
        } else {
            Log.d(TAG, "loadModel: " + getIdentifier());
            // Only the thread that flips loading from false to true reads the cache; every other
            // caller takes the waiting branch.
            if (this.loading.compareAndSet(false, true)) {
                Log.d(TAG, "loadModel - really loading model: " + getIdentifier());
                // Reset so the results below describe this attempt only.
                this.cacheResultType = CacheResultType.SC_UNDEFINED;
                this.networkResultType = NetworkResultType.SC_UNDEFINED;

                if (this.cacheEnabled) {
                    CacheManager.getModelFromCache(this);
                    this.processCacheResult();
                    if (this.cacheResultType == CacheResultType.SC_OK) {
                        this.setChanged();
                        this.notifyObservers(UpdateType.FROM_FILE_CACHE);
                    }
                }

                Log.d(TAG, "NW load finished " + this.getIdentifier() + " CacheResult: "
                    + this.cacheResultType.toString() + " NetworkResult: " + this.getNetworkResultType().toString());

                // No network request is made here, so without a usable cache the network type
                // stays SC_UNDEFINED and the model is marked offline-unavailable.
                if (this.cacheResultType == CacheResultType.SC_UNDEFINED
                    || this.cacheResultType == CacheResultType.SC_ERROR) {
                    if (this.networkResultType == NetworkResultType.SC_UNREACHABLE
                        || this.networkResultType == NetworkResultType.SC_UNDEFINED) {
                        this.modelResultType = ModelResult.OFFLINE_UNAVAILABLE;
                    }
                }

                // loading is cleared before signalling under the lock, so waiters re-checking the
                // flag in their loop see false and leave.
                this.loading.set(false);
                try {
                	this.loadingLock.lock();
                    this.waitingForFinishLoad.signalAll();
                } finally {
                	this.loadingLock.unlock();
                }
            } else {
                Log.d(TAG, "loadModel - someone else is loading model: " + getIdentifier());
                try {
                	this.loadingLock.lock();
                    // The loop re-checks after each wakeup. An interrupt ends the wait early, and
                    // completion is still reported below.
                    while (this.loading.get()) {
                        Log.w(TAG, "Waiting for another thread to load " + this.getIdentifier());
                        this.waitingForFinishLoad.await();
                    }
                } catch (InterruptedException e) {
                    Log.e(TAG, "Interrupted waiting for another thread to finish load "
                        + this.getIdentifier());
                } finally {
                	this.loadingLock.unlock();
                }
            }

            Log.d(TAG, "Load finished " + this.getIdentifier() + " CacheResult: "
                + this.cacheResultType.toString() + " NetworkResult: " + this.getNetworkResultType().toString());

            // The loading thread and every waiter each send LOAD_FINISHED.
            this.setChanged();
            this.notifyObservers(UpdateType.LOAD_FINISHED);
        }
        return true;
    }


    @Override
    public boolean isLoadedInMemory() {

        		// Base URLs are the marker of a loaded interface, matching the check in
        		// processCacheResult.
        		return (this.interfaceResult.getBaseUrls() != null);
        	
    }

    @Override
    public void processCacheResult() {

        // Try to get result objects from cache
        File cache = this.getCacheFileIdentificator().getFile();
        if (cache != null && cache.exists()) {
            try {
                long jsonreadtime = System.currentTimeMillis();
                JsonFactory factory = new JsonFactory();
                // AutoCloseInputStream closes the file once the parser reads to its end.
                JsonParser parser = factory.createJsonParser(new AutoCloseInputStream(new FileInputStream(cache)));
                parser.nextToken();
                InterfaceDefinitionResult result = InterfaceDefinitionResult.valueOf(parser);
                parser.close();
                long objectreadtime = System.currentTimeMillis();
                Log.d(TAG, "CACHE: Execution time: toobject - " + (objectreadtime - jsonreadtime));
                
                // Check for error
                if (result != null && result.getBaseUrls() != null){
                    // A cached result counts only when it has base URLs; anything else is an error
                    // and the cache is not applied.
                    this.prepareInterfaceModel(result);
                    this.cacheResultType = CacheResultType.SC_OK;
                    this.modelResultType = ModelResult.SUCCESS;
                    this.setChanged();
                } else {
                    this.cacheResultType = CacheResultType.SC_ERROR;
                }
            } catch (IOException e) {
                this.cacheResultType = CacheResultType.SC_ERROR;
                e.printStackTrace();
            }
        } else {
            this.cacheResultType = CacheResultType.SC_ERROR;
        }

    }

    /**
     * @return the activeViewStack
     */
    public synchronized Stack<Pair<String, String>> getActiveViewStack() {
    	// Null when no tab is active or the active id has no stack.
    	TabInfo tab = this.getActiveTab();
    	Stack<Pair<String, String>> s = tab == null ? null : viewStacks.get(tab.getId());
        return s;
    }

    /**
     * @return the interfaceResult
     */
    public InterfaceDefinitionResult getInterfaceResult() {
        return interfaceResult;
    }

    /**
     * @param activeTabId the activeTabId to set
     */
    public synchronized void setActiveTabId(String activeTabId) {
        this.activeTabId = activeTabId;
    }

    /**
     * @return the activeTabId
     */
    public synchronized String getActiveTabId() {
        return activeTabId;
    }

    /**
     * Get active Tab
     */
    public TabInfo getActiveTab() {
    	// Looks the active id up in tabs, which also holds segments, so a segment can be the
    	// active tab.
    	return this.interfaceResult == null || this.interfaceResult.getTabs() == null ?
                   null : this.tabs.get( this.getActiveTabId());
    }

    @Override
    public String getDefinitionType() {
        return "interface";
    }

    @Override
    public String getDefinitionId() {
        return ""; 
    }


    @Override
    public void invalidateModel(boolean askServer) {
    }

    /**
     * Update model result and save it to the cache file
     */
    public synchronized void updateResult(InterfaceDefinitionResult result) {
    	
    	// builds tabs, view stacks and policies, as a read from the cache does
    	this.prepareInterfaceModel(result);

    	// Clear linksAvailable
    	this.isLinksAvailable = false;
    	
    	// The new result is written inside an outer JSON object. Failures, including an unset
    	// cache folder, are only logged, and the in-memory state stays updated.
    	if (this.cacheEnabled) {
    		try {
            	JsonFactory factory = new JsonFactory();
            	File file = fileIdentificator.getFile();
            	if (file == null) {
            		throw new IOException("Cache folders not initialized");
            	}
				JsonGenerator g = factory.createGenerator(file, JsonEncoding.UTF8);
				
				g.writeStartObject();
				InterfaceDefinitionResult.writeJson(g, result);
				g.writeEndObject();
				
				g.close(); 
            } catch (IOException e) {
                Log.e(TAG, "Unable to save cache file for interface " + e.getMessage());
            }
    	}
    }

    /**
     * Stores the result and builds tabs, spinner tabs and missing view stacks from it
     */
    private synchronized void prepareInterfaceModel(InterfaceDefinitionResult result) {
        // Assigned first, so isLoadedInMemory turns true as soon as a result with base URLs is
        // applied.
        this.interfaceResult = result;
        this.setScribbleAvailable(this.parseScribbleValue(result.getCapabilities()));

        // init policies
        Policies.init(result.getCapabilities());

        // prepare list with all TAB ids
        List<Pair<String, String>> currentTabIds = new ArrayList<Pair<String, String>>();

        // tabs and spinnerTabs are only added to, so ids missing from a newer result remain;
        // existing view stacks are kept, so navigation survives a refresh.
        if (result != null) {
        	//Add just for spinner
            for (TabInfo tab : result.getTabs().values()) {
            	spinnerTabs.put(tab.getId(), tab);
            	currentTabIds.add(Pair.create(tab.getId(), tab.getLabel()));
            	
            	this.tabs.put(tab.getId(), tab);
            	
            	// Extract Sub-segments
            	if (tab.getSegments() != null && tab.getSegments().size() > 0) {
            		for (TabInfo segment : tab.getSegments().values()) {
            			currentTabIds.add(Pair.create(segment.getId(), segment.getLabel()));
                    	this.tabs.put(segment.getId(), segment);
                    }
            	}
            }
                        

            // loop over current tabs and create missing view stacks
            Stack<Pair<String, String> > stack;
            for (Pair<String, String> tabid : currentTabIds) {
                stack = this.viewStacks.get(tabid.first);
                if (stack == null) {
                    // stack doesn't exist - create it
                	Stack<Pair<String, String>> initialStack = new Stack<Pair<String, String>>();
                	// A new stack starts with the tab's own (id, label) pair as its root view.
                	initialStack.push(tabid);
                    this.viewStacks.put(tabid.first, initialStack);
                }
            }
        }
    }


	/**
	 * @return the tabs
	 */
	public HashMap<String, TabInfo> getTabs() {
		// Returns the live map, so callers' changes affect this model.
		return tabs;
	}

	public HashMap<String, Stack<Pair<String, String>>> getViewStacks() {
		return viewStacks;
	}

	/**
     * Parse capabilities for {@link InterfaceModel#scribbleAvailable} value, defaults to true
     */
    private boolean parseScribbleValue(Hashtable<String, String> capabilities) {
    	// Example: "false" gives false, "TRUE" gives true, and any other text gives false; missing
    	// capabilities or key give true.
    	if ((capabilities != null) && (capabilities.get(SCRIBBLE_EDITOR) != null)) {
    		return Boolean.parseBoolean(capabilities.get(SCRIBBLE_EDITOR));
    	}
		return true;
    }
    

    /**
     * Determine if scribble is available
     */
    public boolean isScribbleAvailable() {
        return scribbleAvailable;
    }

    /** 
     * Update status if scribble is available
     * 
     * @param isAvaialble
     */
    public void setScribbleAvailable(boolean isAvaialble) {
        this.scribbleAvailable = isAvaialble;
    }

	/**
	 * @return the isLinksAvailable
	 */
	public boolean isLinksAvailable() {
		return isLinksAvailable;
	}

	/**
	 * Not thread safe
	 *  
	 * @param isLinksAvailable the isLinksAvailable to set
	 */
	public void setLinksAvailable(boolean isLinksAvailable) {
		this.isLinksAvailable = isLinksAvailable;
	}

	/**
	 * @return the spinnerTabs
	 */
	public Map<String, TabInfo> getSpinnerTabs() {
		return spinnerTabs;
	}

	/**
	 * @param spinnerTabs the spinnerTabs to set
	 */
	public void setSpinnerTabs(LinkedHashMap<String, TabInfo> spinnerTabs) {
		// Replaces the map; the next prepareInterfaceModel adds its tabs into the new one.
		this.spinnerTabs = spinnerTabs;
	}
	
}
