/*
 * Fetches and parses a web API reply on a background thread into the given WebApiResponse, showing
 * the activity's indeterminate progress spinner meanwhile. Parse and connection errors are stored
 * as the response's message instead of being thrown, and the response's observers are notified
 * when the task finishes, whether or not it succeeded.
 */
package com.jalranix.android.tasks;

import android.app.Activity;
import android.content.Context;

import com.commonsware.cwac.task.AsyncTaskEx;
import com.jalranix.android.client.soonrwebapi.WebApiResponse;
import com.jalranix.android.client.soonrwebapi.WebApiResponseParser;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;

import org.xml.sax.SAXException;

public class WebApiTask extends AsyncTaskEx<Void, Void, WebApiResponse> {
	private String url;
	private WebApiResponse response;
	/**
	 * Held weakly so the task does not keep an activity alive; setContext can attach a new one.
	 */
	private WeakReference<Context> contextRef;
	
	public WebApiTask(Context context, String url, WebApiResponse response) {
		if (url == null) {
			throw new IllegalArgumentException("url cannot be null");
		}
		if (response == null) {
			throw new IllegalArgumentException("response cannot be null");
		}
		this.contextRef = new WeakReference<Context>(context);
		this.url = url;
		this.response = response;
	}
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		Context context = this.contextRef.get();
		// The context is cast to Activity, so only an Activity may be passed.
		if (context != null) {
			((Activity)context).setProgressBarIndeterminateVisibility(true);
		}
	}
	
	@Override
	protected WebApiResponse doInBackground(Void... param) {
		try {
			WebApiResponseParser parser = new WebApiResponseParser(url, response);
			// The parser's return value replaces the field, so observers are notified on the
			// parsed response.
			response = parser.parse();
		} catch (MalformedURLException e) {
			response.setMessage(e.getMessage());
		} catch (KeyManagementException e) {
			response.setMessage(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			response.setMessage(e.getMessage());
		} catch (IOException e) {
			response.setMessage(e.getMessage());
		} catch (SAXException e) {
			response.setMessage(e.getMessage());
		}
		return response;
	}
	
	@Override
	protected void onPostExecute(WebApiResponse result) {
		super.onPostExecute(result);
		Context context = this.contextRef.get();
		if (context != null) {
			((Activity)context).setProgressBarIndeterminateVisibility(false);
		}
		// Notified through the field, which is the same object doInBackground returned.
		response.notifyObservers();
	}
	
	public void setContext(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}
}
