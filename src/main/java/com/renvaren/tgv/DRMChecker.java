package com.renvaren.tgv;

import android.content.Context;

/**
* Dummy DRM checker. It makes no check and always reports
* that no check was made.
*/
public class DRMChecker 
{
	/**
	 * Debug label identifying this as the no-op checker.
	 */
	final static String debugTag = "DRMChecker:dummy";

	DRMCallback listener = null;
	Context     ctx      = null;
	
	public DRMChecker(Context c)
	{
		ctx = c;
	}
	
	/**
	 * Callback advised of the outcome of a DRM check.
	 */
    public interface DRMCallback
    {
       public final static int NO_ERROR = 7;
    	
       /**
        * Called when the DRM passes and
        * it is safe to continue streaming content
        */
       public void validLicense();
       /**
        * Called when the check failed. Indicates that TGV should 
        * not proceed with streaming because of a DRM issue 
        */
       public void noValidLicense(int errorCode);
       /**
        * Called when no check has been made.
        */
       public void noCheckMade();
    }
    
    /**
     * Starts a check request -
     * Check will be carried out, with the supplied callback being advised when done
     * @param cb Object to receive the DRM pass/fail message
     */
 	public void doCheck(final DRMCallback cb)
 	{
 		// The callback is kept only so cleanUp can release it. It is invoked synchronously, before
 		// doCheck returns.
 		this.listener = cb; 

 		// Signal that 'no check' was made
        cb.noCheckMade();
	}
	
 	/**
 	 * Drops the stored callback. The checker holds nothing else that needs releasing.
 	 */
 	public void cleanUp()
 	{
 		listener = null;
 	}

}
