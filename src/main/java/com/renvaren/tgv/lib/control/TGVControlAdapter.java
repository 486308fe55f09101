package com.renvaren.tgv.lib.control;

/**
 * Object interface passed to TGVControl object specifying the callback methods which will be invoked
 * on various control events.
 * TGVControlAdapter class is an adapter class for receiving various control events. The methods 
 * developer can process these events by overriding the methods of this class, and implementing 
 * TGVControlListener into the event producer.
 * Usage:
 * public class MyClass {
 *  	TGVControl control = TGVControl.getInstance();
 *     
 *  	public void init() {
 *  		control.addControlListener(new TGVControlAdapter() {
 *  			@Override public void onPan(TGVControlPanEvent event) {
 *  				//process pan event 
 *  		    }
 *  		});
 *  	}
 * } 
 */
public class TGVControlAdapter implements TGVControlListener 
{
	/** @see TGVControlListener#onPan(TGVControlPanEvent) */
	public void onPan(TGVControlPanEvent event) {}
	
	/** @see TGVControlListener#onViewStateInfo(TGVControlViewStateInfoEvent) */
	public void onViewStateInfo(TGVControlViewStateInfoEvent event) {}
	
	/** @see TGVControlListener#onViewStateResult(TGVControlViewStateResultEvent) */
	public void onViewStateResult(TGVControlViewStateResultEvent event) {}
	
	/** @see TGVControlListener#onZoom(TGVControlZoomEvent) */
	public void onZoom(TGVControlZoomEvent event) {}
}
