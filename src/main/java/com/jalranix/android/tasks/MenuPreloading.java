/*
 * Low-priority worker that drains the application's menu-to-preload ids one at a time, loading the
 * item model for each one.
 */
package com.jalranix.android.tasks;

import android.util.Log;

import com.jalranix.android.AndroidApplication;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.util.Util;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Defines a Menu Preloading class. A thread that preloads the
 * menu items into cache. If the items are already cached, update them.
 *
 */
public class MenuPreloading extends Thread 
{
	private static final String LOG_TAG = "MenuPreloading";
	
	private static final long SLEEP_TIME = 100;
	private AndroidApplication app;
	private boolean isStopped = false;
	
	public static AtomicBoolean uiThreadIsRunning = new AtomicBoolean(false);
	
	/**
	 * Constructor.
	 * 
	 * @param app The application
	 */
	public MenuPreloading(AndroidApplication app)
	{
		this.app = app;
		this.setPriority(Thread.MIN_PRIORITY);
	}
	
	@Override
	public void run()
	{
		boolean loadFromCache = false;
		// Keeps going only while not stopped, caching is enabled, a data connection is available,
		// ids remain and credentials check out; any of these failing ends the thread, as does an
		// interface model not yet loaded in memory.
		while (!isStopped && Model.cacheEnabled && Model.connectionState.isDataConnectionAvailable() && !app.getMenuToPreload().isEmpty() && Util.checkCredentials()) {

			InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
			if(ifModel.isLoadedInMemory() == false)
			{
				break;
			}
			
			String idToBeLoaded = null;
			synchronized(app.getMenuToPreload())
			{
				// Rechecked under the lock because another thread may empty the collection after
				// the loop condition was tested; idToBeLoaded then stays null and this pass loads
				// nothing.
				if(app.getMenuToPreload().size() >= 1)
				{
					idToBeLoaded = app.getMenuToPreload().pop();
				}
			}
			
			// skip the fake folders
            if (idToBeLoaded != null &&
				!idToBeLoaded.equals("dashboard") &&
				!idToBeLoaded.equals("favorites") &&
				!idToBeLoaded.equals("recent") &&
				!idToBeLoaded.equals("computer") &&
				!idToBeLoaded.equals("search"))
			{
				try
				{
					ItemModel model = ItemModel.getItemModel(ifModel, idToBeLoaded);
					
					// True when the item is already in memory or reports loadOnlyFromCache; the
					// value is passed straight to loadModel.
					loadFromCache = model.isLoadedInMemory() || model.loadOnlyFromCache();
					
					model.loadModel(loadFromCache);
				}
				catch (IllegalArgumentException e)
				{
					// An id the item model rejects is logged and skipped so the remaining ids
					// still load.
					Log.i("MenuPreloader", e.getMessage());
				}
			}
		}
	}

	public void setStopped(boolean stopped)
	{
		isStopped = stopped;
	}
	
	public boolean isStopped()
	{
		return isStopped;
	}
}
