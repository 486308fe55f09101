/*
 * Runs a model's load on a background thread, logging the model's definition id before and after
 * the load.
 */
package com.jalranix.android.tasks;

import android.util.Log;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.jalranix.android.model.Model;

/**
 * Loads a model.
 * 
 */
public class LoadModelTask extends AsyncTaskEx<Void, Void, Void>
{
	private final Model model;
	/**
	 * Read in doInBackground, so it must be set before execute; when true the load is called with
	 * true, otherwise with no argument.
	 */
	private boolean onlyFromNetwork = false;

	public LoadModelTask(Model model)
	{
		super();
		// Failing early here keeps every callback below free of null checks on the model.
		if (model == null)
			throw new IllegalArgumentException("model cannot be null");
		this.model = model;
	}

	public Model getModel()
	{
		return model;
	}

	@Override
	protected void onPreExecute()
	{
		Log.i(Model.TAG, "loading model: " + model.getDefinitionId());
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params)
	{
		if(onlyFromNetwork)
		{
			model.loadModel(true);
		}
		else
		{
			model.loadModel();
		}

		return null;
	}

	@Override
	protected void onPostExecute(Void result)
	{
		super.onPostExecute(result);
		Log.i(Model.TAG, "finnish loading model: " + model.getDefinitionId());
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		Log.d(LoadModelTask.class.getSimpleName(), "Model: " + model.getIdentifier() + " got cancelled while loading");
	}

	public boolean isOnlyFromNetwork() {
		return onlyFromNetwork;
	}

	public void setOnlyFromNetwork(boolean onlyFromNetwork) {
		this.onlyFromNetwork = onlyFromNetwork;
	}

}
