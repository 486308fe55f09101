package com.jalranix.android.client.cache;

/**
 * Where a resource came from, or that retrieval failed.
 */
public enum CacheResultType {
	
    /**
     * The resource was loaded from cache
     */
    LoadedFromCache,
    /**
     * The resource was loaded from the network
     */
    LoadedFromNetwork,
    /**
     * An error occurred during retrieval
     */
    Error,
}
