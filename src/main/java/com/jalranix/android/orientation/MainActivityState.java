package com.jalranix.android.orientation;

import com.jalranix.android.service.OfflineBinder;

/**
 * What MainActivity keeps across a configuration change.
 */
public class MainActivityState {

	public OfflineBinder offlineService;

	public int currentRow = -1;
}
