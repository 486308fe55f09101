package com.renvaren.tgv.lib.config;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVEnum;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
* The TGVConfig singleton object specifies general configuration 
* settings that control several features of the Renvaren Application
* Engine, including: fonts, colors, documents, screens, cache,
* etc. These settings permit default behavior to be overridden by
* fine-tuning the configuration of the core engine at run-time.
*/
public final class TGVConfig 
{
	private static final String debugTag = "TGVConfig";

	private static TGVInstanceManager<TGVConfig> instanceManager 
		= new TGVInstanceManager<TGVConfig>();

	/** Set of listener registered for the events of the singleton */
	private Set<TGVConfigEventListener> configListeners = null;


	/** --- Object lifecycle ------------------------------------------ */
	
	private TGVConfig() 
	{
		// Native configuration is initialised before the listener set exists, so a ready event
		// raised during initConfig would see a null set.
		initConfig();
		
		configListeners = new HashSet<TGVConfigEventListener>();
	}
	
	/**
	 * The instance is created lazily on first call and registered with the instance manager; the
	 * method is synchronized so two threads cannot each build one.
	 */
	public synchronized static TGVConfig getInstance() 
		throws TGVRuntimeException 
	{
		TGVConfig activeInstance = instanceManager.getInstance();
		if (activeInstance == null) 
		{
			activeInstance = new TGVConfig();
			instanceManager.putInstance(activeInstance);
		}
		return activeInstance;
	}

	@SuppressWarnings("unused")
	private synchronized static void removeInstance() 
	{
		instanceManager.removeInstance();
	}


	/** --- Event listener interface ---------------------------------- */
	
	public boolean addConfigEventListener(TGVConfigEventListener listener) {
		// Backed by a HashSet, so adding the same listener twice returns false and it is notified
		// only once.
		return configListeners.add(listener);
	}

	public boolean removeConfigEventListener(TGVConfigEventListener listener) {
		return configListeners.remove(listener);
	}


	/** --- Utilities ------------------------------------------------- */
	
	public TGVCommandResult setInt(final TGVConfigString key, int aValue) {
		// The native call returns 1 when the change is queued; any other value is reported as a
		// failure, so success means queued, not applied.
		final int result = nativeSetInt(key.toString(), aValue);
		
		return result == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult setInt(final TGVConfigString key, TGVEnum aValue) {
		// Enum values are passed through their native integer code from toInt.
		final int result = nativeSetInt(key.toString(), aValue.toInt());
		
		return result == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
	}
	
	public TGVCommandResult setString(final TGVConfigString key, String aValue) {
		final int result = nativeSetString(key.toString(), aValue);
		
		return result == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
	}
	
	/**
	* Convert color components in int representation into a color component 
	* as used by setInt.
	*/
	public int rgbaFromComponents(int r, int g, int b, int a) {
		// Packs the components as RRGGBBAA, each masked to 8 bits; for example (255, 0, 128, 255)
		// gives 0xFF0080FF, and 256 would wrap to 0.
		return ( (r & 0xff) << 24 |
				 (g & 0xff) << 16 |
				 (b & 0xff) <<  8 |
				 (a & 0xff) );
	}
	
	
	/** --- Notify methods -------------------------------------------- */
	
	void fireConfigReadyEvent() {
		// Nothing is dispatched when no listener is registered.
		if(!configListeners.isEmpty()) {
			notifyAppEvent("onConfigReady");
		}
	}
	
	/**
	* Forwards an event raised by the native code to every registered listener.
	* Runtime exceptions thrown by a listener are ignored.
	* The event string is mapped to the listener method here.
	* @param strEvent name of the event
	*/
	private void notifyAppEvent(String strEvent) 
	{
		// Listeners run synchronously on the calling thread, and a failing listener does not stop
		// the rest.
		Iterator<TGVConfigEventListener> iterator = new HashSet<TGVConfigEventListener>(configListeners).iterator();

		while (iterator.hasNext()) 
		{
			TGVConfigEventListener listener = iterator.next();
			try {
				notifyAppEvent(strEvent, listener);
			} catch (RuntimeException e) {
				//ignore runtime exception 
			}
		}
	}
	
	private void notifyAppEvent(String event, TGVConfigEventListener listener) {
		// Compares by reference, so only the interned literal passed from fireConfigReadyEvent
		// matches; any other event string is logged as unknown.
		if(event == "onConfigReady") {
			listener.onConfigReady();
		} else {
			TGVLog.e(debugTag, "Unknown event has been raised");
		}
	}
	
	
	/** --- Native methods -------------------------------------------- */

	private native void initConfig();
	
	protected native final int nativeSetInt(String key, int aValue);
	
	protected native final int nativeSetString(String key, String aValue);

}
