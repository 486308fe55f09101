/*
 * Provides the shared load cycle for API-backed models. loadModel takes the per-instance loading
 * flag and reads the file cache through CacheManager when cacheEnabled is set. It then calls
 * loadModelFromNetwork again and again while processNetworkResult asks for another try and the
 * retry budget, data connection and credentials allow it. Subclasses supply the URL, the identity
 * and the parsing hooks, and processNetworkResult turns each result type into the tryAgain
 * decision, counting errors and trying a relogin on SC_UNAUTHORIZED. Server address, credentials,
 * the cache switch and the instances registry are static and shared by every model, while flags,
 * counters and result types belong to each instance.
 */
package com.jalranix.android.model;

import android.util.Log;

import ch.boye.httpclientandroidlib.client.methods.HttpRequestBase;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.cache.CacheFileIdentificator;
import com.jalranix.android.client.cache.CacheManager;
import com.jalranix.android.client.cache.CacheResult;
import com.jalranix.android.client.json.LoginResult;
import com.jalranix.android.client.json.Status;
import com.jalranix.android.util.Util;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import ch.boye.httpclientandroidlib.HttpEntity;

/**
 * Base class for definitions loaded from the client API, optionally backed by the file cache.
 * <p>
 * Each load is tracked via {@link #cacheResultType}, {@link #networkResultType} and
 * {@link #modelResultType}. Observers are notified with an {@link UpdateType} when data
 * comes from memory, from the file cache, and when loading is finished.
 */
public abstract class Model extends Observable {
	/**
	 * Serves as the error-count limit in processNetworkResult and, doubled, as the retry budget in
	 * loadModel.
	 */
	public static final int MAX_NETWORK_ATTEMPTS = 3;
	public static final String CLIENT_API_BASE_PATH = "/clientapi";

	public static boolean cacheEnabled;
	public static String serverUrl = null;
	public static String acceptCertFromUrl = null;
	public static String clientApiPath = null;
	public static Integer protocolVersion = 107;
	public static ConnectionState connectionState = new ConnectionState();
	public static boolean resetAfterTeamSwitch;
	public static String clientType;
	public static AndroidApplication app; 
	protected static String username; 
	protected static String password;
    private static String userId;
    private static String guid;

    private static String currentTeamName;
	/**
	 * Registry of shared models keyed by an identifier string; soft references let unused models
	 * be collected, and clearInvalidInstances prunes the emptied entries.
	 */
	protected static final Map<String, SoftReference<Model>> instances = new ConcurrentHashMap<String, SoftReference<Model>>();
	
    /**
     * Held only while signalling waitingForFinishLoad at the end of loadModel; any code awaiting
     * that condition must hold this same lock.
     */
    protected final Lock loadingLock = new ReentrantLock();
    protected final Condition waitingForFinishLoad = loadingLock.newCondition();
    /**
     * Keeps two loads of one instance from overlapping: loadModel takes it with compareAndSet and
     * clears it at the end, and CancelRequestThread polls it to know when to stop.
     */
    protected final AtomicBoolean loading = new AtomicBoolean(false);
    /**
     * Set by cancelLoading and cleared by isCanceledLoading when that reads true, so each cancel
     * request is seen once.
     */
    protected final AtomicBoolean cancel = new AtomicBoolean(false);
    protected CacheFileIdentificator cacheFileIdentificator;
    /**
     * processNetworkResult sets this on every path, and the loop in loadModel consumes it with
     * compareAndSet(true, false); the cancel thread forces it false so that an aborted request is
     * not retried.
     */
    public final AtomicBoolean tryAgain = new AtomicBoolean(true);
    
	/**
	 * Reset to MAX_NETWORK_ATTEMPTS * 2 = 6 before each network loop, so the starting value 10 is
	 * replaced before it is read.
	 */
	protected final AtomicInteger tryAgainIncreaser = new AtomicInteger(10);
	
	protected CacheResult cacheResult;
	protected CacheResultType cacheResultType = CacheResultType.SC_UNDEFINED;
	protected HashMap<String, String> headers = new HashMap<String, String>();
	protected NetworkResultType networkResultType = NetworkResultType.SC_UNDEFINED;
	
	/**
	 * Counts consecutive SC_ERROR or SC_NOT_MODIFIED results; it is not reset when a load starts,
	 * only by the reset branches of processNetworkResult.
	 */
	protected int networkErrorCounter = 0;
	/**
	 * Counts relogins that ended neither in success nor in incorrect credentials; relogin is no
	 * longer tried once this reaches 10.
	 */
	private int authErrorCounter = 0;
	
	/**
	 * Starts as ERROR; subclasses set SUCCESS after parsing, and loadModel sets
	 * OFFLINE_UNAVAILABLE when neither cache nor network produced a result.
	 */
	protected ModelResult modelResultType = ModelResult.ERROR;
	protected String errorMessage;
    private final boolean DEBUG = true;
    /**
     * A new watcher is created for each network attempt when forceCloseEnable is set; it is
     * cleared by finnishRequest or by the thread itself.
     */
    private CancelRequestThread cancelRequestThread;
    private boolean forceCloseEnable = false;
    public static final String TAG = Model.class.getSimpleName();
	
	/**
	 * Builds "type-id", so type "a" with id "7" gives "a-7"; a null type or id appears as the text
	 * null.
	 */
	public String getIdentifier() {
		
		return getDefinitionType() + "-" + getDefinitionId();
	}
	/**
	 * Execute API call and retrieve result to model resultHolder which is dependant on subclass. 
	 */
	protected void loadModelFromNetwork() {
		String apiUrl = getAPIUrl();

		// A null or blank URL skips the request and leaves networkResultType at SC_UNDEFINED,
		// which loadModel later treats as offline if the cache also failed.
		if (apiUrl == null || "".equals(apiUrl.trim())) {
			// Do not do network call since we do not have URL to be called.
			return;
		}
		// A fresh watcher is made for every attempt, but it only starts once setRequestForCancel
		// hands it the request.
		if(forceCloseEnable) {
			synchronized (this) {
				cancelRequestThread = new CancelRequestThread(Model.this);
			}
		}
		NetworkUtilities.doAPIRequest(this, headers);
	}
    public void setRequestForCancel(HttpRequestBase post)
    {
    	// Requires forceCloseEnable to have been set already when loadModelFromNetwork ran, or
    	// cancelRequestThread is still null; each watcher can be started only once, because
    	// Thread.start cannot be repeated.
    	if(forceCloseEnable) {
    		Log.w(TAG, "start cancel thread");
    		cancelRequestThread.setRequest(post);
    	}
    }
    public void finnishRequest() {
    	// Does nothing when no watcher exists; otherwise it stops the watcher and drops the
    	// reference.
    	if(cancelRequestThread != null) {
    		Log.w(TAG, "finnish cancel thread");
    		cancelRequestThread.finnish();
    		cancelRequestThread = null;
    	}
    }
    
    public void enableForceCancelRequest() {
        forceCloseEnable = true;
    }
    
    /**
     * Wakes the watcher from its 100 ms sleep so a pending cancel is handled at once; finnish is
     * not set, so the thread keeps running and checks the flag again.
     */
    private void interuptCancelThread() {
    	Log.w(TAG, "interupt cancel thread");
    	if(cancelRequestThread != null) {
    		cancelRequestThread.interrupt();
    	}
    }
	
	/**
	 * Watches one in-flight request and aborts it when the model's cancel flag is raised, polling
	 * every 100 ms until loading ends or finnish is called.
	 */
	public final class CancelRequestThread extends Thread {

		/**
		 * volatile so that a value set by finnish() on another thread is seen by run().
		 */
		private volatile boolean finnish;
		private HttpRequestBase post;
		private Model model;
		
		public CancelRequestThread(Model model) {
			this.model = model;
		}
		public void setRequest(HttpRequestBase post) {
			this.post = post;
			start();
		}
		
		public synchronized void finnish() {
			if(this.isAlive()) {
				finnish = true;
				this.interrupt();
			}
		}
		
		@Override
		public void run() {
			while(model.isLoading() && !finnish) {
				if(model.isCanceledLoading()) {
					Log.e(TAG, "stoping request" + model.getDefinitionId());
					// Cleared before the abort so that the retry loop in loadModel stops after
					// this attempt instead of sending the request again.
					model.tryAgain.set(false);
					post.abort();
					break;
					
				}
				try {
					sleep(100);
				} catch (InterruptedException e) {
					// An interrupt without finnish comes from cancelLoading; the loop goes on and
					// checks the cancel flag straight away.
					if(finnish) {
						break;
					}
				}
			}
			// Clears the model's reference only if it still points here, because
			// loadModelFromNetwork may already have installed a newer watcher under the same
			// monitor.
			synchronized (model) {
				if(model.cancelRequestThread == this)
					model.cancelRequestThread = null;
			}
		}
		
	}
	
	/**
	 * Try to load model from local cache and than afterwards try to load
	 * model for each model with corresponding async http client.
	 * Retry limitations are also handled in this method. 
	 * 
	 * @return false if a load of this model was already in progress
	 */
	public boolean loadModel() {
		
		// When the data is already in memory, observers get it at once, and the reload then skips
		// resetting cacheResultType and the file-cache notice.
		if(isLoadedInMemory()) {
			setChanged();
			notifyObservers(UpdateType.FROM_MEMORY_CACHE);
			return loadModel(true);
		} else {
			return loadModel(false);
		}
	}
	
	/**
	 * Reads only the file cache, with no network call and no loading flag; it returns false
	 * whenever cacheEnabled is off.
	 */
	public boolean loadOnlyFromCache() {
		if(cacheEnabled) {
			CacheManager.getModelFromCache(this);
			processCacheResult();
			if(getCacheResultType() == CacheResultType.SC_OK) {
				notifyObservers(UpdateType.FROM_FILE_CACHE);
				return true;
			}
		}
		return false;
	}
	
	public boolean loadModel(boolean onlyFromNetwork) {
		
		Log.d(TAG, "loadModel: "+ getIdentifier() + " onlyFromNetwork=" + onlyFromNetwork);
		boolean continueLoading = true;
		// A load already in progress gets one 1 s grace period; if it is still running after that,
		// the compareAndSet below fails and this call returns false without waiting any longer.
		if(loading.get()) {
			try {
				Thread.sleep(1000L);
			} catch (InterruptedException e) {
			}
		}
		if(loading.compareAndSet(false, true)) {

			Log.d(TAG, "loadModel - really loading model: "+ getIdentifier());
			// With onlyFromNetwork the cache status from an earlier load is not cleared first, so
			// it still counts in the offline check at the end.
			if(!onlyFromNetwork)
				cacheResultType = CacheResultType.SC_UNDEFINED;
			networkResultType = NetworkResultType.SC_UNDEFINED;
		    if(cacheEnabled) {
			    CacheManager.getModelFromCache(Model.this);
			    processCacheResult();
			    // Observers hear about the file copy only on a full load; with onlyFromNetwork the
			    // cache is still read when enabled but not announced.
			    if(!onlyFromNetwork && cacheResultType == CacheResultType.SC_OK) {
					setChanged();
					notifyObservers(UpdateType.FROM_FILE_CACHE);
			    }
		    }
			if (connectionState.isDataConnectionAvailable() && Util.checkCredentials()) {
				// getAndDecrement returns 6, 5, 4, 3, 2, 1 before it reaches 0, so
				// loadModelFromNetwork runs at most 7 times per load, and the first call always
				// happens.
				tryAgainIncreaser.set(Model.MAX_NETWORK_ATTEMPTS * 2);
				// The conditions short-circuit, so tryAgain is consumed before the budget is
				// decremented, and a cancelled result ends the loop without touching either.
				do {
					Log.d(TAG, getIdentifier() + " about to load model from network");
					
					loadModelFromNetwork();
					Log.d(TAG, getIdentifier() + " returned from loadModelFromNetwork");
					
				} while (
						networkResultType != NetworkResultType.SC_CANCELLED 
						&& tryAgain.compareAndSet(true, false)
						&& tryAgainIncreaser.getAndDecrement() > 0
						&& connectionState.isDataConnectionAvailable()
						&& Util.checkCredentials());
			}
			Log.d(TAG, "NW load finished " + getIdentifier() +" CacheResult: " + cacheResultType.toString() +" NetworkResult: " + getNetworkResultType().toString());
			// SC_UNDEFINED means no network result was recorded (no connection, no credentials or
			// a blank URL); with no usable cache either, the model is marked offline, and
			// otherwise modelResultType keeps what the hooks set.
			if((cacheResultType == CacheResultType.SC_UNDEFINED || cacheResultType == CacheResultType.SC_ERROR) 
					&& networkResultType == NetworkResultType.SC_UNDEFINED) {
				modelResultType = ModelResult.OFFLINE_UNAVAILABLE;
			}
			// The flag is cleared before the signal so that woken waiters see the load as
			// finished; observers are told last, outside the lock.
			loading.set(false);
			try {
			    loadingLock.lock();
			    waitingForFinishLoad.signalAll();
			} finally {
			    loadingLock.unlock();
			}
			
			Log.d(TAG, "Load finished " + getIdentifier() +" CacheResult: " + cacheResultType.toString() +" NetworkResult: " + getNetworkResultType().toString());
			setChanged();
			notifyObservers(UpdateType.LOAD_FINISHED);
		} else {
			Log.w(TAG, "Skipping model load: " + getIdentifier());
			continueLoading = false;
		}
		return continueLoading;
	}
	
    
	/**
	 * Retry on {@link NetworkResultType#SC_ERROR}
	 * and for {@link NetworkResultType#SC_NOT_MODIFIED} when {@link CacheResultType} is
	 * {@link CacheResultType#SC_ERROR}. Limit of retries is {@link Model#MAX_NETWORK_ATTEMPTS}.
	 * 
	 * @param is
	 */
	public void processNetworkResult(InputStream is) {
		
		// Only decides on a retry and updates the counters; the stream is not read here, so
		// subclasses must parse it themselves.
		switch(getNetworkResultType()) {
		
			case SC_OK:
				networkErrorCounter = 0;
				authErrorCounter = 0;
			break;
			case SC_NOT_MODIFIED:
				networkErrorCounter++;
				// A not-modified answer is useless when the local copy failed, so the cache item
				// and headers are dropped and the request is repeated: starting from 0, counts 1,
				// 2 and 3 retry and count 4 stops.
				if(networkErrorCounter <= Model.MAX_NETWORK_ATTEMPTS && cacheResultType == CacheResultType.SC_ERROR) {
					resetModelCache();
					tryAgain.set(true);
					return;
				}
				networkErrorCounter = 0;
				authErrorCounter = 0;
				tryAgain.set(false);
			break;
			case SC_ERROR:
				networkErrorCounter++;
				// Starting from 0, the first two errors retry and the third becomes
				// SC_UNREACHABLE; setChanged lets the coming LOAD_FINISHED notice reach observers.
				if(networkErrorCounter >= Model.MAX_NETWORK_ATTEMPTS) {
					networkResultType = NetworkResultType.SC_UNREACHABLE;
					setChanged();
					tryAgain.set(false);
					return;
				}
				tryAgain.set(true);
				return;
			case SC_UNAUTHORIZED:
				// Retries only when the automatic relogin succeeded.
				tryAgain.set(tryLoginAfterUnauthorized());
				return;
			case SC_PROTOCOL_UPGRADE:
				// Marks the model changed, then falls through to the end without a retry.
				setChanged();
			break;
			
			case SC_UNREACHABLE:
				networkErrorCounter = 0;
				authErrorCounter = 0;
				tryAgain.set(false);
				return;
		    case SC_SERVER_DOWN:
                networkErrorCounter = 0;
                authErrorCounter = 0;
                tryAgain.set(false);
                return;
			case SC_NOT_FOUND:
				networkErrorCounter = 0;
				authErrorCounter = 0;
				tryAgain.set(false);
				return;
			default:
				networkErrorCounter = 0;
				authErrorCounter = 0;
		}
		tryAgain.set(false);
	}

	/**
	 * A null status, or an error other than AUTHENTICATION_REQUIRED, returns false; only the
	 * latter stores its message in errorMessage.
	 */
	public boolean handleErrorStatus(Status status) {
		if (status != null) {
			if (!status.isHasError()) {
				return true;
			} else if ("AUTHENTICATION_REQUIRED".equals(status.getErrorType())) {
				return tryLoginAfterUnauthorized();
			} else {
				errorMessage = status.getErrorMessage();
			}
		}
		
		return false;
	}

	private boolean tryLoginAfterUnauthorized() {
		//Auto relogin after session timeout
		boolean processNetwRes = false;
		// Runs a blocking load of the shared LoginModel with the stored credentials; incorrect
		// credentials return false without raising authErrorCounter.
		if(Util.checkCredentials() && authErrorCounter < 10) {
			Log.w(TAG, "Try to autologin after seasion timeout");
			LoginModel loginModel = LoginModel.getLoginModel(); 
			loginModel.loadModel();
			LoginResult loginResult = loginModel.getLoginResult(); 
		
			if (loginResult.getLoginResult() != null && !loginResult.getLoginResult() && loginResult.getLoginResultCode() == LoginResult.LoginResultCode.incorrectCredentials) {
				// incorrect credentials  
				Log.w(TAG, "incorrectCredentials when loading model"); 
			 
			} else if (LoginModel.getLoginModel().getModelResultType() == ModelResult.SUCCESS) {
				Log.w(TAG, "Login succesfull");
				processNetwRes = true;
			} else {
				authErrorCounter++;
			}
		}
		return processNetwRes;
	}

	/**
	 * Forces a full reload: it removes the cached file, marks the cache as failed and replaces the
	 * header map with an empty one for the next request.
	 */
	public void resetModelCache() {
		CacheManager.removeCacheItem(getDefinitionType(), getDefinitionId());
		cacheResult = null;
		cacheResultType = CacheResultType.SC_ERROR;
		headers = new HashMap<String, String>();
	}
	/**
	 * Retrieve POST entity for the request
	 * @return null by default
	 */
	public synchronized HttpEntity getNetworkStream() {
		
		return null;
	}
	
	/**
	 * By default the stream is ignored and the model is only marked changed.
	 */
	public synchronized void setNetworkStream(HttpEntity stream, HttpRequestBase post){
		setChanged();
	}
	/**
	 * 
	 * @return true if model is currently loaded in memory. 
	 */
	public abstract boolean isLoadedInMemory();
	
	/**
	 * Extracts resultHolder from CacheResult and sets it to corresponding resultHolder.
	 */
	public abstract void processCacheResult();
	
	public abstract String getDefinitionType();
    
    public abstract String getDefinitionId();
	
	public abstract String getAPIUrl();
	
	public abstract Map<String,String> getParameters();
	
	public abstract void invalidateModel(boolean clearData);
	/**
	 * Removes entries whose models were already garbage collected
	 */
	protected static synchronized void clearInvalidInstances() {
		// Removing entries while iterating is allowed here, because the key view of a
		// ConcurrentHashMap has a weakly consistent iterator.
		Set<String> keys = instances.keySet();
		for(String key : keys) {
			SoftReference<Model> wrModel = instances.get(key);
			if(wrModel != null && wrModel.get() == null)
				instances.remove(key);
		}
	}
	
	public static synchronized void removeViewerContextInstance(String assetReference) {
	    // The key has the same type-dash-id shape that getIdentifier builds.
	    String identificator = "viewercontext-"+assetReference;
        instances.remove(identificator);
	}
	
	public static synchronized void clearModelInstances() {
		// Live models lose their observers, and MediaModel instances are cancelled, before every
		// entry is dropped.
		for(SoftReference<Model> wrmodel : instances.values()) {
			Model model = wrmodel.get();
			if(model != null) {
				model.deleteObservers();
				if(model instanceof MediaModel)
					((MediaModel)model).cancel();
			}
		}
		instances.clear();
	}
	
	public Map<String, String> getHeaders() {
		return headers;
	}
	public void setCacheResult(CacheResult cacheResult) {
		this.cacheResult = cacheResult;
	}
	
	public CacheResult getCacheResult() {
		return cacheResult;
	}
	
	public ModelResult getModelResultType() {
		return modelResultType;
	}
	
	public Integer getProtocolVersion() {
		return protocolVersion;
	}
	public void setNetworkResultType(NetworkResultType networkResultType) {
		this.networkResultType = networkResultType;
	}
	
	public NetworkResultType getNetworkResultType() {
		return networkResultType;
	}
	/**
	 * @param username the username to set
	 */
	public static void setUsername(String username) {
		Model.username = username;
	}
	
	public static String getUsername() {
		return username;
	}

	/**
	 * @param password the password to set
	 */
	public static void setPassword(String password) {
		Model.password = password;
	}

	public static String getPassword() {
		return password;
	}
	
	public int getAuthErrorCounter() {
		return authErrorCounter;
	}
	
	public static void setUserId(String userId) {
        Model.userId = userId;
    }
	
	public static String getUserId() {
	    return userId;
	}
	
	public static void setCurrentTeamName(String currentTeamName) {
        Model.currentTeamName = currentTeamName;
    }
    
	public static String getCurrentTeamName() {
        return currentTeamName;
    }
	
    public void setCacheResultType(CacheResultType cacheResultType) {
        this.cacheResultType = cacheResultType;
    }
    
    public CacheResultType getCacheResultType() {
        return cacheResultType;
    }
    
    public CacheFileIdentificator getCacheFileIdentificator() {
        // Built once from type and id on first use, so a later change to the id is not reflected.
        if(cacheFileIdentificator == null) {
            cacheFileIdentificator = new CacheFileIdentificator(getDefinitionType(), getDefinitionId());
        }
        return cacheFileIdentificator;
    }
    
    /**
     * Determines if the server url contains the domain whose certificate is accepted
     * @return - true/false
     */
    public static boolean isAcceptCertFromDomain() {
        // Plain substring test on the whole URL, not a host comparison; it is false when either
        // value is null.
        return acceptCertFromUrl != null && serverUrl != null && serverUrl.contains(acceptCertFromUrl);
    }
    
    public boolean isLoading() {
        return loading.get();
    }
    
    public void cancelLoading() {
        cancel.set(true);
        interuptCancelThread();
    }
    
    public boolean isCanceledLoading() {
        // Reading consumes the flag: the first call after cancelLoading returns true, and later
        // calls return false until the flag is raised again.
        return cancel.compareAndSet(true, false);
    }
    
    public enum ModelResult {
		SUCCESS,
		ERROR,
		OFFLINE_UNAVAILABLE
	}
	
	public enum NetworkResultType {
		SC_UNDEFINED,
		SC_OK,
		SC_NOT_MODIFIED,
		SC_UNAUTHORIZED,
		SC_ERROR,
		SC_CANCELLED,
		SC_UNREACHABLE,
		SC_PROTOCOL_UPGRADE,
		SSLException, SC_NOT_FOUND, SC_SERVER_DOWN
	}
	
	public enum UpdateType {
		FROM_MEMORY_CACHE,
		FROM_FILE_CACHE,
		LOAD_FINISHED,
		PROGRESS_CHANGED
	}
	
	public enum CacheResultType {
		SC_UNDEFINED,
		SC_OK,
		SC_ERROR
	}
	
    public String getErrorMessage() {
        return errorMessage;
    }
    
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
	
    @Override
    public String toString() {
        
        return getClass().getName() + " " + getDefinitionId() + " " + getDefinitionType() + " cache: " +getCacheResultType().name()+ " network: " + getNetworkResultType().name();
    }

    public static String getGuid() {
        // Fetched from the application once and cached, so app must be set before the first call.
        if(guid == null)
            guid = Model.app.getGuid();

        return guid;
    }
    
}
