/*
 * Loads a model in the background while observing it for change notifications, checking each
 * notification from a container model for a successful result.
 */
package com.jalranix.android.tasks;

import android.util.Log;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.jalranix.android.adapters.DataItemAdapter;
import com.jalranix.android.model.ContainerModel;
import com.jalranix.android.model.Model;

import java.util.Observable;
import java.util.Observer;

/**
 * Loads a model.
 * 
 */
public class LoadModelTaskWithObserver extends AsyncTaskEx<Void, Void, Void> implements Observer
{
	private DataItemAdapter adapter;
	private final Model model;

	public LoadModelTaskWithObserver(Model model, DataItemAdapter adapter)
	{
		super();
		if (model == null)
			throw new IllegalArgumentException("model cannot be null");
		this.model = model;
		this.adapter = adapter;
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();
		// Registered on the UI thread before the load starts so notifications raised during
		// loadModel reach update; onPostExecute removes it once the load returns.
		model.addObserver(this);
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		model.loadModel();
		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		model.deleteObserver(this);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		Log.d(LoadModelTask.class.getSimpleName(), "Model: " + model.getIdentifier() + " got cancelled while loading");
	}

	@Override
	public void update(Observable observable, Object data)
	{
		// Only container models are inspected; their result type is read and compared against
		// SUCCESS.
		if (observable instanceof ContainerModel)
		{
			ContainerModel m = (ContainerModel) observable;
			Model.ModelResult result = m.getModelResultType();

			if (Model.ModelResult.SUCCESS.equals(result))
			{
			}
		}
	}
}
