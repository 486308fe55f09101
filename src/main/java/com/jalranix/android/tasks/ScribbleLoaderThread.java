/*
 * Prepares a document for the scribble editor on a background thread. It loads the file's item
 * model to find a URL when none was given, builds a media model that is always fetched as a PDF,
 * and, for non-PDF files with a connection, polls the server's file:convert call until the file is
 * fully converted. The media model is then loaded while progress is forwarded to the attached
 * host, and a finish status is reported unless the load was stopped. The host, cancel and progress
 * updates share this object's monitor.
 */
package com.jalranix.android.tasks;

import android.util.Log;

import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.json.ViewerContext;
import com.jalranix.android.fragments.ScribbleFragment;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;
import com.jalranix.android.model.MediaModel;
import com.jalranix.android.model.Model;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class ScribbleLoaderThread extends Thread implements Observer
{
	public static final String TAG = ScribbleLoaderThread.class.getSimpleName();

	// conversion states reported by the server
	private static final String CONVERTING = "beingConverted";
	private static final String QUEUED = "queuedForConversion";
	private static final String FULLY_CONVERTED = "fullyConverted";

	private static final String CONVERTED_FAILED = "conversionFailed";

	IOpenEditFragment activity;

	MediaModel mediaModel;

	ItemModel itemModel;
	
	String url;

	private boolean stopLoading;

	ScribbleFragment.ScribbleLoadStatus status = ScribbleFragment.ScribbleLoadStatus.LOADING;

	String filename;

	String mimetype;

	String rcId;

	String fileId;
	
	String parentId;
	
	private boolean brandNewDoc;

	public ScribbleLoaderThread(IOpenEditFragment activity, String filename, String mime, String rcid, String fileid, String parentId, String url)
	{
		this.activity = activity;
		this.filename = filename;
		this.mimetype = mime;
		this.rcId = rcid;
		this.fileId = fileid;
		this.url = url;
		this.parentId = parentId;
	}

	public void run()
	{
		super.run();

		itemModel = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), fileId);
		itemModel.loadModel();
		// A file known by its id alone (one just uploaded) is read from its own address.
		if (url == null && itemModel.getItemDefinition() != null) {
			// A PDF is read from its contents URL and any other type from its PDF URL, since the
			// media model below is always set up as a PDF.
			url = "application/pdf".equals(mimetype) ? itemModel.getItemDefinition().getContentsUrl() : itemModel.getItemDefinition().getPdfUrl();
		}

		mediaModel = MediaModel.getMediaModel(fileId, url, ViewerContext.UrlType.PDF);
		mediaModel.setParentId(parentId);
		mediaModel.setFilename(filename);
		mediaModel.setMimeType("application/pdf");
		// should this file be converted
		if (Model.connectionState.isDataConnectionAvailable() && !"application/pdf".equals(mimetype))
		{

			boolean ready = false;
			while (!ready)
			{
				if (!stopLoading)
				{
					try
					{
						// Rebuilt on each pass with the same rcID and fileID; the status in the
						// server's reply decides the next step.
						Map<String, String> params = new HashMap<String, String>();
						params.put("rcID", rcId);
						params.put("fileID", fileId);

						JSONObject r = NetworkUtilities.clientApiCall("file:convert", params);
						JSONObject result = r.getJSONObject("result");
						Log.i(TAG, r.toString());
						if (result != null)
						{
							// The server's conversion state string, which shadows the status field
							// of this thread.
							String status = result.getString("status");
							if (status.equals(FULLY_CONVERTED))
							{
								ready = true;
							}
							else if (CONVERTED_FAILED.equals(status))
							{
								// conversion failed
								// notify activity
								if (activity != null)
									activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.CONVERSION_FAILED);
								return;
							}
							else if (status.equals(CONVERTING))
							{
								// Example: while beingConverted each pass waits 2000 ms and then
								// reports -1; queuedForConversion reports -2 first and then waits
								// 5000 ms; any other state waits 1000 ms.
								Thread.sleep(2000);

								if (activity != null)
									activity.onProgressUpdate(-1);
							}
							else if (status.equals(QUEUED))
							{
								if (activity != null)
									activity.onProgressUpdate(-2);
								Thread.sleep(5000);
							}
							else
							{
								Thread.sleep(1000);
							}
						}
						else
						{
							Thread.sleep(1000);
						}
					}
					catch (IOException e)
					{
						// notify activity
						if (activity != null)
							activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.CONVERSION_FAILED);
						return;
					}
					catch (InterruptedException e)
					{
						// notify activity
						if (activity != null)
							activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.CONVERSION_FAILED);
						return;
					}
					catch (JSONException e)
					{
						// notify activity
						if (activity != null)
							activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.CONVERSION_FAILED);
						return;
					}
					catch (Exception e)
					{
						// notify activity
						if (activity != null)
							activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.CONVERSION_FAILED);
						return;
					}
				}
				else
				{
					// A cancel has already told the host CANCELLED, so the thread exits quietly.
					return;
				}

			}
		}

		mediaModel.addObserver(this);
		mediaModel.loadModel();
		mediaModel.deleteObserver(this);

		// Held on the same monitor as cancel so a cancel cannot run between the stopLoading check
		// and the finish callback and produce a second status.
		synchronized (this)
		{
		if (!stopLoading)
		{
			if (mediaModel.getModelResultType() == Model.ModelResult.SUCCESS)
			{
				if (activity != null)
				{
					// brandNewDoc is only set while a host is attached and the load returned
					// SC_OK.
					if(mediaModel.getNetworkResultType() == Model.NetworkResultType.SC_OK)
					{
						brandNewDoc = true;
					}
					activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.SUCCESS);
				}
			}
			else
			{
				// error
				if (activity != null)
					activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.ERROR);
			}
		}
		}

	}

	/**
	 * mediaModel is null until run creates it, so an early cancel only sets the flag; the polling
	 * loop and the final check in run then stop without reporting.
	 */
	public synchronized void cancel()
	{
		stopLoading = true;

		// stop fetching model
		if (mediaModel != null)
		{
			mediaModel.cancel();
		}

		if (activity != null)
		{
			// cancelled
			activity.onLoadDocumentFinished(ScribbleFragment.ScribbleLoadStatus.CANCELLED);
			activity = null;
		}
	}

	/**
	 * Synchronized so a progress update never goes to a host that detach or cancel is clearing at
	 * the same moment.
	 */
	@Override
	public synchronized void update(Observable observable, Object data)
	{
		if (observable == mediaModel)
		{
			// get progress file read
			if (activity != null)
				activity.onProgressUpdate(mediaModel.getPercentComplete());
		}
	}

	public boolean isBrandNewDoc()
	{
		return brandNewDoc;
	}
	
	public synchronized void attach(IOpenEditFragment activity)
	{
		this.activity = activity;
	}

	public synchronized void detach()
	{
		activity = null;
	}

	/**
	 * Before run creates the media model this returns LOADING; afterwards success gives SUCCESS,
	 * an undefined network result gives LOADING, and any other failure keeps the last value.
	 */
	public ScribbleFragment.ScribbleLoadStatus getStatus()
	{
		if(mediaModel != null)
		{
			if(mediaModel.getModelResultType() == Model.ModelResult.SUCCESS)
			{
				status = ScribbleFragment.ScribbleLoadStatus.SUCCESS;
			}
			else
			{
				if(mediaModel.getNetworkResultType() == Model.NetworkResultType.SC_UNDEFINED)
				{
					status = ScribbleFragment.ScribbleLoadStatus.LOADING;
				}
			}
		}
		
		return status;
	}

	public MediaModel getMediaModel() {
		return mediaModel;
	}

	/**
	 * run creates its own media model, so a value set before run reaches that step is replaced.
	 */
	public void setMediaModel(MediaModel model) {
		this.mediaModel = model;
	}

	public String getUrl() {
		return url;
	}

	public ItemModel getItemModel() {
		return itemModel;
	}
}
