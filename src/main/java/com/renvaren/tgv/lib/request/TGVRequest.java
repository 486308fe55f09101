/*
 * Bridges engine prompts and host answers through one shared instance. A fire* call builds a
 * request object and posts it to every listener on the main looper. The host fills in the result
 * and response and passes the same object back through notifyString or notifyExcelCellEdit. Those
 * methods forward the result's ordinal and the response to native code and report only whether the
 * engine queued the answer.
 */
package com.renvaren.tgv.lib.request;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Carries the engine's requests for user input to the host, through the fire* callbacks posted
 * to the main looper, and the answers back to the engine.
 */
public final class TGVRequest {

	private static TGVInstanceManager<TGVRequest> instanceManager = new TGVInstanceManager<TGVRequest>();

	private final Set<TGVRequestListener> listeners;
	private final Handler msgQueue;

	private TGVRequest() {
		initRequest();
		msgQueue = new Handler(Looper.getMainLooper());
		listeners = new HashSet<TGVRequestListener>();
	}

	public synchronized static TGVRequest getInstance() {
		TGVRequest instance = instanceManager.getInstance();
		if (instance == null) {
			instance = new TGVRequest();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	public boolean addRequestListener(TGVRequestListener listener) {
		return listeners.add(listener);
	}

	public boolean removeRequestListener(TGVRequestListener listener) {
		return listeners.remove(listener);
	}

	public TGVCommandResult notifyString(TGVRequestString request) {
		// Sends ACCEPTED as 0 or REJECTED as 1, plus the response, which is null when the host
		// never set one.
		return result(nativeNotifyString(request.getResult().toInt(), request.getResponse()));
	}

	public TGVCommandResult notifyExcelCellEdit(TGVRequestExcelCellEdit request) {
		return result(nativeNotifyExcelCellEdit(request.getResult().toInt(), request.getResponse()));
	}

	private static TGVCommandResult result(int nativeResult) {
		return nativeResult == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
	}

	void fireRequestStringEvent(String caption, String defaultString, int maxChar, boolean multiline,
			boolean secret) {
		// Every listener receives the same request object, so with several listeners the last one
		// to set a result or response decides what notifyString later sends.
		final TGVRequestString request = new TGVRequestString(this, caption, defaultString, maxChar, multiline,
				secret);
		for (final TGVRequestListener listener : listeners) {
			msgQueue.post(new Runnable() {
				public void run() {
					listener.onRequestString(request);
				}
			});
		}
	}

	void fireRequestExcelCellEditEvent(String caption, String defaultString, int maxChar, boolean multiline,
			int cellCategory, ExcelFormulaCategory[] categories) {
		// cellCategory is an ordinal, so 5 becomes DATE; a value outside 0 to 6 throws
		// ArrayIndexOutOfBoundsException before any listener is told.
		final TGVRequestExcelCellEdit request = new TGVRequestExcelCellEdit(this, caption, defaultString, maxChar,
				multiline, TGVRequestExcelCellCategory.values()[cellCategory], categories);
		for (final TGVRequestListener listener : listeners) {
			msgQueue.post(new Runnable() {
				public void run() {
					listener.onRequestExcelCellEdit(request);
				}
			});
		}
	}

	private native void initRequest();

	private native int nativeNotifyString(int result, String response);

	private native int nativeNotifyExcelCellEdit(int result, String response);
}
