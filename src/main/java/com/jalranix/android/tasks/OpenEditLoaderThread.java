/*
 * Loads a media model on its own thread for editing and reports to an attachable host. The
 * progress dialog is shown first, percent-complete updates are forwarded while the model notifies
 * observers, and a final status is delivered unless cancel ran. The host can be swapped with
 * attach and detach; cancel hides the dialog, marks the status CANCELLED, stops the model and
 * drops the host. Image-to-PDF fields are only stored here for callers to read back.
 */
package com.jalranix.android.tasks;

import com.jalranix.android.fragments.ScribbleFragment;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpenEditLoaderThread extends Thread implements Observer
{

	IOpenEditFragment activity;

	MediaModel model;

	private boolean stopLoading;

	boolean finished;

	private String parentId;
	private String rcid;
	
	private boolean image2PDF;

	ScribbleFragment.ScribbleLoadStatus status = ScribbleFragment.ScribbleLoadStatus.LOADING;

	private AtomicBoolean alreadyOpened = new AtomicBoolean(false);

	public OpenEditLoaderThread(IOpenEditFragment activity, MediaModel model)
	{
		this.activity = activity;
		this.model = model;
	}

	public void run()
	{
		super.run();
		if (activity != null)
			activity.onShowProgressDialog();

		model.addObserver(this);

		model.loadModel();

		// Removed right after the blocking load so later model notifications no longer reach this
		// thread.
		model.deleteObserver(this);

		// After a cancel the host was already cleared, so no finish callback is sent.
		if (!stopLoading)
		{
			this.finished = true;
			if (activity != null)
				activity.onLoadDocumentFinished(getStatus());
		}

	}

	public void attach(IOpenEditFragment activity)
	{
		this.activity = activity;
	}

	public void detach()
	{
		activity = null;
	}

	public void cancel()
	{
		if (activity != null)
			activity.onHideProgressDialog();
		stopLoading = true;
		status = ScribbleFragment.ScribbleLoadStatus.CANCELLED;
		model.cancel();
		activity = null;
	}

	public MediaModel getModel()
	{
		return model;
	}

	/**
	 * Success maps to SUCCESS; a failure with an undefined network result maps to CANCELLED; any
	 * other failure keeps the previous value, LOADING unless cancel set CANCELLED.
	 */
	public ScribbleFragment.ScribbleLoadStatus getStatus()
	{
		if(model.getModelResultType() == Model.ModelResult.SUCCESS)
		{
			status = ScribbleFragment.ScribbleLoadStatus.SUCCESS;
		}
		else
		{
			if(model.getNetworkResultType() == Model.NetworkResultType.SC_UNDEFINED)
			{
				status = ScribbleFragment.ScribbleLoadStatus.CANCELLED;
			}
		}

		return status;
	}

	/**
	 * Returned as the shared object itself so callers can test and set it atomically.
	 */
	public AtomicBoolean getAlreadyOpened()
	{
		return alreadyOpened;
	}

	@Override
	public void update(Observable observable, Object data)
	{
		if (observable == model)
		{
			// get progress file read
			if (activity != null)
				activity.onProgressUpdate(model.getPercentComplete());
		}
	}

	public void setImage2PDFFields(String parentId, String rcid)
	{
		image2PDF = true;
		this.parentId = parentId;
		this.rcid = rcid;
	}

	public boolean isImage2PDF()
	{
		return image2PDF;
	}

	public String getParentId()
	{
		return parentId;
	}

	public String getRcid()
	{
		return rcid;
	}

	
}
