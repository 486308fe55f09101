/*
 * Sends a favorite-toggle request as a background GET and, when it finishes, drives a shared chain
 * of such requests. Each task holds favoriteLock while its request runs and again while it removes
 * itself from the application's pending tasks and id map, so a request and those queue changes do
 * not overlap. If another task is pending it is started next; once none remain, the favorites
 * container model and this item's parent container model are reloaded. On success the checkbox's
 * checked state is copied into the list item's data.
 */
package com.jalranix.android.tasks;

import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RelativeLayout;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.jalranix.android.AndroidApplication;
import com.jalranix.android.adapters.DataItemAdapter;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.InterfaceModel;

import java.lang.ref.WeakReference;

public class FavoriteTask extends AsyncTaskEx<Void, Void, Boolean>
{
	private String url;
	private String id;
	/**
	 * Weak so a list row that goes away can be collected while the request is still running;
	 * setView rebinds the task to a recreated row.
	 */
	private WeakReference<View> viewRef;
	private String containerId;

	/**
	 * Public so code outside this class can serialize on the same monitor as the request and the
	 * queue updates.
	 */
	public static final Object favoriteLock = new Object();
	
	public FavoriteTask(View view, String url, String id, String containerId)
	{
		super();
		this.viewRef = new WeakReference<View>(view);
		this.url = url;
		this.id = id;
		this.containerId = containerId;
	}

	public void setView(View v)
	{
		this.viewRef = new WeakReference<View>(v);
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		synchronized(favoriteLock)
		{
			boolean isDone = NetworkUtilities.doGet(url);
			return isDone;
		}
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		super.onPostExecute(result);

		// get next task
		synchronized(FavoriteTask.favoriteLock) {
			AndroidApplication.favoritingTasks.remove(this);
			AndroidApplication.idToFavoriteTaskMap.remove(id);
			
			FavoriteTask nextTask = AndroidApplication.favoritingTasks.peek();
			if (nextTask == null)
			{
				Log.d("MainActivity", "reloading FavoritesModel because Favorties were changed");
				
				// reload favorites model and parents container model
				InterfaceModel ifModel = InterfaceModel.getInterfaceModel();
				ContainerModel favModel = ContainerModel.getContainerModel(ifModel, "favorites");
				ContainerModel parentModel = ContainerModel.getContainerModel(ifModel, this.containerId);
				
				LoadModelTask task = new LoadModelTask(favModel);
				task.execute();
				
				// The parent is skipped when it is the favorites container itself, which was just
				// reloaded above.
				if (!"favorites".equals(containerId)) {
					LoadModelTask ptask = new LoadModelTask(parentModel);
					ptask.execute();
				}
			}
			else
			{
				nextTask.execute();
			}

		}

		if (result)
		{
			View v = viewRef.get();

			if (v != null)
			{
				// Expects the checkbox to sit directly in a RelativeLayout whose tag is the
				// adapter's Holder; the item's flag follows the checkbox only when the request
				// succeeded.
				RelativeLayout parent = (RelativeLayout) v.getParent();
				DataItemAdapter.Holder holder = (DataItemAdapter.Holder) parent.getTag();
				DataItem favData = holder.data;
				CheckBox favImg = (CheckBox) v;
				favData.setFavorite(favImg.isChecked());
				v.clearAnimation();
			}
		}
	}
}
