package com.renvaren.tgv.lib.control;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVRuntimeException;
import com.renvaren.tgv.lib.flow.TGVFlowMode;
import com.renvaren.tgv.lib.flow.TGVFlowModeMap;
import com.renvaren.tgv.lib.screen.TGVScreenRotationType;
import com.renvaren.tgv.lib.screen.TGVScreenRotationTypeMap;

import java.util.concurrent.CopyOnWriteArraySet;
import java.util.Set;

/**
 * The TGVControl singleton object of the Renvaren Application Engine provides 
 * generic Get and Set style access to the settings that determine the 
 * interactive display characteristics (e.g. pan, zoom, document mode/view
 * options, etc) of a specific tile or screen within the view of an open
 * document.
 */
public final class TGVControl 
{

	/** --- Object lifecycle ------------------------------------------ */

	private static TGVInstanceManager<TGVControl> instanceManager 
        = new TGVInstanceManager<TGVControl>();

    /** Set of listener registered for the events of the singleton */
    private Set<TGVControlListener> 	listeners = null;

    /** Message queue - required to dispatch events from internal thread */
    private Handler msgQueue;

    /** Helper object used to retrieve view state list request and result */
    private TGVControlViewListState viewListState = null;
    private TGVControlViewStateResult viewStateResult = null;

    private TGVControl()
    {
        initControl();

        // Events are posted to the main looper so listeners always run on the UI thread, whichever
        // thread the native code calls from.
        msgQueue = new Handler(Looper.getMainLooper());
    	listeners = new CopyOnWriteArraySet<TGVControlListener>();
    }

    public synchronized static TGVControl getInstance()
    	throws TGVRuntimeException
    {
    	TGVControl activeInstance = instanceManager.getInstance();
    	if (activeInstance == null)
    	{
    		activeInstance = new TGVControl();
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

	public boolean addControlListener(TGVControlListener listener) {
		return listeners.add(listener);
	}

	public boolean removeControlListener(TGVControlListener listener) {
		return listeners.remove(listener);
	}


    /** --- Behaviour methods ----------------------------------------- */

	public TGVCommandResult getPan()
	{
		int res = nativeGetPan();

		// A value of 1 only means the request was queued; the actual pan values arrive later
		// through firePanEvent.
		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	public TGVCommandResult setPan(int x, int y)
	{
		int res = nativeSetPan(x, y);

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	public TGVCommandResult pan(int dx, int dy, TGVControlState state)
	{
		int res = nativePan(dx, dy, state.toInt());

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	public TGVCommandResult panPosition(TGVControlPosition pos)
	{
		int res = nativePanPosition(pos.toInt());

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	void firePanEvent(long panX, long panY, int panWidth, int panHeight,
			int maxPanWidth, int maxPanHeight, int maDefaultPanTypeCode) 
	{
		if (!listeners.isEmpty()) 
		{
			// Native codes not found in the state map are dropped silently, as are all events when
			// no listener is registered.
			TGVControlState defaultPanType = TGVControlStateMap.getInstance().get(maDefaultPanTypeCode);
			
			if (defaultPanType != null) 
			{
				TGVControlPanEvent event = new TGVControlPanEvent(this, panX, panY, panWidth, panHeight,
						maxPanWidth, maxPanHeight, defaultPanType);
	
				notifyPanEvent(event);
			}
		}
	}

	private void notifyPanEvent(final TGVControlPanEvent event) {
		// One Runnable is posted per listener; the try only covers posting, so an exception inside
		// onPan is thrown on the main thread, not caught here.
		for (final TGVControlListener listener : listeners) {
			try {
				msgQueue.post(new Runnable() {
					@Override
					public void run() {
						listener.onPan(event);
					}
				});
			} catch (RuntimeException e) {
				//ignore runtime exception while posting the event
			}
		}
	}
	
	public TGVCommandResult getZoom()
	{
		int res = nativeGetZoom();

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	public TGVCommandResult setZoom(long newZoom, long zoomX, long zoomY)
		throws IllegalArgumentException
	{
		// Negative values are rejected before reaching native code; zero is allowed.
		if (newZoom < 0 || zoomX < 0 || zoomY < 0)
			throw new IllegalArgumentException();

		int res = nativeSetZoom(newZoom, zoomX, zoomY);

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	public TGVCommandResult zoom(long zoomCentreX, long zoomCentreY, TGVControlState zoomState, long magnification)
		throws IllegalArgumentException
	{
		if (zoomCentreX < 0 || zoomCentreY < 0 || magnification < 0)
			throw new IllegalArgumentException();

		int res = nativeZoom(zoomCentreX, zoomCentreY, zoomState.toInt(), magnification);

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	void fireZoomEvent(long zoom, long maxZoom, long minZoom, int zoomStateCode) 
	{
		if (!listeners.isEmpty()) 
		{
			TGVControlState zoomState = TGVControlStateMap.getInstance().get(zoomStateCode);
			if (zoomState != null)
			{
				TGVControlZoomEvent event = new TGVControlZoomEvent(this, zoom, maxZoom, minZoom, zoomState);
				
				notifyZoomEvent(event);
			}
		}
	}

	private void notifyZoomEvent(final TGVControlZoomEvent event) {
		for (final TGVControlListener listener : listeners) {
			try {
				msgQueue.post(new Runnable() {
					@Override
					public void run() {
						listener.onZoom(event);
					}
				});
			} catch (RuntimeException e) {
				//ignore runtime exception while posting the event
			}
		}
	}
	
	public TGVCommandResult getViewState() 
	{
		int res = nativeGetViewState();

		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED:
			TGVCommandResult.COMMAND_FAILED);
	}

	public TGVCommandResult setViewState(TGVControlViewListState state) 
	{
		int res;
		int stateCnt = state.getCount();
		
		// An empty list fails without any native call.
		if (stateCnt < 1) {
			res = 0;
		} else {
			int rotation = state.getRotation().toInt();
			boolean fullScreen = state.isFullScreen();
			
			// Begin allocates a native buffer for stateCnt entries and returns its handle; 0 means
			// allocation failed.
			long valPtr = nativeSetViewStateBegin(stateCnt, rotation, fullScreen);
			
			res = 1;
			if (valPtr != 0) {
				for (int i = 0; i < stateCnt; ++i) {
					TGVControlViewState vstate = state.getViewState(i);
					// Entries are filled by index; the first failure stops filling and skips the
					// call.
					res = nativeSetViewStateOne(valPtr, i, vstate.getUrl(),
							vstate.getFlowMode().toInt(),vstate.getZoomValue(), 
							vstate.getPageNumber(), vstate.getXScroll(), 
							vstate.getYScroll(), vstate.getLayoutWidth());
					if (res != 1) {
						/* Error */
						break;
					}
				}
				if (res == 1) 
				{
					// The call is only made once every entry was filled successfully.
					res = nativeSetViewStateCall(valPtr);
				}
				// End is called on every path where begin returned a handle, releasing the buffer
				// even after an error.
				nativeSetViewStateEnd(valPtr);
			} else {
				res = 0;
			}
		}
		return (res == 1 ? TGVCommandResult.COMMAND_QUEUED
				: TGVCommandResult.COMMAND_FAILED);
	}

	void fireViewStateInfoEventBegin(int result, int rotation, boolean fullScreen)
	{
		// Begin, One and End are delivered in sequence; begin starts a fresh list, and if the
		// result or rotation code is unknown no list is started and the following One and End
		// calls are ignored.
		TGVControlViewStateResult viewStateResult = TGVControlViewStateResultMap.getInstance().get(result);
		TGVScreenRotationType viewStateRotation = TGVScreenRotationTypeMap.getInstance().get(rotation);
		if (viewStateResult != null && viewStateRotation != null)
		{
			viewListState = new TGVControlViewListState();
			viewListState.setRotation(viewStateRotation);
			viewListState.setFullScreen(fullScreen);
			this.viewStateResult = viewStateResult;
		}
	}
	
	void fireViewStateInfoEventOne(String url, int flowMode, int zoomValue, int pageNumber, int xScrollFraction, int yScrollFraction, int layoutWidth)
	{
		if (viewListState != null)
		{
			// Entries whose flow mode code is unknown are skipped, so the list may hold fewer
			// entries than native reported.
			TGVFlowMode viewSateFlowMode = TGVFlowModeMap.getInstance().get(flowMode);
			if (viewSateFlowMode != null)
			{
				TGVControlViewState vstate = new TGVControlViewState(url, viewSateFlowMode, zoomValue, pageNumber, xScrollFraction, yScrollFraction, layoutWidth);
				viewListState.addViewState(vstate);
			}
		}
	}
	
	void fireViewStateInfoEventEnd()
	{
		if (viewListState != null)
		{
			// Unlike the other events this is built even with no listeners, so the accumulated
			// state is always cleared afterwards.
			TGVControlViewStateInfoEvent viewStateInfoEvent = new TGVControlViewStateInfoEvent(this, viewStateResult, viewListState);
			
			notifyViewStateInfoEvent(viewStateInfoEvent);
			// Clearing the fields ends the sequence; a later One without a new Begin is ignored.
			viewListState = null;
			viewStateResult = null;
		}
	}

	private void notifyViewStateInfoEvent(final TGVControlViewStateInfoEvent event) 
	{
		for (final TGVControlListener listener : listeners) 
		{
			try {
				msgQueue.post(new Runnable() {
					@Override
					public void run() {
						listener.onViewStateInfo(event);
					}
				});
			} catch (RuntimeException e) {
				//ignore runtime exception while posting the event
			}
		}
	}

	void fireViewStateResultEvent(int resultCode)
	{
		if (!listeners.isEmpty())
		{
			TGVControlViewStateResult result = TGVControlViewStateResultMap.getInstance().get(resultCode);
			if (result != null)
			{
				TGVControlViewStateResultEvent event = new TGVControlViewStateResultEvent(this, result);
		
				notifyViewStateResultEvent(event);
			}
		}
	}
	
	private void notifyViewStateResultEvent(final TGVControlViewStateResultEvent event) 
	{
		for (final TGVControlListener listener : listeners) 
		{
			try {
				msgQueue.post(new Runnable() {
					@Override
					public void run() {
						listener.onViewStateResult(event);
					}
				});
			} catch (RuntimeException e) {
				//ignore runtime exception while posting the event
			}
		}
	}

	/** --- Native methods -------------------------------------------- */

	// Init
	private native void initControl();
	
    // Can only get success or fail
    // NOTE the results are queued so the actual pan values
    // will be asynchronously received through a notification
    private native int nativeGetPan();

    // Can only get success or fail
    // NOTE the results are queued so the actual pan values
    // will be asynchronously received through a notification
    private native int nativeSetPan(int panx, int pany);

    // Can only get success or fail
    // NOTE the results are queued so the actual pan values
    // will be asynchronously received through a notification
    private native int nativePan(int dx, int dy, int dragging);

    // Can only get success or fail
    // NOTE the results are queued so the actual pan values
    // will be asynchronously received through a notification
    private native int nativePanPosition(int pos);

    // Can only get success or fail
    // NOTE the results are queued so the actual zoom values
    // will be asynchronously received through a notification
    private native int nativeGetZoom();

    // Can only get success or fail
    // NOTE the results are queued so the actual zoom values
    // will be asynchronously received through a notification
    private native int nativeSetZoom(long newzoom, long zoomX, long zoomY);

    // Can only get success or fail
    // NOTE the results are queued so the actual zoom values
    // will be asynchronously received through a notification
    private native int nativeZoom(long zoomCentreX, long zoomCentreY, int zoomState, long magnification);

    // Can only get success or fail
    // NOTE the results are queued so the actual viewstate values
    // will be asynchronously received through a notification
    private native int nativeGetViewState();

    // Can only get success or fail
    // NOTE the results are queued so the actual viewstate values
    // will be asynchronously received through a notification
    private native int nativeSetViewStateCall(long valPtr);
    private native long nativeSetViewStateBegin(int stateCnt, int rotation, boolean fullscreen);
    private native int nativeSetViewStateOne(long valPtr, int stateNr, String url, int flowMode, int zoom, int pageNr, int numX, int numY, int numDocWidth);
    private native void nativeSetViewStateEnd(long valPtr);
}
