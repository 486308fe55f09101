/*
 * Provides a single Java front end to a native engine that opens documents, takes input and
 * reports back through listener callbacks. Public methods forward each request to a native method;
 * most of those return an int, and 1 is mapped to COMMAND_QUEUED while any other value is mapped
 * to COMMAND_FAILED. Content URIs are first turned into pseudo file paths by uriToPath before they
 * reach start or loadDocument. The package-private fire methods take raw integer codes, turn them
 * into events or captured values, and post one Runnable per registered listener to a Handler on
 * the main looper, so listener methods run on the main thread. The listener set, that Handler and
 * the Context saved by start are the state the methods share.
 */
package com.renvaren.tgv.lib.app;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore.Video;
import android.webkit.MimeTypeMap;

import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVError;
import com.renvaren.tgv.lib.TGVErrorMap;
import com.renvaren.tgv.lib.TGVInstanceManager;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVRuntimeException;

import java.util.EventObject;
import java.util.HashSet;
import java.util.Set;

/**
 * Final class with a private constructor: the only way to get an instance is the synchronized
 * getInstance, which keeps one shared instance in instanceManager.
 */
public final class TGVApp {

	private static final String debugTag = "TGVApp"; //$NON-NLS-1$

	/**
	 * Message ids passed as the first argument of nativePostMessage; notifyUploadResult posts the
	 * complete and failed ids.
	 */
	public static final int RenvarenAppMsg_UseExternalUpload = 0x1000;
	public static final int RenvarenAppMsg_UploadComplete = 0x1001;
	public static final int RenvarenAppMsg_UploadFailed = 0x1002;
	public static final int RenvarenAppMsg_EnableCutCopyPaste = 0x1003;
	/**
	 * Static holder for the one TGVApp; it is read and written only inside the synchronized static
	 * methods.
	 */
	private static TGVInstanceManager<TGVApp> instanceManager = new TGVInstanceManager<TGVApp>();
	/**
	 * Set by every start overload and read by getLocalAppStorage, so start must have run before
	 * any storage path is asked for; loadDocument does not update it.
	 */
	private Context appContext;

	/**
	 * A set, so adding a listener that is already present returns false and each listener is
	 * notified at most once per event; iteration order is unspecified.
	 */
	private Set<TGVAppEventListener> appListeners = null;
	/**
	 * Bound to the main looper, so every listener callback posted through it runs on the main
	 * thread, whichever thread calls the fire method.
	 */
	private Handler msgQueue;

	/**
	 * initApp runs first, before the Handler and the listener set are created.
	 */
	private TGVApp() {
		initApp();
		msgQueue = new Handler(Looper.getMainLooper());
		appListeners = new HashSet<TGVAppEventListener>();
	}

	/**
	 * Creates the instance lazily on first call; synchronizing on the class keeps two threads from
	 * each building and storing an instance.
	 */
	public synchronized static TGVApp getInstance() throws TGVRuntimeException {
		TGVApp instance = instanceManager.getInstance();

		if (instance == null) {
			instance = new TGVApp();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	@SuppressWarnings("unused")
	private synchronized static void removeInstance() {
		instanceManager.removeInstance();
	}

	/**
	 * Returns the result of the set's add: true for a new listener, false if it was already
	 * registered.
	 */
	public boolean addAppEventListener(TGVAppEventListener listener) {
		return appListeners.add(listener);
	}

	/**
	 * Returns false when the listener was not registered.
	 */
	public boolean removeAppEventListener(TGVAppEventListener listener) {
		return appListeners.remove(listener);
	}

	/**
	 * Same pattern as most commands below: the native call returns 1 when the command was queued;
	 * 0 or any other value gives COMMAND_FAILED.
	 */
	public TGVCommandResult setHeapLimit(int limit) {
		TGVLog.d(debugTag, "setHeapLimit"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeSetHeapLimit(limit) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	public TGVCommandResult setExpandingHeap() {
		TGVLog.d(debugTag, "setExpandingHeap"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeSetExpandingHeap() == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public String uriToPath(Uri uri, Context context)
	{
		String scheme = uri.getScheme();
		String authority = uri.getAuthority();
		String path = uri.getPath();
		String uriStr = uri.toString();

		// Content URIs become "/scheme/authority/path/displayName"
		if (scheme.startsWith("content"))
		{
			ContentResolver cr = context.getContentResolver();
			String filename = null;

			try
			{
				String[] projection = new String[] { Video.Media.DISPLAY_NAME };

				// Asks only for the display-name column; a null cursor leaves filename null, which
				// selects the default name below.
				Cursor query = cr.query(uri, projection, null, null, null);
				if (query != null)
				{
					// The result of moveToFirst is not checked; if the cursor is empty the read
					// throws, the catch below swallows it and filename stays null.
					query.moveToFirst();
					filename = query.getString(query.getColumnIndex(Video.Media.DISPLAY_NAME));
				}
			}
			catch (Exception e)
			{
				// Any failure of the lookup is only logged; the path is still built with a default
				// name.
				TGVLog.d(debugTag, "Caught exception trying to display name");
			}

			// The scheme, authority and URI path are joined here; the file name is appended after
			// it is chosen.
			path = "/" + scheme + "/" + authority + path;

			if (filename == null)
			{
				// No display name: use a default name plus the URL's extension
				MimeTypeMap extMap = MimeTypeMap.getSingleton();

				// The extension is taken from the end of the URI string, so a URI ending in
				// doc.pdf yields "pdf", and one with no dot in its last segment yields an empty
				// string.
				String ext = extMap.getFileExtensionFromUrl(uriStr).trim();

				// The match covers the whole URI string, authority included, so any URI containing
				// "mail" or "attachment" gets the name attachment, for example attachment.pdf, and
				// all others get content, for example content.pdf.
				if (uriStr.contains("attachment") || uriStr.contains("mail"))
				{
					filename = "attachment";
				}
				else
					filename = "content";

				// Only a non-empty extension is added, so a URI without one yields a bare
				// "content" or "attachment".
				if (ext != null && ext.length() > 0)
				{
					filename += ("." + ext);
				}
			}

			// Append the file name
			path += "/" + filename;
		}
		TGVLog.i(debugTag, "Starting Renvaren with file " + path); //$NON-NLS-1$
		return path;
	}

	/**
	 * Saves the context, converts the URI with uriToPath and hands the resulting path to the
	 * String overload; contentUri must not be null here, since uriToPath reads its scheme.
	 */
	public TGVCommandResult start(String appInitData, Uri contentUri, Context context) {
		appContext = context;

		String filename = uriToPath(contentUri, context);

		return start(appInitData, filename, context);
	}

	/**
	 * Unlike the overload without a view, a null contentUri is allowed and passes a null path to
	 * the native start.
	 */
	public TGVCommandResult start(String appInitData, Uri contentUri, Context context, TGVAppViews view) {
		appContext = context;

		String filename = null;
		if (contentUri != null) {
			filename = uriToPath(contentUri, context);
		}
		
		return start(appInitData, filename, context, view);
	}

	
	
	/**
	 * Used by both URI overloads without a view; the path goes to nativeStart as given.
	 */
	public TGVCommandResult start(String appInitData, String filePath, Context context) {
		TGVLog.d(debugTag, "start"); //$NON-NLS-1$
		appContext = context;
		// Print a warning if we didnt queue it properly?
		return (nativeStart(appInitData, filePath) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * view must be non-null, because its toInt value is passed to the native start.
	 */
	public TGVCommandResult start(String appInitData, String filePath, Context context, TGVAppViews view) {
		TGVLog.d(debugTag, "start View: " + view);
		appContext = context;
		// Print a warning if we didnt queue it properly?
		return (nativeStartWithView(appInitData, filePath, view.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	/**
	 * Starts with no file by passing a null path to nativeStart.
	 */
	public TGVCommandResult start(String appInitData, Context context) {
		TGVLog.d(debugTag, "start"); //$NON-NLS-1$
		appContext = context;
		// Print a warning if we didnt queue it properly?
		return (nativeStart(appInitData, null) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult addEmbedded(String appInitData, String filePath) {
		TGVLog.d(debugTag, "addEmbedded"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeAddEmbedded(appInitData, filePath) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Needs the init-complete event from an earlier start or addEmbedded; only its app handle is
	 * passed to the native side.
	 */
	public TGVCommandResult removeEmbedded(TGVAppInitCompleteEvent initResult) {
		TGVLog.d(debugTag, "removeEmbedded"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeRemoveEmbedded(initResult.getAppHandlePtr()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Passes both the app handle and the init function pointer carried by the same init-complete
	 * event.
	 */
	public TGVCommandResult bringEmbeddedToFront(TGVAppInitCompleteEvent initResult) {
		TGVLog.d(debugTag, "bringEmbeddedToFront"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeBringEmbeddedToFront(initResult.getAppHandlePtr(), initResult.getInitFnPtr()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Returns a plain boolean: true only when the native call returns 1.
	 */
	public boolean shutDown() {
		TGVLog.d(debugTag, "shutDown"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeShutDown() == 1);
	}

	/**
	 * Converts the URI with uriToPath and loads the resulting path; unlike start, it does not save
	 * the context.
	 */
	public TGVCommandResult loadDocument(Uri uri, Context context, TGVAppLoadFlags flag)
	{

		TGVLog.d(debugTag, "loadDocument from uri");

		String filename = uriToPath(uri, context);

		return loadDocument(filename, flag);
	}

	public TGVCommandResult loadDocument(Uri uri, Context context, TGVAppLoadFlags flag, TGVAppViews view)
	{
		TGVLog.d(debugTag, "loadDocument from uri: View" + view);

		String filename = uriToPath(uri, context);

		return loadDocument(filename, flag, view);
	}
	
	/**
	 * The flag is sent as its integer form from toInt.
	 */
	public TGVCommandResult loadDocument(String docName, TGVAppLoadFlags flag) {
		TGVLog.d(debugTag, "loadDocument"); //$NON-NLS-1$
		return (nativeLoadDocument(docName, flag.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult loadDocument(String docName, TGVAppLoadFlags flag, TGVAppViews view) {
		TGVLog.d(debugTag, "loadDocument"); //$NON-NLS-1$
		return (nativeLoadDocumentWithView(docName, flag.toInt(), view.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	/**
	 * Same as the flag overload with a flag value of 0.
	 */
	public TGVCommandResult loadDocument(String docName) {
		TGVLog.d(debugTag, "loadDocument"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeLoadDocument(docName, 0) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * The length is passed separately from the array, and docExt is passed along with the bytes.
	 */
	public TGVCommandResult loadDocumentFromMemory(byte[] docContents,long docLen,String  docExt,TGVAppLoadFlags flag) {
		TGVLog.d(debugTag, "loadDocumentFromMemory"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeLoadDocumentFromMemory(docContents, docLen, docExt, flag.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	public TGVCommandResult loadDocumentUrl(String urlName,TGVAppLoadFlags flag) {
		TGVLog.d(debugTag, "loadDocumentUrl"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeLoadDocumentUrl(urlName,flag.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	public TGVCommandResult loadUrlUserInput(String urlName,TGVAppLoadFlags flag) {
		TGVLog.d(debugTag, "loadUrlUserInput"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeLoadUrlUserInput(urlName, flag.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult reloadDocument(TGVAppLoadFlags flag) {
		TGVLog.d(debugTag, "reloadDocument"); //$NON-NLS-1$
		return (nativeReloadDocument(flag.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Uses a flag value of 0, like the one-argument loadDocument.
	 */
	public TGVCommandResult reloadDocument() {
		TGVLog.d(debugTag, "reloadDocument"); //$NON-NLS-1$
		return (nativeReloadDocument(0) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult closeDocument() {
		TGVLog.d(debugTag, "closeDocument"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeCloseDocument() == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Returns true only when the native call returns 1.
	 */
	public boolean hidden() {
		TGVLog.d(debugTag, "hidden"); //$NON-NLS-1$
		return nativeHidden() == 1;
	}

	public TGVCommandResult exposed() {
		TGVLog.d(debugTag, "exposed"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeExposed() == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Logs under the label focusPause, not deactivate; activate logs focusResume.
	 */
	public void deactivate() {
		TGVLog.d(debugTag, "focusPause"); //$NON-NLS-1$
		nativeDeactivate();
	}

	public void activate() {
		TGVLog.d(debugTag, "focusResume"); //$NON-NLS-1$
		nativeActivate();
	}
	
	/**
	 * Encodes the string as UTF-8 and adds a trailing zero byte. For example "ab" gives {0x61,
	 * 0x62, 0} with length 3, and "é" gives two bytes plus the zero for length 3. A null string,
	 * or any exception while encoding, gives null.
	 */
	public byte[] stringToByteArray(String str)
    {
		byte[] strArray;
		if (str == null)
		{
			strArray = null;
		}
		else
		{
	        try
	        {
	    		byte[] srcBytes = str.getBytes("UTF-8");
	    		int len = srcBytes.length;
	    		// One extra byte holds the terminating zero written after the copy loop.
	    		strArray = new byte[len+1];
	    		int i;
	            for (i=0; i<len; i++)
	            {
	            	strArray[i] = srcBytes[i];
	            }
	            // After the loop i equals len, so this writes the last slot.
	            strArray[i] = 0;
	        }
	        catch (Exception e)
	        {
	        	strArray = null;
	        }
		}
        return strArray;
    }

	/**
	 * On success the UTF-8 name and its terminator are posted, and the length includes the
	 * terminator, so "a.txt" is sent as 6 bytes. A null name gives a null buffer and length 0. On
	 * failure no name is sent.
	 */
	public void notifyUploadResult(String newFilename,boolean uploadSucceded) {
		TGVLog.d(debugTag, "notifyUploadResult"); //$NON-NLS-1$
		if (uploadSucceded == true) {
			byte[] byteArray = stringToByteArray(newFilename);
            nativePostMessage(RenvarenAppMsg_UploadComplete, byteArray,(byteArray != null) ? byteArray.length : 0);
		} else {
			nativePostMessage(RenvarenAppMsg_UploadFailed, null,0);
		}
	}

	public void suspend() {
		TGVLog.d(debugTag, "suspend"); //$NON-NLS-1$
		nativeSuspend();
	}

	public void resume() {
		TGVLog.d(debugTag, "resume"); //$NON-NLS-1$
		nativeResume();
	}

	/**
	 * The command, key and raw-int overloads all end in the same nativeKeyPress call; the first
	 * two pass getValue of their argument.
	 */
	public TGVCommandResult keyPress(TGVCommand command,int repeatCount) {
		TGVLog.d(debugTag, "keyPress: command code: " + command); //$NON-NLS-1$
		return (nativeKeyPress(command.getValue(),repeatCount) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	public TGVCommandResult keyPress(TGVKey key,int repeatCount) {
		TGVLog.d(debugTag, "keyPress: key code: " + key); //$NON-NLS-1$
		return (nativeKeyPress(key.getValue(),repeatCount) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}
	
	public TGVCommandResult keyPress(int keyCode,int repeatCount) {
		TGVLog.d(debugTag, "keyPress: key code:" + keyCode); //$NON-NLS-1$
		return (nativeKeyPress(keyCode,repeatCount) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Same three-way split as keyPress, ending in nativeKeyRelease.
	 */
	public TGVCommandResult keyRelease(TGVCommand command) {
		TGVLog.d(debugTag, "keyRelease: command code: " + command); //$NON-NLS-1$
		return (nativeKeyRelease(command.getValue()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult keyRelease(TGVKey key) {
		TGVLog.d(debugTag, "keyRelease: key code: " + key); //$NON-NLS-1$
		return (nativeKeyRelease(key.getValue()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult keyRelease(int keyCode) {
		TGVLog.d(debugTag, "keyRelease: key code:" + keyCode); //$NON-NLS-1$
		return (nativeKeyRelease(keyCode) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult imeTextComposing(String text) {
		TGVLog.d(debugTag, "ImeTextComposing: text:" + text); //$NON-NLS-1$
		return (nativeImeTextComposing(text) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult imeTextCommitted(String text) {
		TGVLog.d(debugTag, "ImeTextCommitted: text:" + text); //$NON-NLS-1$
		return (nativeImeTextCommitted(text) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult keyboardVisible(boolean editValid, boolean softKeyboard) {
		TGVLog.d(debugTag, "keyboardVisible: " + editValid + " " + softKeyboard); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		return (nativeKeyboardVisible(editValid, softKeyboard) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Down, move and up share one signature; only down and up are logged, so moves do not flood
	 * the log.
	 */
	public TGVCommandResult pointerDown(int eventFlags, long eventtime,int x, int y) {
		TGVLog.d(debugTag, "pointerDown:" + x + ", " + y + "," + eventtime + "," + eventFlags); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		return (nativePointerDown(eventFlags, eventtime, x, y) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult pointerMove(int eventFlags, long eventtime,int x, int y) {
		return (nativePointerMove(eventFlags, eventtime, x, y) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult pointerUp(int eventFlags, long eventtime,int x, int y) {
		TGVLog.d(debugTag, "pointerUp:" + x + ", " + y + "," + eventtime + "," + eventFlags); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$
		return (nativePointerUp(eventFlags, eventtime, x, y) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Reads the setting from the native side on each call; nothing is cached here.
	 */
	public boolean getSoftKeyRepeats() {
		return this.nativeGetSoftKeyRepeats();
	}

	/**
	 * Soft-key repeats and soft-key release must not both be on. Turning repeats on while release
	 * is on throws; turning it off never throws.
	 */
	public void setSoftKeyRepeats(boolean enableRepeats)
			throws IllegalStateException {
		if (enableRepeats && getSoftKeyRelease()) {
			throw new IllegalStateException(
					"Can't set both soft repeats and soft release"); //$NON-NLS-1$
		}

		this.nativeSetSoftKeyRepeats(enableRepeats);
	}

	public boolean getSoftKeyRelease() {
		return this.nativeGetSoftKeyRelease();
	}

	/**
	 * Mirror of setSoftKeyRepeats: enabling release throws while repeats are on.
	 */
	public void setSoftKeyRelease(boolean enableRelease)
			throws IllegalStateException {
		if (enableRelease && getSoftKeyRepeats()) {
			throw new IllegalStateException(
					"Can't set both soft repeats and soft release"); //$NON-NLS-1$
		}

		this.nativeSetSoftKeyRelease(enableRelease);
	}

	public TGVCommandResult getFileInfo() {
		TGVLog.d(debugTag, "getFileInfo"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeGetFileInfo() == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public TGVCommandResult stopDocument() {
		TGVLog.d(debugTag, "stopDocument"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeStopDocument() == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	/**
	 * Both values are forwarded unchanged; nothing here checks their range.
	 */
	public void setTimeSlice(int slice, int yield) {
		TGVLog.d(debugTag, "setTimeSlice"); //$NON-NLS-1$
		this.nativeSetTimeSlice(slice, yield);
	}

	public void yieldNow() {
		TGVLog.d(debugTag, "yieldNow"); //$NON-NLS-1$
		this.nativeYieldNow();
	}

	public TGVCommandResult fitDocument(TGVAppFit fit) {
		TGVLog.d(debugTag, "fitDocument"); //$NON-NLS-1$
		// Print a warning if we didnt queue it properly?
		return (nativeFitDocument(fit.toInt()) == 1)?TGVCommandResult.COMMAND_QUEUED:TGVCommandResult.COMMAND_FAILED;
	}

	public void enterRenvaren() {
		nativeEnterRenvaren();
	}

	public void leaveRenvaren() {
		nativeLeaveRenvaren();
	}

	/**
	 * Builds no event when no listener is registered. The handle and function pointer stored in
	 * the event are what removeEmbedded and bringEmbeddedToFront later send back.
	 */
	void fireInitCompleteEvent(int appHandlePtr, int initFnPtr) {
		TGVLog.d(debugTag, "fireInitCompleteEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			TGVAppInitCompleteEvent initEvent = new TGVAppInitCompleteEvent(this, appHandlePtr, initFnPtr);
			this.notifyAppEvent(initEvent);
		}
	}

	/**
	 * Turns the integer code into a TGVAppInitFailedCode through the shared map and logs it as an
	 * error before notifying.
	 */
	void fireInitFailedEvent(int errorCode) {
		TGVLog.d(debugTag, "fireInitFailedEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			TGVAppInitFailedCodeMap map = TGVAppInitFailedCodeMap.getInstance();
			TGVAppInitFailedCode code = map.get(errorCode);
			TGVLog.e(debugTag,"Init failed with error code: " + code); //$NON-NLS-1$
			TGVAppInitFailedEvent failEvent = new TGVAppInitFailedEvent(this, code);
			this.notifyAppEvent(failEvent);
		}
	}

	/**
	 * Posts straight to each listener without building an event; a RuntimeException thrown by the
	 * listener is caught inside run on the main thread and dropped.
	 */
	void fireSplashScreenDoneEvent() {
		TGVLog.d(debugTag, "fireSplashScreenDoneEvent"); //$NON-NLS-1$
		for (final TGVAppEventListener listener : appListeners) {

			msgQueue.post(new Runnable() {
				@Override
				public void run() {
					try {
						listener.onSplashScreenDone();
					} catch (RuntimeException e) {
					}
				}
			});
		}
	}

	/**
	 * The integer code is turned into a shutdown type through its map before the event is built.
	 */
	void fireRequestShutdownEvent(int shutdownTypeCode) {
		TGVLog.d(debugTag, "fireRequestShutdownEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			TGVAppShutdownTypeMap map = TGVAppShutdownTypeMap.getInstance();
			TGVAppShutdownType shutdownType = map.get(shutdownTypeCode);
			TGVAppRequestShutdownEvent shutdownEvent = new TGVAppRequestShutdownEvent(this, shutdownType);
			this.notifyAppEvent(shutdownEvent);
		}
	}

	/**
	 * The status and item counts are passed on unchanged.
	 */
	void fireFileProgressResultEvent(int status, int itemsDone, int itemsTotal) {
		TGVLog.d(debugTag, "fireFileProgressResultEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			TGVAppFileProgressResultEvent progressEvent = new TGVAppFileProgressResultEvent(this, status, itemsDone,itemsTotal);
			this.notifyAppEvent(progressEvent);
		}
	}
	
	/**
	 * Load status, character set and flags arrive as integers and are each mapped to their enum.
	 * Any status other than FULLY_LOADED adds an extra debug line before the event is sent.
	 */
	void fireDocumentLoadedEvent(int loadStatus,int nInternetImagesDisplayed,boolean backgroundImageDisplayed,
			boolean redirectHeader,boolean hasBeenPrinted,int httpStatus,int charSet,int flags) {
		TGVLog.d(debugTag, "fireDocumentLoadedEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			TGVAppLoadedStatus loadStatusEnum = TGVAppLoadedStatusMap.getInstance().get(loadStatus);
			TGVAppCharSet charSetEnum = TGVAppCharSetMap.getInstance().get(charSet);
			TGVAppLoadedFlags flagsEnum = TGVAppLoadedFlagsMap.getInstance().get(flags);
			TGVLog.d(debugTag, "Document loaded"); //$NON-NLS-1$
			if (loadStatusEnum != TGVAppLoadedStatus.FULLY_LOADED)
				TGVLog.d(debugTag, "-- some content could not be displayed --"); //$NON-NLS-1$
			TGVAppDocumentLoadedEvent loadedEvent = new TGVAppDocumentLoadedEvent(this,loadStatusEnum,nInternetImagesDisplayed,
					backgroundImageDisplayed,redirectHeader,hasBeenPrinted,httpStatus,charSetEnum,flagsEnum);
			this.notifyAppEvent(loadedEvent);
		}
	}

	void fireDocumentClosedEvent() {
		TGVLog.d(debugTag, "fireDocumentClosedEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			TGVAppDocumentClosedEvent closedEvent = new TGVAppDocumentClosedEvent(this);
			this.notifyAppEvent(closedEvent);
		}
	}

	/**
	 * Null strings are replaced with empty strings, so listeners never receive null in this event.
	 */
	void fireFileInfoResultEvent(String filename, String fileDesc, String fileMimeType) {
		TGVLog.d(debugTag, "fireFileInfoResultEvent"); //$NON-NLS-1$
		if (!appListeners.isEmpty()) {
			if (filename == null) { filename = ""; } //$NON-NLS-1$
			if (fileDesc == null) { fileDesc = ""; } //$NON-NLS-1$
			if (fileMimeType == null) { fileMimeType = ""; } //$NON-NLS-1$
			TGVAppFileInfoResultEvent infoEvent = new TGVAppFileInfoResultEvent(this, filename, fileDesc, fileMimeType);
			this.notifyAppEvent(infoEvent);
		}
	}

	/**
	 * Here the try wraps only the post call; the listener call inside run has no catch of its own.
	 */
	void fireTitleInfoEvent(final String title) {
		for (final TGVAppEventListener listener : appListeners) {
			try {
				msgQueue.post(new Runnable() {

					@Override
					public void run() {
						listener.onTitleInfo(title);
					}
				});
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * Same shape as fireTitleInfoEvent: the try surrounds posting, not the listener call.
	 */
	void fireDocumentOnScreenEvent(final String documentTitle) {
		for (final TGVAppEventListener listener : appListeners) {
			try {
				msgQueue.post(new Runnable() {

					@Override
					public void run() {
						listener.onDocumentOnScreen(documentTitle);
					}
				});
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * All three flags are captured as final values so the posted Runnable carries them to the main
	 * thread.
	 */
	void fireInlineTextEntryEvent(final boolean editValid,
			final boolean softKeyboard,final boolean forceSwitch) {
		for (final TGVAppEventListener listener : appListeners) {
			try {
				msgQueue.post(new Runnable() {

					@Override
					public void run() {
						listener.onInlineTextEntry(editValid, softKeyboard,forceSwitch);
					}
				});
			} catch (RuntimeException e) {
			}
		}
	}

	/**
	 * From here on each posted Runnable catches a RuntimeException from its own listener, so one
	 * failing listener does not stop the others' runnables.
	 */
	void firePagesChangedCallback(final int pageNumber, final int nPages) {
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {

				@Override
				public void run() {
					try {
						listener.onScreenPagesChanged(pageNumber, nPages);
					} catch (RuntimeException e) {
					}
				}
			});
		}
	}

	/**
	 * The integer code is mapped to a TGVError once, before the loop, and the interactive flag
	 * reaches listeners as the abort argument.
	 */
	void fireErrorCallback(int securityError, boolean interactive) {
		
		TGVError err = TGVErrorMap.getInstance().get(securityError);
		final TGVError error = err;
		final boolean abort = interactive;
		
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {

				@Override
				public void run() {
					try {
						listener.onError(error,abort);
					} catch (RuntimeException e) {
					}
				}
			});
		}
	}
	
	/**
	 * Takes no arguments; each listener just gets onFatal on the main thread.
	 */
	void fireFatalErrorCallback()
	{
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {

				@Override
				public void run() {
					try {
						listener.onFatal();
					} catch (RuntimeException e) {
					}
				}
			});
		}
	}
	
	void fireSetFullScreen(final boolean fullScreen)
	{
		TGVLog.d(debugTag, "fireSetFullScreen"); //$NON-NLS-1$
		
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						listener.onSetFullScreen(fullScreen);
					} catch (RuntimeException e) {
					}
				}
			});
		}
	}

	/**
	 * The same text is posted to every listener.
	 */
	void fireSetClipboardText(final String textBuffer)
	{
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {

				@Override
				public void run() {
					try {
						listener.onSetClipboardText(textBuffer);
					} catch (RuntimeException e) {
					}
				}
			});
		}
	}

	/**
	 * The URL, mailto flag and save directory are passed on unchanged.
	 */
	void fireStartActivityWithIntent(final String sUrl,final boolean bIsMailto,final String saveDir)
	{
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {

				@Override
				public void run() {
					try {
						listener.onStartActivityWithIntent(sUrl,bIsMailto,saveDir);
					} catch (RuntimeException e) {
					}
				}
			});
		}		
	}

	/**
	 * Maps the engine's orientation code to an Android constant: LANDSCAPE gives
	 * SCREEN_ORIENTATION_LANDSCAPE, PORTRAIT gives SCREEN_ORIENTATION_PORTRAIT, LOCKED gives
	 * SCREEN_ORIENTATION_NOSENSOR, and any other code gives -1, the value of
	 * SCREEN_ORIENTATION_UNSPECIFIED.
	 */
	void fireSetRequestedOrientation(final int requestedOrientation) {
		TGVLog.d(debugTag, "fireSetRequestedOrientation"); //$NON-NLS-1$
		
		int androidReqOri = -1;
		
		if (requestedOrientation == TGVAppScreenOrientation.LANDSCAPE.toInt()) {
			androidReqOri = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; 
		} else if (requestedOrientation == TGVAppScreenOrientation.PORTRAIT.toInt()) {
			androidReqOri = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else if (requestedOrientation == TGVAppScreenOrientation.LOCKED.toInt()) {
        	androidReqOri = ActivityInfo.SCREEN_ORIENTATION_NOSENSOR;
		} else {
			androidReqOri = -1;
		}
		
		for (final TGVAppEventListener listener : appListeners) {
			// A final copy is needed because androidReqOri is reassigned above and so cannot be
			// captured by the anonymous Runnable.
			final int ori = androidReqOri; 
			msgQueue.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						listener.onSetRequestedOrientation(ori);
					} catch (RuntimeException e) {
					}
				}
			});
		}		
	}

	/**
	 * The menu item id is passed on unchanged.
	 */
	void fireMenuItemSelectedEvent(final int menuItemId)
	{
		TGVLog.d(debugTag, "fireMenuItemSelectedEvent"); //$NON-NLS-1$
		
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						listener.onMenuItemSelected(menuItemId);
					} catch (RuntimeException e) {
						
					}
				}
			});
		}				
	}
	
	/**
	 * The view code is sent to listeners as a raw int, with no mapping to an enum.
	 */
	void fireUe2FileviewerViewChangedEvent(final int view)
	{
		TGVLog.d(debugTag, "fireUe2FileviewerViewChangedEvent"); //$NON-NLS-1$
		
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						listener.onUe2FileviewerViewChanged(view);
					} catch (RuntimeException e) {
						
					}
				}
			});
		}				
	}

	/**
	 * The visibility value is passed on as a raw int.
	 */
	void fireUe2FileviewerTopbarStatusChangedEvent(final int visible)
	{
		TGVLog.d(debugTag, "fireUe2FileviewerTopbarStatusChangedEvent"); //$NON-NLS-1$
		
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						listener.onUe2FileviewerTopbarStatusChanged(visible);
					} catch (RuntimeException e) {
						
					}
				}
			});
		}				
	}

	/**
	 * The activation state is passed on as a raw int.
	 */
	void fireUe2FileviewerDocEditStateChangedEvent(final int activated)
	{
		TGVLog.d(debugTag, "fireUe2FileviewerDocEditStateChangedEvent"); //$NON-NLS-1$
		
		for (final TGVAppEventListener listener : appListeners) {
			msgQueue.post(new Runnable() {
				
				@Override
				public void run() {
					try {
						listener.onUe2FileviewerDocEditStateChanged(activated);
					} catch (RuntimeException e) {
						
					}
				}
			});
		}				
	}

	/**
	 * Builds /data/data/<package name>/ with a trailing slash from the context saved by start;
	 * before any start call appContext is null and this throws.
	 */
	String getLocalAppStorage()
	{
		return "/data/data/" + appContext.getPackageName() + "/";
	}
	
	/**
	 * Posts the event separately for each listener; the try here only covers posting.
	 */
	private void notifyAppEvent(final EventObject event) {

		for (final TGVAppEventListener listener : appListeners) {
			try {
				notifyAppEvent(event, listener);
			} catch (RuntimeException e) {

			}// do nothing
		}
	}

	/**
	 * Picks the listener method by the event's runtime type; an event of any other type is posted
	 * but reaches no listener method. A document-closed event carries no data, so onDocumentClosed
	 * takes no argument.
	 */
	private void notifyAppEvent(final EventObject event,final TGVAppEventListener listener) {
		msgQueue.post(new Runnable() {
			@Override
			public void run() {
				if (event instanceof TGVAppInitCompleteEvent) {
					listener.onInitComplete((TGVAppInitCompleteEvent) event);
				} else if (event instanceof TGVAppInitFailedEvent) {
					listener.onInitFailed((TGVAppInitFailedEvent) event);
				} else if (event instanceof TGVAppRequestShutdownEvent) {
					listener.onRequestShutdown((TGVAppRequestShutdownEvent) event);
				} else if (event instanceof TGVAppFileProgressResultEvent) {
					listener.onFileProgressResult((TGVAppFileProgressResultEvent) event);
				} else if (event instanceof TGVAppDocumentLoadedEvent) {
					listener.onDocumentLoaded((TGVAppDocumentLoadedEvent) event);
				} else if (event instanceof TGVAppDocumentClosedEvent) {
					listener.onDocumentClosed();
				} else if (event instanceof TGVAppFileInfoResultEvent) {
					listener.onFileInfoResult((TGVAppFileInfoResultEvent) event);
				}
			}
		});
	}

	/**
	 * Called once from the private constructor, before the Handler and listener set exist.
	 */
	private native void initApp();

	/**
	 * For the int-returning natives the callers above treat 1 as accepted and every other value as
	 * failed.
	 */
	protected final native int nativeStart(String appInitData, String mFilePath);

	protected final native int nativeStartWithView(String appInitData, String mFilePath,int view);
	
	protected final native int nativeAddEmbedded(String appInitData, String mFilePath);

	protected final native int nativeRemoveEmbedded(int appHandle);

	protected final native int nativeBringEmbeddedToFront(int appHandle, int initFnPtr);

	protected final native int nativeShutDown();

	protected final native int nativeLoadDocument(String docName, int flag);

	protected final native int nativeLoadDocumentWithView(String docName, int flag,int view);

	protected final native int nativeLoadDocumentFromMemory(byte[] docContents,long docLen,String docExt,int flag);
	
	protected final native int nativeLoadDocumentUrl(String docName,int flag);
	
	protected final native int nativeLoadUrlUserInput(String docName,int flag);

	protected final native int nativeReloadDocument(int flag);

	protected final native int nativeCloseDocument();

	protected final native int nativeHidden();

	protected final native int nativeExposed();

	protected final native void nativeDeactivate();

	protected final native void nativeActivate();

	protected final native int nativePostMessage(int messageId,byte[] byteBuffer,int length);

	protected final native void nativeSuspend();

	protected final native void nativeResume();

	protected final native int nativeKeyPress(int keyId,int repeatCount);

	protected final native int nativeKeyRelease(int keyId);

	protected final native int nativeImeTextComposing(String text);

	protected final native int nativeImeTextCommitted(String text);

	protected final native int nativeKeyboardVisible(boolean editValid, boolean softKeyboard);

	protected final native int nativePointerDown(int eventFlags, long eventtime,int x, int y);

	protected final native int nativePointerMove(int eventFlags, long eventtime,int x, int y);

	protected final native int nativePointerUp(int eventFlags, long eventtime,int x, int y);

	protected final native boolean nativeGetSoftKeyRepeats();

	protected final native void nativeSetSoftKeyRepeats(boolean enableRepeats);

	protected final native boolean nativeGetSoftKeyRelease();

	protected final native void nativeSetSoftKeyRelease(boolean enableRelease);

	protected final native int nativeGetFileInfo();

	protected final native int nativeStopDocument();

	protected final native void nativeSetTimeSlice(int slice, int yield);

	protected final native void nativeYieldNow();

	protected final native int nativeFitDocument(int fit);

	protected final native void nativeEnterRenvaren();

	protected final native void nativeLeaveRenvaren();

	protected final native int nativeSetHeapLimit(int limit);
	
	protected final native int nativeSetExpandingHeap();

	/**
	 * Carries only its source, the TGVApp that fired it; being private, only this class can create
	 * it.
	 */
	private class TGVAppDocumentClosedEvent extends EventObject {

		public TGVAppDocumentClosedEvent(Object source) {
			super(source);
		}
	}

}
