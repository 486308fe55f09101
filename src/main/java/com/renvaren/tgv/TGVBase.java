/*
 * Hosts a native-backed application inside an Android activity. onCreate builds a frame layout
 * that holds an optional video view beneath either a GL or a software display view. Android key,
 * touch, soft-keyboard, clipboard, locale and media-mount events are then turned into calls on the
 * TGVApp singleton and TGVFileSys. Touches pass through a ten-slot table of active pointer ids, so
 * pointer-up, cancel and pause can release every press the app was told about. Reflection wrappers
 * find MotionEvent and KeyEvent methods at runtime and fall back to single-pointer input or
 * manually tracked Ctrl state. onCreate must run before any input handler, because it creates the
 * reflectors, the view group and the listeners those handlers dereference.
 */
package com.renvaren.tgv;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.renvaren.tgv.lib.TGVCommand;
import com.renvaren.tgv.lib.TGVCore;
import com.renvaren.tgv.lib.TGVDisplay;
import com.renvaren.tgv.lib.TGVDisplayInterface;
import com.renvaren.tgv.lib.TGVDisplayListener;
import com.renvaren.tgv.lib.TGVFileSys;
import com.renvaren.tgv.lib.TGVGlDisplay;
import com.renvaren.tgv.lib.TGVGlRenderer;
import com.renvaren.tgv.lib.TGVKey;
import com.renvaren.tgv.lib.TGVLog;
import com.renvaren.tgv.lib.TGVPointer;
import com.renvaren.tgv.lib.TGVSystem;
import com.renvaren.tgv.lib.TGVTcp;
import com.renvaren.tgv.lib.TGVVideo;
import com.renvaren.tgv.lib.app.TGVApp;
import com.renvaren.tgv.lib.control.TGVControl;
import com.renvaren.tgv.lib.control.TGVControlAdapter;
import com.renvaren.tgv.lib.control.TGVControlListener;
import com.renvaren.tgv.lib.control.TGVControlZoomEvent;
import com.renvaren.tgv.lib.locale.TGVLocale;
import com.renvaren.tgv.lib.locale.TGVLocaleLocales;

import java.lang.reflect.Method;
import java.util.Locale;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL11;

/**
 * Subclasses provide the concrete activity; they can override the no-op onPreContentViewSetup to
 * add views and the always-true isAcceptableGpu to reject a GPU renderer, sending onCreate to the
 * software display instead.
 */
public abstract class TGVBase extends Activity implements View.OnTouchListener,
			TGVDisplayListener, DRMChecker.DRMCallback
{
	/**
	 * Root content view, created in onCreate; addView, removeView, onTouch and the layout listener
	 * all dereference it, so none of them may run before onCreate.
	 */
	protected ViewWithBIC viewGroup;

	// gpu rendering capability information
	private enum GpuCapability
	{
		CAPABLE, INCAPABLE, UNDETECTED
	}

	/**
	 * Static, so it is shared by every instance for the life of the process: once
	 * gpuRenderingCapable has probed EGL it stores CAPABLE or INCAPABLE here, and later activities
	 * reuse that verdict without probing again.
	 */
	private static GpuCapability gpuCapable = GpuCapability.UNDETECTED;

	// the TGV object itself
	protected final TGVCore tgvCore;

	/**
	 * Holds either the GL or the software display, whichever onCreate chose; dialog visibility and
	 * active-rectangle updates are routed through it.
	 */
	protected TGVDisplayInterface tgvDisplay;
	/**
	 * Stays null unless TGVVideo.isVideoEnabled() returned true when onCreate ran.
	 */
	protected TGVVideo tgvVideo;
	protected TGVApp tgvApp;

	private final static String debugTag = "Renvaren";

	/**
	 * Set back to null by doCleanUp, so a second cleanup call skips it.
	 */
	private DRMChecker drmChecker;
	private TGVFileSys tgvFileSys;
	private TouchScreenReflector tsReflector;
	private KeyEventReflector keyEventReflector;
	protected TGVControl tgvControl;
	private TGVControlListener tgvControlListener;


	/**
	 * One-shot gate for getClipboardText. It is set true on construction and on each onResume and
	 * cleared on the first read, so clipboard text is returned at most once per resume.
	 */
	public boolean getNewClipboardText=true;
	public String lastUniqueClipboardText=null;


	/**
	 * Capacity of the touch table; with ten presses held, an eleventh finds no free slot and its
	 * down event is not forwarded to the app.
	 */
	private static final int MAX_TOUCHES = 10;

	/**
	 * Each slot holds an offset pointer id or INVALID_TOUCH_ID; every slot is filled by the
	 * constructors, so no entry is ever null.
	 */
	private TGVTouchPoint touchPoints[];

	// a class that maintains a registry of multi-touch point IDs and x,y positions
	private class TGVTouchPoint
	{
		/**
		 * Marks a slot as free; the down, up, cancel and pause paths all test against this value.
		 */
		private static final int INVALID_TOUCH_ID=-1;

		public int id=INVALID_TOUCH_ID;
		/**
		 * The last position reported for this pointer, kept so that cancel and pause can send a
		 * pointer-up without fresh coordinates.
		 */
		public int lastX=0;
		public int lastY=0;
	}

	/**
	 * Construct with default library location
	 */
	public TGVBase()
	{
		// The core is given this activity; no library path is passed here.
		tgvCore = new TGVCore(this);

		// The table is built in the constructor, before onCreate, so every slot is allocated and
		// marked free before any touch arrives.
		touchPoints = new TGVTouchPoint[MAX_TOUCHES];
		for (int index = 0; index < MAX_TOUCHES; index++)
		{
			touchPoints[index] = new TGVTouchPoint();
		}

		getNewClipboardText=true;
	}

	/**
	 * Construct with specified library location
	 */
	public TGVBase(String libPath)
	{
		// Same setup as the default constructor, except that TGVCore receives the given library
		// path.
		tgvCore = new TGVCore(this, libPath);

		touchPoints = new TGVTouchPoint[MAX_TOUCHES];
		for (int index = 0; index < MAX_TOUCHES; index++)
		{
			touchPoints[index] = new TGVTouchPoint();
		}

		getNewClipboardText=true;
	}

	/**
	 * Add a child view to our layout
	 */
	final public void addView(View child)
	{
		// viewGroup exists only after onCreate, so calling this earlier throws
		// NullPointerException.
		viewGroup.addView(child);
	}

	/**
	 * Removes a child view from our layout
	 */
	final public void removeView(View child)
	{
		viewGroup.removeView(child);
	}

	/**
	 * Makes the application fullscreen, removing the Android
	 * status bar and optionally the title
	 */
	public void setFullscreen(boolean hideTitle)
	{
		// requestWindowFeature only works before the content view is set, so with hideTitle true
		// this must be called before onCreate reaches setContentView.
		if (hideTitle)
		{
			setNoTitle();
		}
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Disables the window title
	 */
	public void setNoTitle()
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
	}

	/**
	 * Enables or disables fullscreen mode
	 */
	public void setFullScreen2(boolean what)
	{
		// Unlike setFullscreen, this can switch the flag off again and never touches the title
		// feature, so it can be used after the content view exists.
		if (what)
		{
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
		else
		{
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		}
	}


	public void setClipboardText(String textToSet)
	{
		// This is the android.text variant of ClipboardManager, which stores plain text.
		ClipboardManager clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		clip.setText(textToSet);
	}

	public String getClipboardText()
	{
		String textToReturn=null;

		// The result is null when the gate is closed, the service is missing, or the clipboard
		// text is null or empty. Only the first call after a resume can return text.
		if (getNewClipboardText)
		{
			ClipboardManager	clip = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

			// The gate closes before the content check, so a read that finds an empty clipboard
			// still uses up this resume's one read.
			getNewClipboardText=false;

			if (clip!=null && clip.getText()!=null && clip.getText().toString().length()>0)
			{
				textToReturn=clip.getText().toString();
			}

		}

		return textToReturn;
	}

	public void startActivityWithIntent(String intentName, String intentData)
	{
		// intentData is parsed as a URI and paired with the action name; if no activity matches,
		// startActivity throws ActivityNotFoundException.
		Uri theUri=Uri.parse(intentData);

		Intent myIntent=new Intent(intentName, theUri);

		startActivity(myIntent);
	}

	/**
	 * returns true if we are interested in getting this keycode
	 * (false implies we aren't, and we should ignore it)
	 */
	protected boolean keyCodeIsRelevantToOurInterests(final int keyCode)
	{
		/**
		 * the dedicated zoom in and out keys are not passed on
		 */
		if (keyCode == TGVKey.DED_ZOOM_IN.getValue() ||
			keyCode == TGVKey.DED_ZOOM_OUT.getValue())
		{
			// Callers pass the translated value, not the Android key code, so this matches the
			// TGVKey values that the volume keys are mapped to.
			return false;
		}

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Starts true and is cleared by either filter below; returning true tells Android the key
		// was consumed here.
		boolean nativeHandledIt = true;

		// This is zero when the key produces no printable character, which routes arrows, Home/End
		// and similar keys to the translators below.
		int translatedUnicode = event.getUnicodeChar();

		// The Ctrl state is read before trackCtrlKey updates it, so when the Ctrl key itself goes
		// down it sees the earlier state.
		boolean ctrlPressed = keyEventReflector.isCtrlPressed(event);
		boolean shiftPressed = event.isShiftPressed();
		keyEventReflector.trackCtrlKey(keyCode, true);

		// With Ctrl held the printable character is discarded and translateCommand decides; Shift
		// is passed too, so Ctrl+Shift combinations reach the selection table.
		if (ctrlPressed)
		{
			// Ctrl+X, C, V, etc.
			translatedUnicode=translateCommand(keyCode, ctrlPressed, shiftPressed).getValue();
		}
		else
		{
			// Shift with a non-printing key goes to the Shift-only selection table; Shift with a
			// printable key keeps its shifted character unchanged.
			if ((translatedUnicode == 0) && shiftPressed)
			{
				// Shift+Arrow keys
				translatedUnicode=translateCommand(keyCode, false, shiftPressed).getValue();
			}
			else if (translatedUnicode == 0)
			{
				// Arrow keys, etc.
				translatedUnicode=translateSpecialKey(keyCode).getValue();
			}
		}

		// Values below 32 are refused except newline (10) and backspace (8), so a result of zero
		// is never forwarded and Android keeps handling such keys.
		if (translatedUnicode < 32 && translatedUnicode != 10 && translatedUnicode != 8)
		{
			nativeHandledIt = false;
		}

		// The second filter drops the dedicated zoom keys, so the volume keys stay with Android.
		if(!keyCodeIsRelevantToOurInterests(translatedUnicode))
		{
			nativeHandledIt = false;
		}

		if (nativeHandledIt)
		{
			tgvApp.keyPress(translatedUnicode, 0);
		}

		return (nativeHandledIt);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		// Mirrors onKeyDown's translation, so a release reaches the app with the same value as its
		// press; it starts false and becomes true only when keyRelease is sent.
		boolean nativeHandledIt = false;

		int translatedUnicode = event.getUnicodeChar();

		boolean ctrlPressed = keyEventReflector.isCtrlPressed(event);
		boolean shiftPressed = event.isShiftPressed();
		// The Ctrl flag is cleared after ctrlPressed was read, so the release of the Ctrl key
		// itself still sees Ctrl as held.
		keyEventReflector.trackCtrlKey(keyCode, false);

		if (ctrlPressed)
		{
			// Ctrl+X, C, V, etc.
			translatedUnicode=translateCommand(keyCode, ctrlPressed, shiftPressed).getValue();
		}
		else
		{
			if ((translatedUnicode == 0) && shiftPressed)
			{
				// Shift+Arrow keys
				translatedUnicode=translateCommand(keyCode, false, shiftPressed).getValue();
			}
			else if (translatedUnicode == 0)
			{
				// Arrow keys, etc.
				translatedUnicode=translateSpecialKey(keyCode).getValue();
			}
		}

		// The same two filters as onKeyDown in one if/else: control values other than 10 and 8,
		// and the zoom keys, return unconsumed without calling keyRelease.
		if (translatedUnicode < 32 && translatedUnicode != 10 && translatedUnicode != 8)
		{
			nativeHandledIt = false;
		}
		else if(keyCodeIsRelevantToOurInterests(translatedUnicode))
		{
			nativeHandledIt = true;
			tgvApp.keyRelease(translatedUnicode);
		}

		return nativeHandledIt;
	}

	public boolean onTouch(View view, MotionEvent event)
	{
		/*
		 * Coordinates arriving here are in the space of the
		 * application.
		 */
		int numPointerInEvent = tsReflector.getPointerCount(event);

		// The event's own timestamp is passed unchanged as the time of every pointer call made for
		// this event.
		long when = event.getEventTime();
		// The low byte is the action code and the next byte is the pointer index; for example,
		// action 0x0105 gives eventTouchAction 5 (ACTION_POINTER_DOWN) and secondaryId 1.
		int eventTouchAction = (event.getAction() & 0xff);
		int secondaryId = (event.getAction() & 0xff00) >> 8;

		// The pointer index is turned into a pointer id that stays the same for the whole gesture,
		// then offset by TOUCHBASE; pointer id 2, for example, is reported as TOUCHBASE plus 2.
		int actionIndex = tsReflector.getPointerId(event, secondaryId);
		int touchReportId = actionIndex + TGVPointer.TOUCHBASE.getValue();

		// Only the frame's width and height are used below, so coordinates are tested as if the
		// frame started at 0,0.
		Rect visDispRect = new Rect();
		viewGroup.getWindowVisibleDisplayFrame(visDispRect);

		int touchX;
		int touchY;

		/* If multiple touch, use alternate method of getting coordinates */
		if (numPointerInEvent > 1)
		{
			// With more than one pointer, the coordinates come from the pointer at the action
			// index; getX() with no index would give pointer 0 instead.
			touchX = tsReflector.getX(event, secondaryId);
			touchY = tsReflector.getY(event, secondaryId);
		}
		else
		{
			touchX = (int) event.getX();
			touchY = (int) event.getY();
		}

		/*
		 * Up and cancel events are always reported (clamped to the visible
		 * area); any other event outside the visible area is dropped.
		 */
		if (eventTouchAction == MotionEvent.ACTION_UP ||
			eventTouchAction == TouchScreenReflector.ACTION_POINTER_UP ||
			eventTouchAction == MotionEvent.ACTION_CANCEL)
		{
			/*
			 * Coordinates for up event may be negative or past the
			 * end of the screen due to the nature of the event
			 * which may be at the very extremes or slightly beyond
			 */
			if (touchX < 0)
			{
				touchX = 0;
			}
			if (touchY < 0)
			{
				touchY = 0;
			}
			// Example: in a 720-pixel-wide frame an up event at x=735 is reported at 719, and one
			// at x=-3 is reported at 0.
			if (touchX >= visDispRect.width())
			{
				touchX = visDispRect.width() - 1;
			}

			if (touchY >= visDispRect.height())
			{
				touchY = visDispRect.height() - 1;
			}
		}
		else
		{
			/* Don't report touchdown events outside the visible area */
			if ((touchX < 0) || (touchY < 0) ||
				(touchX >= visDispRect.width()) || (touchY >= visDispRect.height()))
			{
				// The event is still consumed. A press that starts outside the frame gets no slot,
				// and its later up finds no slot either but is still forwarded.
				return true;
			}
		}

		switch (eventTouchAction)
		{
			case MotionEvent.ACTION_DOWN:
			case TouchScreenReflector.ACTION_POINTER_DOWN:
			{
				int i;

				// Claims the first free slot. If all ten are busy, the loop ends at MAX_TOUCHES
				// and the press is dropped without a pointerDown.
				for (i=0; i<MAX_TOUCHES; ++i)
				{
					if (touchPoints[i].id == TGVTouchPoint.INVALID_TOUCH_ID)
					{
						touchPoints[i].id = touchReportId;
						touchPoints[i].lastX = touchX;
						touchPoints[i].lastY = touchY;
						break;
					}
				}
				if (i != MAX_TOUCHES)
				{
					tgvApp.pointerDown(touchReportId, when, touchX, touchY);
				}
				break;
			}
			case MotionEvent.ACTION_UP:
			case TouchScreenReflector.ACTION_POINTER_UP:
			{
				int i;
				// Frees the matching slot if one exists; pointerUp is sent whether or not a slot
				// matched.
				for (i=0; i<MAX_TOUCHES; ++i)
				{
					if (touchPoints[i].id == touchReportId)
					{
						touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
						break;
					}
				}
				tgvApp.pointerUp(touchReportId, when, touchX, touchY);
				break;
			}
			// The cancel event's own coordinates are ignored; each held pointer is released at its
			// last stored position, and then its slot is freed.
			case MotionEvent.ACTION_CANCEL:
			{
				// Release every touch point still held down.
				for (int i=0; i<MAX_TOUCHES; ++i)
				{
					if (touchPoints[i].id != TGVTouchPoint.INVALID_TOUCH_ID)
					{
						tgvApp.pointerUp(touchPoints[i].id, when,
											touchPoints[i].lastX, touchPoints[i].lastY);

						touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
					}
				}
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				// A single-pointer move uses the id computed above from the action bits and
				// updates that pointer's slot before forwarding.
				if (numPointerInEvent == 1)
				{
					int i;
					for (i=0; i<MAX_TOUCHES; ++i)
					{
						if (touchPoints[i].id == touchReportId)
						{
							touchPoints[i].lastX=touchX;
							touchPoints[i].lastY=touchY;
							break;
						}
					}
					tgvApp.pointerMove(touchReportId, when, touchX, touchY);
				}
				else
				{
					/* Multi-touch detected */
					for (int count=0; count < numPointerInEvent; ++count)
					{
						actionIndex = tsReflector.getPointerId(event, count);
						touchReportId = actionIndex + TGVPointer.TOUCHBASE.getValue();
						// Only the pointer at the action index went through the visible-frame test
						// above; the other pointers' coordinates are forwarded as read.
						touchX = tsReflector.getX(event, count);
						touchY = tsReflector.getY(event, count);

						int i;
						for (i=0; i<MAX_TOUCHES; ++i)
						{
							// A pointer with no slot, such as one dropped when the table was full,
							// is still forwarded as a move.
							if (touchPoints[i].id == touchReportId)
							{
								touchPoints[i].lastX=touchX;
								touchPoints[i].lastY=touchY;
								break;
							}
						}

						tgvApp.pointerMove(touchReportId, when, touchX, touchY);
					}
				}
				break;
			}
			default:
				break;
		}

		// Returning true consumes the event, so the display view's own onTouchEvent is not
		// invoked.
		return true;
	}

	/**
	 * Each nullable member is set to null after release, so a second call (onPause when finishing,
	 * then onDestroy) skips them; removeControlListener runs on every call.
	 */
	private void doCleanUp()
	{
		if (drmChecker != null)
		{
			drmChecker.cleanUp();
			drmChecker = null;
		}

		if (csbr != null)
		{
			csbr.unregister();
			csbr = null;
		}

		tgvControl.removeControlListener(tgvControlListener);
	}

	public void onResume()
	{
		TGVLog.d(debugTag, "onResume");
		super.onResume();
		// The clipboard gate reopens before the app is activated and told it is exposed.
		getNewClipboardText = true;
		tgvApp.activate();
		tgvApp.exposed();
	}

	public void onPause()
	{
		TGVLog.d(debugTag, "onPause:"+ isFinishing());

		// if we're exiting, this is our final opportunity to clean up
		if (isFinishing())
		{
			doCleanUp();
		}
		else
		{
			/*
			 * Release any touch points that are still held down.
			 */
			for (int i=0; i<MAX_TOUCHES; ++i)
			{
				if (touchPoints[i].id != TGVTouchPoint.INVALID_TOUCH_ID)
				{
					// No event exists here, so the time comes from System.currentTimeMillis and
					// the position from the slot's last stored values.
					tgvApp.pointerUp(touchPoints[i].id, System.currentTimeMillis(),
										touchPoints[i].lastX, touchPoints[i].lastY);

					touchPoints[i].id = TGVTouchPoint.INVALID_TOUCH_ID;
				}
			}

			// hidden comes before deactivate, the reverse of onResume's activate-then-exposed
			// order.
			tgvApp.hidden();
			tgvApp.deactivate();
		}

		super.onPause();
	}

	protected void onStop()
	{
		TGVLog.d(debugTag, "onStop:"+ isFinishing());
		// Only logs; stopping changes no state here.
		super.onStop();
	}

	/*
	 * getMaxHeap: obtain maximum heap size available in kilobytes,
	 * never less than minHeapSize.
	 */
	public int getMaxHeap(int minHeapSize)
	{
		/* Obtain ActivityManager object */
		ActivityManager actvityManager =
			(ActivityManager)
			this.getSystemService(ACTIVITY_SERVICE);

		// A missing activity service leaves minHeapSize unchanged as the result.
		if (actvityManager == null)
		{
			TGVLog.d(debugTag, "Error: getMaxHeap could not obtain ACTIVITY_SERVICE");
		}
		/* Populate MemoryInfo object */
		else
		{
			ActivityManager.MemoryInfo mInfo =
				new ActivityManager.MemoryInfo();
			if (mInfo == null)
			{
				TGVLog.d(debugTag, "Error: getMaxHeap could not instantiate MemoryInfo");
			}
			else
			{
				// getMemoryInfo fills availMem and threshold, both in bytes.
				actvityManager.getMemoryInfo(mInfo);

				/*
				 * mInfo.availMem gives available system RAM;
				 * take 3/4 of what is above the low memory
				 * threshold to leave space for other allocations:
				 */
				long maxHeapSize =
					(mInfo.availMem - mInfo.threshold);
				// Example: availMem 209715200 minus threshold 67108864 gives 142606336; three
				// quarters is 106954752, and dividing by 1024 gives 104448 KB.
				maxHeapSize = (3 * maxHeapSize) / 4;

				/* Convert to kilobytes */
				maxHeapSize = maxHeapSize / 1024;

				// The larger of the two wins. If availMem is below the threshold the difference is
				// negative, and minHeapSize is returned.
				if (minHeapSize < maxHeapSize)
				{
					minHeapSize = (int)maxHeapSize;
				}

				TGVLog.d(debugTag, "Maximum Heap Size: " + minHeapSize + " KB");
			}
		}

		return minHeapSize;
	}

	/*
	 * flag for InputMethodManager.showSoftInput()
	 * @see android.view.inputmethod.InputMethodManager#showSoftInput(android.view.View, int)
	 */
	public int getInputFlag()
	{
		// showSoftKeyboard passes this value to showSoftInput; a subclass can override it to
		// change how the keyboard is requested.
		return InputMethodManager.SHOW_FORCED;
	}

	public void setLocale()
	{
		// Maps the JVM default locale to a TGVLocaleLocales value in three passes: equality with
		// java.util.Locale constants, exact language_COUNTRY strings, then language prefixes,
		// falling back to ENGLISH_UNITED_KINGDOM. The first match wins, so exact strings must stay
		// ahead of the prefixes; es_MX hits SPANISH_MEXICO exactly, while es_CU only matches the
		// es_ prefix and becomes SPANISH_SPAIN.
		TGVLocale tgvLocale = TGVLocale.getInstance();

		// The locale is read once per call, so a later change of device language takes effect only
		// when this is called again.
		Locale thisLocale = java.util.Locale.getDefault();
		TGVLog.d(debugTag, "setLocale():" + thisLocale.toString());

		// ENGLISH, FRENCH and the other language-only constants match only locales with no
		// country. So en_US is caught by the US test, en_AU falls through to the UK default, zh_TW
		// matches TRADITIONAL_CHINESE, zh_HK reaches the zh_ prefix, and both he_IL and the iw_IL
		// form map to Hebrew.
		if (thisLocale.equals(java.util.Locale.UK) || thisLocale.equals(java.util.Locale.ENGLISH))
			tgvLocale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
		else if (thisLocale.equals(java.util.Locale.CANADA_FRENCH))
			tgvLocale.set(TGVLocaleLocales.FRENCH_CANADA);
		else if (thisLocale.equals(java.util.Locale.FRANCE) || thisLocale.equals(java.util.Locale.FRENCH))
			tgvLocale.set(TGVLocaleLocales.FRENCH_FRANCE);
		else if (thisLocale.equals(java.util.Locale.CHINA) || thisLocale.equals(java.util.Locale.CHINESE) || thisLocale.equals(java.util.Locale.SIMPLIFIED_CHINESE) || thisLocale.equals(java.util.Locale.PRC))
			tgvLocale.set(TGVLocaleLocales.CHINESE_CHINA);
		else if  (thisLocale.equals(java.util.Locale.TRADITIONAL_CHINESE))
			tgvLocale.set(TGVLocaleLocales.CHINESE_TAIWAN);
		else if (thisLocale.equals(java.util.Locale.GERMAN) || thisLocale.equals(java.util.Locale.GERMANY))
			tgvLocale.set(TGVLocaleLocales.GERMAN_GERMANY);
		else if (thisLocale.equals(java.util.Locale.ITALIAN) || thisLocale.equals(java.util.Locale.ITALY))
			tgvLocale.set(TGVLocaleLocales.ITALIAN_ITALY);
		else if (thisLocale.equals(java.util.Locale.JAPAN) || thisLocale.equals(java.util.Locale.JAPANESE))
			tgvLocale.set(TGVLocaleLocales.JAPANESE_JAPAN);
		else if (thisLocale.equals(java.util.Locale.KOREA) || thisLocale.equals(java.util.Locale.KOREAN))
			tgvLocale.set(TGVLocaleLocales.KOREAN_KOREA);
		else if (thisLocale.equals(java.util.Locale.US))
			tgvLocale.set(TGVLocaleLocales.ENGLISH_UNITED_STATES);
		else if (thisLocale.toString().equals("pl_PL"))
			tgvLocale.set(TGVLocaleLocales.POLISH_POLAND);
		else if (thisLocale.toString().equals("ru_RU"))
			tgvLocale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
		else if (thisLocale.toString().equals("tr_TR"))
			tgvLocale.set(TGVLocaleLocales.TURKISH_TURKEY);
		else if (thisLocale.toString().equals("pt_PT"))
			tgvLocale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
		else if (thisLocale.toString().equals("es_ES"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_SPAIN);
		else if (thisLocale.toString().equals("ar_AR"))
			tgvLocale.set(TGVLocaleLocales.ARABIC);
		else if (thisLocale.toString().equals("bn_IN"))
			tgvLocale.set(TGVLocaleLocales.BEGALI_INDIA);
		else if (thisLocale.toString().equals("hr_HR"))
			tgvLocale.set(TGVLocaleLocales.CROATIAN_CROATIA);
		else if (thisLocale.toString().equals("cs_CZ"))
			tgvLocale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
		else if (thisLocale.toString().equals("da_DK"))
			tgvLocale.set(TGVLocaleLocales.DANISH_DENMARK);
		else if (thisLocale.toString().equals("nl_NL"))
			tgvLocale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
		else if (thisLocale.toString().equals("fi_FI"))
			tgvLocale.set(TGVLocaleLocales.FINNISH_FINLAND);
		else if (thisLocale.toString().equals("el_GR"))
			tgvLocale.set(TGVLocaleLocales.GREEK_GREECE);
		else if (thisLocale.toString().equals("gu_IN"))
			tgvLocale.set(TGVLocaleLocales.GUJARATI_INDIA);
		else if (thisLocale.toString().equals("he_IL"))
			tgvLocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
		else if (thisLocale.toString().equals("iw_IL"))
			tgvLocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
		else if (thisLocale.toString().equals("hi_IN"))
			tgvLocale.set(TGVLocaleLocales.HINDI_INDIA);
		else if (thisLocale.toString().equals("hu_HU"))
			tgvLocale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
		else if (thisLocale.toString().equals("kn_IN"))
			tgvLocale.set(TGVLocaleLocales.KANNADA_INDIA);
		else if (thisLocale.toString().equals("ml_IN"))
			tgvLocale.set(TGVLocaleLocales.MALAYALAM_INDIA);
		else if (thisLocale.toString().equals("mr_IN"))
			tgvLocale.set(TGVLocaleLocales.MARATHI_INDIA);
		else if (thisLocale.toString().equals("no_NO"))
			tgvLocale.set(TGVLocaleLocales.NORWEGIAN);
		else if (thisLocale.toString().equals("pt_BR"))
			tgvLocale.set(TGVLocaleLocales.PORTUGUESE_BRAZIL);
		else if (thisLocale.toString().equals("pa_IN"))
			tgvLocale.set(TGVLocaleLocales.PUNJABI_INDIA);
		else if (thisLocale.toString().equals("ro_RO"))
			tgvLocale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
		else if (thisLocale.toString().equals("sk_SK"))
			tgvLocale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
		else if (thisLocale.toString().equals("es_AR"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_BO"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_CL"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_CO"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_CR"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_DO"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_EC"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_GT"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_HN"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_MX"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_NI"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_PA"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_PE"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_PR"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_PY"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_SV"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_US"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_UY"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("es_VE"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_MEXICO);
		else if (thisLocale.toString().equals("sv_SE"))
			tgvLocale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
		else if (thisLocale.toString().equals("ta_IN"))
			tgvLocale.set(TGVLocaleLocales.TAMIL_INDIA);
		else if (thisLocale.toString().equals("te_IN"))
			tgvLocale.set(TGVLocaleLocales.TELUGU_INDIA);
		else if (thisLocale.toString().equals("th_TH"))
			tgvLocale.set(TGVLocaleLocales.THAI_THAILAND);
		else if (thisLocale.toString().equals("uk_UA"))
			tgvLocale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
		else if (thisLocale.toString().equals("vi_VN"))
			tgvLocale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);

		// If the specific one can not be found, try a more general match.
		else if (thisLocale.toString().startsWith("pl_"))
			tgvLocale.set(TGVLocaleLocales.POLISH_POLAND);
		else if (thisLocale.toString().startsWith("ru_"))
			tgvLocale.set(TGVLocaleLocales.RUSSIAN_RUSSIA);
		else if (thisLocale.toString().startsWith("tr_"))
			tgvLocale.set(TGVLocaleLocales.TURKISH_TURKEY);
		else if (thisLocale.toString().startsWith("pt_"))
			tgvLocale.set(TGVLocaleLocales.PORTUGUESE_PORTUGAL);
		else if (thisLocale.toString().startsWith("es_"))
			tgvLocale.set(TGVLocaleLocales.SPANISH_SPAIN);
		else if (thisLocale.toString().startsWith("fr_"))
			tgvLocale.set(TGVLocaleLocales.FRENCH_FRANCE);
		else if (thisLocale.toString().startsWith("it_"))
			tgvLocale.set(TGVLocaleLocales.ITALIAN_ITALY);
		else if (thisLocale.toString().startsWith("ar_"))
			tgvLocale.set(TGVLocaleLocales.ARABIC);
		else if (thisLocale.toString().startsWith("bn_"))
			tgvLocale.set(TGVLocaleLocales.BEGALI_INDIA);
		else if (thisLocale.toString().startsWith("hr_"))
			tgvLocale.set(TGVLocaleLocales.CROATIAN_CROATIA);
		else if (thisLocale.toString().startsWith("cs_"))
			tgvLocale.set(TGVLocaleLocales.CZECH_CZECH_REPUBLIC);
		else if (thisLocale.toString().startsWith("da_"))
			tgvLocale.set(TGVLocaleLocales.DANISH_DENMARK);
		else if (thisLocale.toString().startsWith("de_"))
			tgvLocale.set(TGVLocaleLocales.GERMAN_GERMANY);
		else if (thisLocale.toString().startsWith("nl_"))
			tgvLocale.set(TGVLocaleLocales.DUTCH_THE_NETHERLANDS);
		else if (thisLocale.toString().startsWith("fi_"))
			tgvLocale.set(TGVLocaleLocales.FINNISH_FINLAND);
		else if (thisLocale.toString().startsWith("el_"))
			tgvLocale.set(TGVLocaleLocales.GREEK_GREECE);
		else if (thisLocale.toString().startsWith("gu_"))
			tgvLocale.set(TGVLocaleLocales.GUJARATI_INDIA);
		else if (thisLocale.toString().startsWith("he_"))
			tgvLocale.set(TGVLocaleLocales.HEBREW_ISRAEL);
		else if (thisLocale.toString().startsWith("hi_"))
			tgvLocale.set(TGVLocaleLocales.HINDI_INDIA);
		else if (thisLocale.toString().startsWith("hu_"))
			tgvLocale.set(TGVLocaleLocales.HUNGARIAN_HUNGARY);
		else if (thisLocale.toString().startsWith("ja_"))
			tgvLocale.set(TGVLocaleLocales.JAPANESE_JAPAN);
		else if (thisLocale.toString().startsWith("ko_"))
			tgvLocale.set(TGVLocaleLocales.KOREAN_KOREA);
		else if (thisLocale.toString().startsWith("kn_"))
			tgvLocale.set(TGVLocaleLocales.KANNADA_INDIA);
		else if (thisLocale.toString().startsWith("ml_"))
			tgvLocale.set(TGVLocaleLocales.MALAYALAM_INDIA);
		else if (thisLocale.toString().startsWith("mr_"))
			tgvLocale.set(TGVLocaleLocales.MARATHI_INDIA);
		else if (thisLocale.toString().startsWith("no_"))
			tgvLocale.set(TGVLocaleLocales.NORWEGIAN);
		else if (thisLocale.toString().startsWith("pa_"))
			tgvLocale.set(TGVLocaleLocales.PUNJABI_INDIA);
		else if (thisLocale.toString().startsWith("ro_"))
			tgvLocale.set(TGVLocaleLocales.ROMANIAN_ROMANIA);
		else if (thisLocale.toString().startsWith("sk_"))
			tgvLocale.set(TGVLocaleLocales.SLOVAK_SLOVAKIA);
		else if (thisLocale.toString().startsWith("sv_"))
			tgvLocale.set(TGVLocaleLocales.SWEDISH_SWEDEN);
		else if (thisLocale.toString().startsWith("ta_"))
			tgvLocale.set(TGVLocaleLocales.TAMIL_INDIA);
		else if (thisLocale.toString().startsWith("te_"))
			tgvLocale.set(TGVLocaleLocales.TELUGU_INDIA);
		else if (thisLocale.toString().startsWith("th_"))
			tgvLocale.set(TGVLocaleLocales.THAI_THAILAND);
		else if (thisLocale.toString().startsWith("uk_"))
			tgvLocale.set(TGVLocaleLocales.UKRAINIAN_UKRAINE);
		else if (thisLocale.toString().startsWith("vi_"))
			tgvLocale.set(TGVLocaleLocales.VIETNAMESE_VIETNAM);
		else if (thisLocale.toString().startsWith("zh_"))
			tgvLocale.set(TGVLocaleLocales.CHINESE_CHINA);
		else
			tgvLocale.set(TGVLocaleLocales.ENGLISH_UNITED_KINGDOM);
	}

	/**
	 * Only logs. A failure never stops the probe, which carries on with whatever the failed call
	 * returned.
	 */
	private void eglCheckError(EGL10 egl, String msg)
	{
		// eglGetError reports and resets the error from the most recent EGL call on this thread,
		// so it must be called right after the call being checked.
		int error = egl.eglGetError();
		if (error != EGL10.EGL_SUCCESS)
		{
			TGVLog.d("EGL", msg + " error " + Integer.toHexString(error));
		}
	}

	/**
	 * Receives the GL_RENDERER string of a throwaway context; returning false makes onCreate use
	 * the software display.
	 */
	protected boolean isAcceptableGpu(String rendererName)
	{
		// By default, accept any GPU
		return true;
	}

	/**
	 * Probes at most once per process. It creates a 16x16 pbuffer context with a 16-bit depth
	 * config, reads GL_RENDERER, tears everything down and caches the verdict in the static field.
	 */
	private GpuCapability gpuRenderingCapable()
	{
		EGL10 egl = (EGL10) EGLContext.getEGL();

		// Once a verdict is cached, later calls return it without touching the display.
		if (gpuCapable != GpuCapability.UNDETECTED)
			return gpuCapable;

		// Get the default EGL display
		EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

		// Initialise EGL
		int [] version = new int[2];
		egl.eglInitialize(dpy, version);
		eglCheckError(egl, "eglInitialize");

		// Specify an EGL config
		EGLConfig[] configs = new EGLConfig[1];
		int[] num_config = new int[1];
		int[] configSpec = new int[] {
			EGL10.EGL_DEPTH_SIZE, 16,
			EGL10.EGL_NONE
		};
		// Exactly one config slot is requested, and the first one returned is used for both the
		// context and the surface.
		egl.eglChooseConfig(dpy, configSpec, configs, 1, num_config);
		eglCheckError(egl, "eglChooseConfig");
		EGLConfig config = configs[0];

		// Create an EGL context
		int [] attrib_list = null;
		EGLContext ctx = egl.eglCreateContext(dpy,
												config,
												egl.EGL_NO_CONTEXT,
												attrib_list);
		eglCheckError(egl, "eglCreateContext");
		EGLContext context = ctx;

		int[] surfaceAttribs = {
			EGL10.EGL_WIDTH, 16,
			EGL10.EGL_HEIGHT, 16,
			EGL10.EGL_NONE
		};
		EGLSurface surface = egl.eglCreatePbufferSurface(dpy, config, surfaceAttribs);
		eglCheckError(egl, "eglCreatePbufferSurface");

		if (surface == EGL10.EGL_NO_SURFACE) {
			TGVLog.d("EGL", "EGL_NO_SURFACE created");
		}

		// glGetString needs a current context, so the pbuffer surface and context are bound before
		// the renderer name is read.
		egl.eglMakeCurrent(dpy, surface, surface, context);

		GL11 gles= (GL11)context.getGL();

		String glRenderer = gles.glGetString(GL11.GL_RENDERER);
		
		TGVLog.d("EGL", "GL_RENDERER: " + glRenderer);

		boolean ret = isAcceptableGpu(glRenderer);

		// Destroy egl.
		egl.eglMakeCurrent(dpy, egl.EGL_NO_SURFACE, egl.EGL_NO_SURFACE, egl.EGL_NO_CONTEXT);
		// The context is unbound before the surface and context are destroyed and the display is
		// terminated, so nothing from the probe stays current on this thread.
		egl.eglDestroySurface( dpy,  surface );
		egl.eglDestroyContext( dpy,  context);
		egl.eglTerminate( dpy );

		// The renderer string is reduced to a yes/no answer here, and only that verdict is kept.
		if (ret)
			gpuCapable = GpuCapability.CAPABLE;
		else
			gpuCapable = GpuCapability.INCAPABLE;

		return gpuCapable;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The activity is passed both as the checker's context and, through doCheck, as the
		// DRMCallback whose methods below it may call.
		drmChecker = new DRMChecker(this);
		if (drmChecker != null)
		{
			// attempt to ensure a valid license
			drmChecker.doCheck(this);
		}

		// TGVApp is a singleton, and every input path in this class forwards to it.
		tgvApp = TGVApp.getInstance();

		viewGroup = new ViewWithBIC(this);
		/*
		 * Two views to deal with - the display and the video driver.
		 * The video view is added first so it sits behind the display.
		 */
		View displayView = null;
		// GL is used only when TGVCore allows it and the probe accepts the renderer; because of
		// short-circuit evaluation the probe does not run at all when useOpenGL() is false.
		if (TGVCore.useOpenGL() && gpuRenderingCapable() == GpuCapability.CAPABLE)
		{
			TGVGlDisplay hardwareDisplay = new TGVGlDisplay(this, this);
			TGVGlRenderer tgvGlRenderer = new TGVGlRenderer(hardwareDisplay);
			hardwareDisplay.setRenderer(tgvGlRenderer);
			// With RENDERMODE_WHEN_DIRTY, frames are drawn only when a render is requested, not
			// continuously.
			hardwareDisplay.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

			//set the displaylisening interface
			tgvDisplay = (TGVDisplayInterface)hardwareDisplay;

			displayView = hardwareDisplay;
		}
		else
		{
			TGVDisplay softwareDisplay = new TGVDisplay(this, this);
			tgvDisplay = (TGVDisplayInterface)softwareDisplay;

			displayView = softwareDisplay;
		}

		// The video view is built with tgvDisplay, which is why the display has to be chosen
		// first.
		if (TGVVideo.isVideoEnabled())
		{
			tgvVideo = new TGVVideo(this, tgvDisplay);
			viewGroup.addView(tgvVideo);
		}

		viewGroup.addView(displayView);

		// The hook runs after both views are in the group and before setContentView, so views a
		// subclass adds stack above the display.
		onPreContentViewSetup();

		setContentView(viewGroup);

		// The touch listener sits on the display view, so onTouch receives coordinates relative to
		// that view.
		displayView.setOnTouchListener(this);

		tgvFileSys = new TGVFileSys();

		// Registered here and unregistered in doCleanUp; tgvFileSys is created first because the
		// receiver forwards mount changes to it.
		csbr = new CardStateBroadcastReceiver();
		csbr.register();

		// These must exist before any key or touch event arrives, since onKeyDown, onKeyUp and
		// onTouch dereference them without checks.
		tsReflector = new TouchScreenReflector();
		keyEventReflector = new KeyEventReflector();

		tgvControl = TGVControl.getInstance();
		tgvControlListener = new TGVControlAdapter()
		{
			@Override
			public void onZoom(TGVControlZoomEvent event)
			{
				// Zoom values from TGVControl are cast to int and stored; zoomLevel keeps its
				// initial value until the first event.
				zoomLevel = (int)event.getZoom();
				minZoom = (int)event.getMinZoom();
				maxZoom = (int)event.getMaxZoom();
			}
		};
		tgvControl.addControlListener(tgvControlListener);

		// Both objects are constructed with the activity and no reference to them is kept here.
		new TGVTcp(this);
		new TGVSystem(this);
	}

	/**
	 * called after our layout is setup, but just before setContentView
	 * is called (override this to add your own views to the viewGroup)
	 */
	public void onPreContentViewSetup()
	{
	}

	/**
	 * Runs doCleanUp again even when onPause already did; the null checks turn the receiver and
	 * checker steps into no-ops the second time.
	 */
	protected void onDestroy()
	{
		TGVLog.d(debugTag, "onDestroy:"+ isFinishing());

		doCleanUp();

		super.onDestroy();
	}

	public boolean onCheckIsTextEditor()
	{
		return true;
	}

	// from DRMCallback interface
	public void validLicense()
	{
	}

	public void noValidLicense(int why)
	{
	}

	public void noCheckMade()
	{
		// Only logs; no license state is recorded.
		TGVLog.d(debugTag, "noCheckMade");
	}


	/**
	 * The first argument is the Android key code. The three branches are exclusive and Ctrl+Shift
	 * is tested first, so Ctrl+Shift+C yields NONE rather than COPY.
	 */
	private TGVCommand translateCommand(int unicode, boolean Ctrl, boolean Shift)
	{
		TGVLog.d(debugTag, "translateCommand:::keyCode "+ unicode);

		TGVCommand theRenvarenUnicodeCommand = TGVCommand.NONE;

		// With both modifiers only Home and End are mapped, to document-level selection; any other
		// key gives NONE.
		if (Ctrl && Shift)
		{
			/** Ctrl+Shift selection keys */
			TGVLog.d(debugTag, "translateCommand:::ctrl+shift pressed:::" + unicode);
			switch (unicode)
			{
				case KeyEvent.KEYCODE_MOVE_HOME:
					theRenvarenUnicodeCommand = TGVCommand.SelectionDocStart;
					break;

				case KeyEvent.KEYCODE_MOVE_END:
					theRenvarenUnicodeCommand = TGVCommand.SelectionDocEnd;
					break;

				default:
					theRenvarenUnicodeCommand = TGVCommand.NONE;
					break;
			}
		}
		else if (Ctrl)
		{
			/** Ctrl commands - C/X/V etc. */
			TGVLog.d(debugTag, "translateCommand:::ctrl pressed:::" + unicode);
			// Ctrl alone maps F, C, S, V, X, Z and Y to commands and Home/End to document start
			// and end.
			switch (unicode)
			{
				case KeyEvent.KEYCODE_F:
					theRenvarenUnicodeCommand = TGVCommand.SEARCH;
					break;

				case KeyEvent.KEYCODE_C:
					theRenvarenUnicodeCommand = TGVCommand.COPY;
					break;

				case KeyEvent.KEYCODE_S:
					theRenvarenUnicodeCommand = TGVCommand.SAVE;
					break;

				case KeyEvent.KEYCODE_V:
					theRenvarenUnicodeCommand = TGVCommand.PASTE;
					break;

				case KeyEvent.KEYCODE_X:
					theRenvarenUnicodeCommand = TGVCommand.CUT;
					break;

				case KeyEvent.KEYCODE_Z:
					theRenvarenUnicodeCommand = TGVCommand.UNDO;
					break;

				case KeyEvent.KEYCODE_Y:
					theRenvarenUnicodeCommand = TGVCommand.REDO;
					break;

				case KeyEvent.KEYCODE_MOVE_HOME:
					theRenvarenUnicodeCommand = TGVCommand.DocStart;
					break;

				case KeyEvent.KEYCODE_MOVE_END:
					theRenvarenUnicodeCommand = TGVCommand.DocEnd;
					break;
				default:
					theRenvarenUnicodeCommand = TGVCommand.NONE;
					break;
			}
		}
		else if (Shift)
		{
			/** Shift selection keys */
			TGVLog.d(debugTag, "translateCommand:::shift pressed:::" + unicode);
			// Shift alone maps Home/End and the four arrow keys to selection moves.
			switch (unicode)
			{
				case KeyEvent.KEYCODE_MOVE_HOME:
					theRenvarenUnicodeCommand = TGVCommand.SelectionLineStart;
					break;

				case KeyEvent.KEYCODE_MOVE_END:
					theRenvarenUnicodeCommand = TGVCommand.SelectionLineEnd;
					break;

				case KeyEvent.KEYCODE_DPAD_LEFT:
					theRenvarenUnicodeCommand = TGVCommand.SelectionCharBack;
					break;

				case KeyEvent.KEYCODE_DPAD_RIGHT:
					theRenvarenUnicodeCommand = TGVCommand.SelectionCharForward;
					break;

				case KeyEvent.KEYCODE_DPAD_DOWN:
					theRenvarenUnicodeCommand = TGVCommand.SelectionLineDown;
					break;

				case KeyEvent.KEYCODE_DPAD_UP:
					theRenvarenUnicodeCommand = TGVCommand.SelectionLineUp;
					break;

				default:
					theRenvarenUnicodeCommand = TGVCommand.NONE;
					break;
			}
		}

		// NONE is also returned when neither modifier is passed.
		return theRenvarenUnicodeCommand;
	}


	/**
	 * Called only when the key produced no character and no modifier applies; any key code not
	 * listed gives TGVKey.NONE.
	 */
	private TGVKey translateSpecialKey(int unicode)
	{
		/**
		 * Maps non-printing Android key codes onto the Renvaren key values.
		 * Note that these values do not correspond to any real
		 * unicode value.
		 */
		TGVLog.d(debugTag, "translateSpecialKey:::"+ unicode);

		TGVKey theRenvarenUnicodeKey=TGVKey.NONE;

		switch (unicode)
		{
			case KeyEvent.KEYCODE_DPAD_DOWN:
				theRenvarenUnicodeKey=TGVKey.DOWN;
				break;

			case KeyEvent.KEYCODE_DPAD_UP:
				theRenvarenUnicodeKey=TGVKey.UP;
				break;

			case KeyEvent.KEYCODE_DPAD_LEFT:
				theRenvarenUnicodeKey=TGVKey.LEFT;
				break;

			case KeyEvent.KEYCODE_DPAD_RIGHT:
				theRenvarenUnicodeKey=TGVKey.RIGHT;
				break;

			case KeyEvent.KEYCODE_DEL:
				theRenvarenUnicodeKey=TGVKey.BACKSPACE;
				break;

			case KeyEvent.KEYCODE_SEARCH:
				theRenvarenUnicodeKey=TGVKey.SEARCH;
				break;

			case KeyEvent.KEYCODE_BACK:
				theRenvarenUnicodeKey=TGVKey.BACK;
				break;

			case KeyEvent.KEYCODE_DPAD_CENTER:
				theRenvarenUnicodeKey=TGVKey.DED_SELECT;
				break;

			// The volume keys become the zoom keys, which keyCodeIsRelevantToOurInterests then
			// filters out of both key handlers.
			case KeyEvent.KEYCODE_VOLUME_UP:
				theRenvarenUnicodeKey=TGVKey.DED_ZOOM_IN;
				break;

			case KeyEvent.KEYCODE_VOLUME_DOWN:
				theRenvarenUnicodeKey=TGVKey.DED_ZOOM_OUT;
				break;

			case KeyEvent.KEYCODE_MOVE_HOME:
				theRenvarenUnicodeKey=TGVKey.HOME;
				break;

			case KeyEvent.KEYCODE_MOVE_END:
				theRenvarenUnicodeKey=TGVKey.END;
				break;

			// The page key codes come from KeyEventReflector's own constants, not from KeyEvent
			// fields.
			case KeyEventReflector.KEYCODE_PAGE_UP:
				theRenvarenUnicodeKey=TGVKey.PAGEUP;
				break;

			case KeyEventReflector.KEYCODE_PAGE_DOWN:
				theRenvarenUnicodeKey=TGVKey.PAGEDOWN;
				break;

			default:
				theRenvarenUnicodeKey=TGVKey.NONE;
				break;
		}

		return theRenvarenUnicodeKey;
	}


	/**
	 * @see com.renvaren.tgv.lib.TGVDisplayListener#notifyDialogVisible(boolean)
	 */
	public void notifyDialogVisible(boolean state)
	{
		// Passes straight to whichever display onCreate created, so tgvDisplay must already be
		// set.
		tgvDisplay.notifyDialogVisible(state);
	}

	/**
	 * Attaches a specialized InputConnection object to an Android View,
	 * enabling a variety of IME-related capabilities to the Renvaren firmware.
	 *
	 */
	protected class ViewWithBIC extends FrameLayout implements ViewTreeObserver.OnGlobalLayoutListener
	{
		/**
		 * A single input connection is returned to every IME that connects, so its editable
		 * persists across connections.
		 */
		protected RenvarenBIC bic;

		private InputMethodManager imm;
		private Context ctx;
		/**
		 * The last visible frame size handled by onGlobalLayout; starting at zero means the first
		 * non-empty layout is always handled.
		 */
		private int currentWidth =0;
		private int currentHeight =0;

		public ViewWithBIC(final Context context)
		{
			super(context);
			imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			// fullEditor true makes BaseInputConnection edit the Editable returned by getEditable,
			// instead of turning committed text into key events.
			bic = new RenvarenBIC(this, true, imm);
			// Focusable in touch mode, so the view can take focus and an IME can attach to it
			// after a touch.
			setFocusableInTouchMode(true);
            setFocusable(true);
            ctx = context;
            
            ViewTreeObserver treeObserver = getViewTreeObserver();
            // Registering for every layout pass lets onGlobalLayout see the frame shrink or grow
            // when the soft keyboard opens or closes.
            if(treeObserver != null)
            {
                treeObserver.addOnGlobalLayoutListener(ViewWithBIC.this);
            }
		}

		// whether the soft keyboard is used for password entry
		private boolean isSecret = false;


		@Override
		public InputConnection onCreateInputConnection(EditorInfo outAttrs)
		{
			Configuration config = ctx.getResources().getConfiguration();
			
			TGVLog.d(debugTag, "onCreateInputConnection()," +
							"config.keyboard" +
							config.keyboard);
			
			outAttrs.imeOptions = 0;      
			// Only when config.keyboard equals 3 is the extract UI left allowed; every other value
			// sets IME_FLAG_NO_EXTRACT_UI.
			if(config.keyboard != 3)
			{
				outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
			}
			
			// inputType is rebuilt on every connection, so a change to isSecret reaches the IME
			// only after restartInput makes it call here again.
			outAttrs.inputType = EditorInfo.TYPE_CLASS_TEXT |
						EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
			
			TGVLog.d(debugTag, "isSecret:" + isSecret);
			
			if (isSecret)
			{
				outAttrs.inputType |= EditorInfo.TYPE_TEXT_VARIATION_PASSWORD;
			}
			
			// Caps mode and initial selection come from the local editable, so the IME starts in
			// step with the text held by RenvarenBIC.
			outAttrs.initialCapsMode =
				bic.getCursorCapsMode(outAttrs.inputType);
			// The remaining EditorInfo fields are reset explicitly, so no hint, action label or
			// extras are offered to the IME.
			outAttrs.privateImeOptions = null;
			outAttrs.initialSelStart = Selection.getSelectionStart(bic.myEditable);
			outAttrs.initialSelEnd = Selection.getSelectionEnd(bic.myEditable);
			outAttrs.actionLabel = null;
			outAttrs.actionId = 0;
			outAttrs.extras = null;
			outAttrs.hintText = null;
			
			return bic;
		}


		/**
		 * The two flags decide whether the IME must reconnect; after that the keyboard is always
		 * requested, and visibility is reported asynchronously.
		 */
		public void showSoftKeyboard(boolean secret, boolean requiresFeedback)
		{
			TGVLog.d(debugTag, "showSoftKeyboard(): " + secret +", "+ requiresFeedback);

			// if we're switching between secure and non secure
			// we have to restart the input, otherwise we don't
			// have to
			if ((isSecret != secret) || requiresFeedback)
			{
				isSecret=secret;
				// restartInput makes the IME reconnect and call onCreateInputConnection again,
				// which is the only way the new password flag reaches it.
				imm.restartInput(this);
			}

			// The result arrives through a ResultReceiver on this view's handler; any result other
			// than shown or unchanged-shown, such as RESULT_HIDDEN, reports the keyboard as not
			// visible.
			imm.showSoftInput(this, getInputFlag(), new ResultReceiver(getHandler())
			{
				protected void onReceiveResult(int r, Bundle data)
				{
					/*
					 * Report the keyboard as visible only when the IME
					 * affirms it is showing.
					 */
					switch (r)
					{
						case InputMethodManager.RESULT_SHOWN:
						case InputMethodManager.RESULT_UNCHANGED_SHOWN:
							tgvApp.keyboardVisible(true, true);
							break;

						default:
							tgvApp.keyboardVisible(true, false);
							break;
					}
				}
			});
		}

		public void hideSoftKeyboard()
		{
			TGVLog.d(debugTag, "hideSoftKeyboard()");

			//forces the committing of any composition text
			bic.commitThenClearComposingText();

			// The window token comes from the outer viewGroup, and the hidden state is reported to
			// the app at once rather than after the IME confirms it.
			imm.hideSoftInputFromWindow(viewGroup.getWindowToken(),0);
			tgvApp.keyboardVisible(true, false);
		}

		/**
		 * A fraction of the screen height: the visible frame must shrink by more than this for the
		 * keyboard to be treated as shown.
		 */
		private final double MIN_KEYBOARD_HEIGHT = 0.3;

		@Override
		public void onGlobalLayout()
		{
			// Full display height in pixels, the baseline for the keyboard test below.
			int pHeight = getResources().getDisplayMetrics().heightPixels;

			Rect visibleDisplayFrame = new Rect();
			viewGroup.getWindowVisibleDisplayFrame(visibleDisplayFrame);

			TGVLog.d(debugTag, "onGlobalLayout()");

			// Raising top by the title bar height lowers the frame's height by the same amount, so
			// the rectangle sent to the app starts below the title bar.
			visibleDisplayFrame.top += getTitleBarHeight();

			/*
			 * Nothing to do when the visible width and height
			 * have not changed since the last call.
			 */
			if (currentWidth == visibleDisplayFrame.width() &&
				currentHeight == visibleDisplayFrame.height())
			{
				TGVLog.d(debugTag, "Don't bother resetting focusable rectangle");
			}
			else
			{
				// The new size is stored before the checks, so a repeated layout of the same size
				// is skipped next time.
				currentWidth = visibleDisplayFrame.width();
				currentHeight = visibleDisplayFrame.height();

				/*
				 * If the height diff is greater than MIN_KEYBOARD_HEIGHT
				 * of the screen then assume the keyboard is showing.
				 */
				if ((pHeight - visibleDisplayFrame.height()) > (pHeight * MIN_KEYBOARD_HEIGHT))
				{
					// Example: a display height of 1280 and a visible height of 700 differ by 580,
					// more than 1280 × 0.3 = 384, so the keyboard is reported shown; a visible
					// height of 1230 differs by only 50 and is reported hidden.
					tgvApp.keyboardVisible(true, true);
				}
				else
				{
					tgvApp.keyboardVisible(true, false);
				}

				/* Only notify if our view covers the visible frame */
				if (viewGroup.getHeight() >= visibleDisplayFrame.height())
				{
					// The app receives the adjusted frame's width, height and left/top offset as
					// its active area.
					tgvDisplay.screenSetActiveRectangle(visibleDisplayFrame.width(),
														visibleDisplayFrame.height(),
														visibleDisplayFrame.left,
														visibleDisplayFrame.top);
				}
			}
		}
	}

	/**
	 * Specialization of BaseInputConnection, capable of sending Renvaren
	 * firmware IME events.
	 *
	 */
	private class RenvarenBIC extends BaseInputConnection
	{
		/**
		 * Set from the last getExtractedText call; while it is non-null, each edit pushes the
		 * whole editable to the IME through updateExtractedText.
		 */
		private ExtractedTextRequest etReq = null;
		/**
		 * The latest composing string, kept so finishComposingText or hideSoftKeyboard can commit
		 * it to the app; every commit path clears it.
		 */
		private String currentComposition = null;
		private InputMethodManager imm;

		/**
		 * Local copy of the text the IME sees. It is emptied by finishComposingText and when arrow
		 * keys move past either end.
		 */
		public  SpannableStringBuilder myEditable =
						new SpannableStringBuilder();
		private ViewWithBIC view;

		public RenvarenBIC(ViewWithBIC view,
						boolean fullEditor,
						InputMethodManager imm)
		{
			super(view, fullEditor);

			// Starts empty with the cursor at 0, so the first connection reports an initial
			// selection of 0,0.
			myEditable.clear();
			myEditable.clearSpans();
			Selection.setSelection(myEditable, 0);

			this.imm = imm;
			this.view = view;
		}

		/**
		 * Does nothing until the IME has asked for extracted text; after that it sends the whole
		 * editable and its selection with each edit.
		 */
		private void updateExtractedText()
		{
			ExtractedTextRequest req = etReq;

			if (req != null)
			{
				ExtractedText et = new ExtractedText();

				if (myEditable != null)
				{
					int N = myEditable.length();
					int partialEndOffset = -1;
					int partialStartOffset = -1;
					int st = 0;
					int en = N;

					// Offsets of -1 mark the update as the full text rather than a partial
					// replacement.
					et.partialEndOffset = partialEndOffset;
					et.partialStartOffset = partialStartOffset;
					// Sends styled text when the request asks for it, otherwise a plain String
					// copy.
					if ((req.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0)
					{
						et.text = myEditable.subSequence(st, en);
					}
					else
					{
						et.text = TextUtils.substring(myEditable, st, en);
					}
					et.flags = 0;
					et.startOffset = 0;
					et.selectionStart = Selection.getSelectionStart(myEditable);
					et.selectionEnd = Selection.getSelectionEnd(myEditable);

					imm.updateExtractedText(view, req.token, et);
				}
			}
		}

		@Override
		public Editable getEditable()
		{
			TGVLog.d(debugTag, "PBIC: getEditable," +
							myEditable.toString());

			// BaseInputConnection performs its edits on the object returned here.
			return myEditable;
		}

		@Override
		public boolean setComposingText(CharSequence text, int newCursorPosition)
		{
			TGVLog.d(debugTag, "PBIC: setComposingText," + text.toString());
			// The app receives the whole composing string each time, not just the change; the
			// string is recorded before super applies it to the editable.
			currentComposition = text.toString();

			boolean result = super.setComposingText(text, newCursorPosition);
			tgvApp.imeTextComposing(text.toString());
			updateExtractedText();

			return result;
		}

		@Override
		public boolean beginBatchEdit()
		{
			TGVLog.d(debugTag, "beginBatchEdit");
			return super.beginBatchEdit();
		}

		@Override
		public boolean clearMetaKeyStates(int states)
		{
			TGVLog.d(debugTag, "clearMetaKeyStates");
			return super.clearMetaKeyStates(states);
		}

		@Override
		public boolean commitCompletion(CompletionInfo text)
		{
			TGVLog.d(debugTag, "commitCompletion:" + text.toString());

			// Unlike commitText, this sends nothing to the app; it only updates the editable and
			// the IME's copy.
			boolean result = super.commitCompletion(text);
			updateExtractedText();

			// forget the pending composition
			currentComposition = null;

			return result;
		}

		@Override
		public boolean commitText(CharSequence text, int newCursorPosition)
		{
			TGVLog.d(debugTag, "commitText:" + text.toString());
			// The app is told before super applies the text; clearing the composition afterwards
			// keeps a later finishComposingText from committing it a second time.
			tgvApp.imeTextCommitted(text.toString());

			boolean result = super.commitText(text, newCursorPosition);
			updateExtractedText();

			// forget the pending composition
			currentComposition = null;

			return result;
		}
		@Override
		public boolean deleteSurroundingText(int leftLength, int rightLength)
		{
			TGVLog.d(debugTag, "deleteSurroundingText:" + leftLength +","+ rightLength);

			// super updates the editable first. Only deletions to the left reach the app, as one
			// backspace per character: (3, 0) sends three backspace characters. A deletion with a
			// right part is applied locally only.
			boolean result = super.deleteSurroundingText(leftLength, rightLength);

			StringBuffer s;

			// report deletions before the cursor as backspaces
			if ((rightLength == 0))
			{
				s = new StringBuffer(leftLength);

				for (int i=0;i<leftLength;i++)
				{
					s.append("\b");
				}
				tgvApp.imeTextCommitted(s.toString());
			}

			updateExtractedText();

			return result;
		}

		@Override
		public boolean endBatchEdit()
		{
			TGVLog.d(debugTag, "endBatchEdit");
			return super.endBatchEdit();
		}

		@Override
		public boolean finishComposingText()
		{
			TGVLog.d(debugTag, "finishComposingText");

			// After super finishes, the pending composition goes to the app and the editable is
			// reset, so the next composition starts from an empty buffer at cursor 0.
			boolean result = super.finishComposingText();

			// Commit any pending composition
			if (currentComposition != null)
			{
				tgvApp.imeTextCommitted(currentComposition);
				currentComposition = null;
			}

			myEditable.clear();
			myEditable.clearSpans();
			Selection.setSelection(myEditable, 0);

			return result;
		}

		@Override
		public int getCursorCapsMode(int reqModes)
		{
			TGVLog.d(debugTag, "getCursorCapsMode");
			return super.getCursorCapsMode(reqModes);
		}

		@Override
		public ExtractedText getExtractedText(ExtractedTextRequest request, int flags)
		{
			final ExtractedText et;

			// Storing the request enables pushes from updateExtractedText for later edits;
			// request.flags is read below, so the request must not be null.
			etReq = request;

			if (myEditable != null)
			{
				et = new ExtractedText();

				int N = myEditable.length();
				int partialEndOffset = -1;
				int partialStartOffset = -1;
				int st = 0;
				int en = N;

				et.partialEndOffset = partialEndOffset;
				et.partialStartOffset = partialStartOffset;
				if ((request.flags & InputConnection.GET_TEXT_WITH_STYLES) != 0)
				{
					et.text = myEditable.subSequence(st, en);
				}
				else
				{
					et.text = TextUtils.substring(myEditable, st, en);
				}
				et.flags = 0;
				et.startOffset = 0;
				et.selectionStart = Selection.getSelectionStart(myEditable);
				et.selectionEnd = Selection.getSelectionEnd(myEditable);
			}
			else
			{
				et = null;
			}

			return et;
		}

		@Override
		public CharSequence getTextAfterCursor(int length, int flags)
		{
			TGVLog.d(debugTag, "getTextAfterCursor");
			return super.getTextAfterCursor(length, flags);
		}

		@Override
		public CharSequence getTextBeforeCursor(int length, int flags)
		{
			TGVLog.d(debugTag, "getTextBeforeCursor 1");
			return super.getTextBeforeCursor(length, flags);
		}

		@Override
		public boolean performContextMenuAction(int id)
		{
			TGVLog.d(debugTag, "performContextMenuAction");
			return super.performContextMenuAction(id);
		}

		@Override
		public boolean performEditorAction(int editorAction)
		{
			TGVLog.d(debugTag, "performEditorAction");
			return super.performEditorAction(editorAction);
		}

		@Override
		public boolean performPrivateCommand(String action, Bundle data)
		{
			TGVLog.d(debugTag, "performPrivateCommand");
			return super.performPrivateCommand(action, data);
		}

		@Override
		public boolean reportFullscreenMode(boolean enabled)
		{
			TGVLog.d(debugTag, "reportFullscreenMode:" + enabled);

			// Only entering fullscreen is reported to the app; leaving it sends nothing.
			if (enabled)
			{
				tgvApp.keyboardVisible(true, true);
			}

			return super.reportFullscreenMode(enabled);
		}

		@Override
		public boolean sendKeyEvent(KeyEvent event)
		{
			TGVLog.d(debugTag, "sendKeyEvent:" + event.getKeyCode());

			int keyCode = event.getKeyCode();

			// Only key releases change the local editable; key presses pass straight through.
			if(event.getAction() == KeyEvent.ACTION_UP)
			{
				switch (keyCode)
				{
					/*
					 * Keep the local editable in step with the key;
					 * every event is passed on to the parent afterwards.
					 * A newline inserts '*' into the editable.
					 */
					case KeyEvent.KEYCODE_DEL:
						{
							// Inside a batch edit, removes the character before the cursor; at
							// position 0 nothing is removed.
							beginBatchEdit();
							int selPos = Selection.getSelectionStart(myEditable);
							TGVLog.d(debugTag, "deleting char at cursor: " + selPos);
							if(selPos > 0)
							{
								// delete the char before the cursor
								myEditable.delete(selPos-1, selPos);
							}
							endBatchEdit();
							break;
						}
				
					case KeyEvent.KEYCODE_DPAD_LEFT:
						{
							// Left at position 0 clears the editable and resets the cursor to 0;
							// otherwise the cursor moves back one.
							int selPos = Selection.getSelectionStart(myEditable);
							if (selPos > 0)
							{
								// Move selected position back.
								Selection.setSelection(myEditable, selPos - 1);
							}
							else if (selPos == 0)
							{
								// Clear editable, as at the start.
								myEditable.clear();
								myEditable.clearSpans();
								Selection.setSelection(myEditable, 0);
							}
							break;
						}
				
					case KeyEvent.KEYCODE_DPAD_RIGHT:
						{
							// Example: with length 3, a cursor at 1 moves to 2, while a cursor at
							// 3 clears the buffer.
							int selPos = Selection.getSelectionStart(myEditable);
							if (selPos > -1 && selPos < myEditable.length())
							{
								// Move selected position forwards.
								Selection.setSelection(myEditable, selPos + 1);
							}
							else if (selPos == myEditable.length())
							{
								// Clear editable, as at the end.
								myEditable.clear();
								myEditable.clearSpans();
								Selection.setSelection(myEditable, 0);
							}
							break;
						}
				
					default:
						if (event.getUnicodeChar() == '\n')
						{
							String myString = new String("*");
							myEditable.insert(Selection.getSelectionStart(myEditable), myString);
						}
						break;
				}
			}
			return super.sendKeyEvent(event);
		}

		@Override
		public boolean setSelection(int start, int end)
		{
			TGVLog.d(debugTag, "setSelection");
			return super.setSelection(start, end);
		}
		
		public void commitThenClearComposingText()
		{
			TGVLog.d(debugTag, "commitThenClearComposingText");
			// Commits to the app only; the editable and the IME's composition state are left as
			// they are.
			if(currentComposition != null)
			{
				tgvApp.imeTextCommitted(currentComposition);
				currentComposition = null;
			}
		}
	}

	/**
	 * This private class will allow us to take a proactive
	 * 'query the class, not the version' approach for the
	 * KeyEvent methods and keycodes that may be absent
	 *
	 */
	private class KeyEventReflector
	{
		/**
		 * translateSpecialKey reads its page-key codes from these constants.
		 */
		public static final int KEYCODE_MOVE_HOME = 122;
		public static final int KEYCODE_MOVE_END = 123;
		public static final int KEYCODE_PAGE_UP = 92;
		public static final int KEYCODE_PAGE_DOWN = 93;

		// KeyEvent.isCtrlPressed() where present, otherwise
		// the Ctrl key state is tracked manually
		private Method reflectIsCtrlPressed;
		/**
		 * Manual Ctrl state, used only when the reflected method is absent.
		 */
		private boolean ctrlKeyPressed = false;

		public KeyEventReflector()
		{
			initMembers();
		}

		private void initMembers()
		{
			try
			{
				// Looked up once per instance; if the lookup fails the field stays null and all
				// Ctrl handling falls back to trackCtrlKey.
				reflectIsCtrlPressed = KeyEvent.class.getMethod("isCtrlPressed");
			}
			catch (NoSuchMethodException e)
			{
				TGVLog.d(debugTag, "KeyEvent.isCtrlPressed() not supported");
			}
		}

		/**
		 * Tracks the Ctrl key state manually when KeyEvent.isCtrlPressed()
		 * is not available
		 */
		public void trackCtrlKey(int keyCode, boolean ctrlKeyDown)
		{
			if (reflectIsCtrlPressed == null)
			{
				// Either Ctrl key sets or clears the same single flag, so releasing one Ctrl while
				// the other is held reads as not pressed.
				if ((keyCode == KeyEvent.KEYCODE_CTRL_LEFT) ||
					(keyCode == KeyEvent.KEYCODE_CTRL_RIGHT))
				{
					ctrlKeyPressed = ctrlKeyDown;
				}
			}
		}

		public boolean isCtrlPressed(KeyEvent event)
		{
			boolean returnVal;

			if (reflectIsCtrlPressed == null)
			{
				returnVal = ctrlKeyPressed;
			}
			else
			{
				try
				{
					// Any failure of the reflective call reads as Ctrl not pressed.
					Object retObject = reflectIsCtrlPressed.invoke(event);
					returnVal = (Boolean)retObject;
				}
				catch (Exception e)
				{
					TGVLog.d(debugTag, "KeyEventReflector:::isCtrlPressed, exception");
					returnVal = false;
				}
			}

			return returnVal;
		}
	}

	private class TouchScreenReflector
	{
		/**
		 * Compared with the low byte of MotionEvent.getAction() in onTouch.
		 */
		public static final int ACTION_POINTER_DOWN = 5;
		public static final int ACTION_POINTER_UP = 6;

		private Method reflectGetPointerCount;
		private Method reflectGetPointerId;
		private Method reflectGetX;
		private Method reflectGetY;

		public TouchScreenReflector()
		{
			initMembers();
		}

		private void initMembers()
		{
			try
			{
				// Each method is looked up on its own, so one missing method leaves only its field
				// null.
				reflectGetPointerCount =
					android.view.MotionEvent.class.getMethod("getPointerCount");
			}
			catch (NoSuchMethodException e)
			{
				TGVLog.d(debugTag, "MotionEvent.getPointerCount() not supported");
			}

			try
			{
				Class[] partypes = new Class[]{Integer.TYPE};
				reflectGetPointerId =
					android.view.MotionEvent.class.getMethod("getPointerId", partypes);
			}
			catch (NoSuchMethodException e)
			{
				TGVLog.d(debugTag, "MotionEvent.getPointerId() not supported");
			}

			try
			{
				reflectGetX =
					android.view.MotionEvent.class.getMethod("getX", Integer.TYPE);
			}
			catch (NoSuchMethodException e)
			{
				TGVLog.d(debugTag, "MotionEvent.getX() not supported");
			}

			try
			{
				reflectGetY =
					android.view.MotionEvent.class.getMethod("getY", Integer.TYPE);
			}
			catch (NoSuchMethodException e)
			{
				TGVLog.d(debugTag, "MotionEvent.getY() not supported");
			}
		}

		public int getPointerCount(MotionEvent event)
		{
			int returnVal;

			// Without getPointerCount every event counts as single-pointer, so onTouch uses
			// getX()/getY() and the single-pointer move path.
			if (reflectGetPointerCount == null)
			{
				returnVal = 1;
			}
			else
			{
				try
				{
					Object retObject = reflectGetPointerCount.invoke(event);
					returnVal = (Integer)retObject;
				}
				catch (Exception e)
				{
					TGVLog.d(debugTag, "getPointerCount, exception");
					returnVal = 1;
				}
			}

			return returnVal;
		}

		public int getPointerId(MotionEvent event, int i)
		{
			// Defaults to 0 when the method is absent or the call fails, in which case every touch
			// is reported with id TOUCHBASE plus 0.
			int returnVal = 0;

			if (reflectGetPointerId != null)
			{
				try
				{
					Object retObject = reflectGetPointerId.invoke(event, i);
					returnVal = (Integer)retObject;
				}
				catch (Exception e)
				{
					TGVLog.d(debugTag, "getPointerId, exception");
					returnVal = 0;
				}
			}

			return returnVal;
		}


		public int getX(MotionEvent event, int i)
		{
			int returnVal = 0;

			// Returns 0 when the guarding lookup is null or the call throws; otherwise the float
			// is truncated toward zero, so 12.9 becomes 12.
			if (reflectGetPointerId != null)
			{
				try
				{
					Object retObject = reflectGetX.invoke(event, i);
					float floatResult = (Float)retObject;

					returnVal = (int)floatResult;
				}
				catch (Exception e)
				{
					TGVLog.d(debugTag, "getX, exception");
					returnVal = 0;
				}
			}

			return returnVal;
		}


		public int getY(MotionEvent event, int i)
		{
			int returnVal = 0;

			if (reflectGetPointerId != null)
			{
				try
				{
					// The index is packed into an argument array, which invoke accepts just like a
					// varargs argument.
					Object[] arg = {i};
					Object retObject = reflectGetY.invoke(event,arg);
					float floatResult = (Float)retObject;
					returnVal = (int)floatResult;
				}
				catch (Exception e)
				{
					TGVLog.d(debugTag, "getY, exception");
					returnVal = 0;
				}
			}

			return returnVal;
		}
	}

	private int getTitleBarHeight()
	{
		Rect rect = new Rect();
		Window window = getWindow();
		window.getDecorView().getWindowVisibleDisplayFrame(rect);
		// The decor view's visible-frame top is treated as the status bar height, and the content
		// view's top minus that is the title bar; for example 75 − 50 gives 25, and a negative
		// result is clamped to 0.
		int statusBarHeight = rect.top;
		int contentViewTop = window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
		int titleBarHeight = contentViewTop - statusBarHeight;
		if (titleBarHeight < 0)
		{
			titleBarHeight = 0;
		}

		return titleBarHeight;
	}

	private CardStateBroadcastReceiver csbr;

	private class CardStateBroadcastReceiver extends BroadcastReceiver
	{
		IntentFilter intentFilter;

		@Override
		public void onReceive(Context context, Intent intent)
		{
			TGVLog.d(debugTag, "SD card state changed:" + intent.getAction());

			// The filter admits only these two actions, which go to the matching TGVFileSys
			// notification.
			if (Intent.ACTION_MEDIA_UNMOUNTED.equals(intent.getAction()))
			{
				tgvFileSys.notifyCardUnmount();
			}
			else if (Intent.ACTION_MEDIA_MOUNTED.equals(intent.getAction()))
			{
				tgvFileSys.notifyCardMount();
			}
		}

		public void register()
		{
			// The null check means repeated register calls add the receiver only once.
			if (intentFilter == null)
			{
				intentFilter = new IntentFilter();
				intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
				intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
				// Media mount broadcasts carry a file: URI, so without this data scheme the filter
				// would match none of them.
				intentFilter.addDataScheme("file");

				registerReceiver(this, intentFilter);
			}
		}

		public void unregister()
		{
			// doCleanUp sets csbr to null right after this call, so each registration is undone
			// once.
			unregisterReceiver(this);
		}
	}

	/**
	 * Overwritten by each TGVControl zoom event; minZoom and maxZoom stay 0 until the first such
	 * event arrives.
	 */
	protected int zoomLevel = 65536;
	private int minZoom;
	private int maxZoom;
}
