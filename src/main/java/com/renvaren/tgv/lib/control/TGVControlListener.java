package com.renvaren.tgv.lib.control;

import java.util.EventListener;

/**
 * Object interface passed to TGVControl object specifying the callback methods which will be invoked
 * on various control events.
 */
public interface TGVControlListener extends EventListener {
	
	/**
	 * Called on the main thread via a Handler post, after the native engine reports a pan change.
	 */
	void onPan(TGVControlPanEvent event);
	
	void onViewStateInfo(TGVControlViewStateInfoEvent event);
	
	void onViewStateResult(TGVControlViewStateResultEvent event);
	
	void onZoom(TGVControlZoomEvent event);
	
}
