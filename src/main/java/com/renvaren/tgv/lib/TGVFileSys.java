package com.renvaren.tgv.lib;

/**
 */
public final class TGVFileSys {
	
	/**
	 */
	public TGVFileSys() {
	    nativeInitFileSys();
	}
	
	/**
	 * @return String[]
	 */
	public String[] getExternalDrivePaths() {
		// Returns null when no secure object is registered; otherwise the only path returned is
		// the secure root.
		final TGVFileSecure secureObj;
    	String []externalDrivePaths = null ;
		try {
		secureObj = new TGVFileSecure(TGVSecureFSRegister.getSecureObject());
	} catch (final Exception e) {
		return externalDrivePaths;
	}
		externalDrivePaths = new String[1] ;
		externalDrivePaths[0] = secureObj.getSecurePath();
		return externalDrivePaths;
	}
	
	   /**
     *  To be called whenever a card is mounted
     */
    public void notifyCardMount() {
        // true marks an insertion and false a removal for the native layer.
        nativeNotifyCardEvent(true);
    }

    /**
     *  To be called whenever a card is unmounted
     */
    public void notifyCardUnmount() {
        nativeNotifyCardEvent(false);
    }
	
	// called from QT when the session ends, so that resources are freed.
	private void closeResources() {
		nativeFreeResources();
	}

	private native void nativeInitFileSys();
	private native void nativeFreeResources();
	private native void nativeNotifyCardEvent(final boolean insert);
}
