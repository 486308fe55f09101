/*
 * Watches the "favorites" container model while the fragment is resumed and, when a network load
 * of it finishes, restarts offline synchronization with the container's items as the download
 * queue. The host must be MainActivity, whose state object, taken in onActivityCreated, holds the
 * offline service. Model notifications come through update, and the engine start is posted to the
 * UI thread.
 */
package com.jalranix.android.fragments;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import com.jalranix.android.activities.MainActivity;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.Model;
import com.jalranix.android.orientation.MainActivityState;
import com.jalranix.android.service.OfflineState;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FavoriteFragment extends Fragment implements Observer {

	public static final String LOG_TAG = FavoriteFragment.class.getSimpleName();
	public static final String TAG = FavoriteFragment.class.getSimpleName();
	
	/**
	 * Kept from onResume so onPause removes the same observer and startOfflineEngine can read its
	 * items.
	 */
	private ContainerModel favoritesModel;
	private MainActivityState mainActivityState;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		MainActivity mainActivity = (MainActivity) getActivity();
		mainActivityState = mainActivity.getMainState();	
	}	
	
	@Override
	public void onResume() {		
	    super.onResume();
	    
	    InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
		ContainerModel favoritesModelLocalVar = ContainerModel.getContainerModel(ifModel, "favorites");
		favoritesModel = favoritesModelLocalVar;
		
		favoritesModelLocalVar.addObserver(this);
		Log.w(getTag(), "onResume");	
	}

	@Override
	public void onPause() {
		Log.w(getTag(),"onPause");   
		favoritesModel.deleteObserver(this);
		super.onPause();
	}

	/**
	 * Only a finished load counts: SC_OK means new data, so notification id 0 is cancelled, the
	 * "offlineFinishedShown" preference is reset to false and the engine starts with changed true;
	 * SC_NOT_MODIFIED passes false, which starts the service only when it is not already running.
	 * Cache updates, other results and a detached fragment are ignored.
	 */
	private void updateFromFavoritesContainer(Observable observable, final Object data) {
		final FragmentActivity activity = getActivity();
		if (activity != null) {
	        ContainerModel latestContainer = (ContainerModel)observable;			
			if ( latestContainer.getDefinitionId().equals("favorites")) {
				switch (latestContainer.getModelResultType()) {
					case SUCCESS:
						//new data for favorites from local or onLine model arrived ...
						Model.UpdateType updateType = (Model.UpdateType)data;
						if (updateType == Model.UpdateType.LOAD_FINISHED) {
							Model.NetworkResultType  nrt = latestContainer.getNetworkResultType();
							switch(nrt) {
								case SC_OK: //just downloaded, first download or there is a change in offline updateQueue
									// delete notification about possible download
									
									NotificationManager notificationManager =(NotificationManager)activity .getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
									notificationManager.cancel( 0 );
									
									SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
									SharedPreferences.Editor editor = settings.edit(); 
									editor.putBoolean("offlineFinishedShown", false);
									editor.commit();
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
										
											startOfflineEngine(true);
										}
									});
									break;
								case SC_NOT_MODIFIED: //the same data as came from update queue (cache)
									
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											startOfflineEngine(false);
											
										}
									});
									break;
								default:
									break;
							}
						}
						break;
					default:
						break;
				}
			}//favorite container	
		}
	}
	
	/**
	 * Runs only when doOfflineSync is set, downloading is not stopped, and the network type is
	 * non-zero or doSyncOnMobileNW is set. The queue is a copy of the container's item list and is
	 * reset even when the service does not start; the service starts only when it is present and
	 * the queue has items.
	 */
	public void startOfflineEngine(boolean changed) {		
		if (NetworkUtilities.doOfflineSync 
				&& !OfflineState.getOfflineState().isStopDownloading()
				&& (Model.connectionState.getNetworkType() != 0 || NetworkUtilities.doSyncOnMobileNW)) {					
			//****	offline synchronization	engine start	****
			List<DataItem> updateQueue = new ArrayList<DataItem>(favoritesModel.getContainerInfo().getData());
			OfflineState.getOfflineState().reset(updateQueue);			
			
			if(changed || !OfflineState.getOfflineState().isRunning()) {// start offline service if data changed or it is not running
				
				if (mainActivityState.offlineService != null && updateQueue.size() > 0) {
					Log.w(LOG_TAG,"start offline service");
					mainActivityState.offlineService.start();
				} else {
					Log.w(LOG_TAG, "offline Service is not ready for use");
				}
			} 
		}
	}
	
	@Override
	public void update(Observable observable, Object data) {	
		updateFromFavoritesContainer(observable, data);
	}

	/**
	 * Drops the runnable when the fragment has no activity.
	 */
	private void runOnUiThread(Runnable r) {
		if (this.getActivity() != null) {
			this.getActivity().runOnUiThread(r);
		}
	}
}
