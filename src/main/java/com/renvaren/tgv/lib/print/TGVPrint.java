/*
 * Forms the Java side of the engine's print pipeline, with one shared instance kept by the
 * instance manager. Public commands go straight to native code and report only whether the engine
 * queued them. The outcome arrives later through the package-private fire* methods for the page
 * size, initialised, band available and finalised steps. Each fire* method posts one runnable per
 * registered listener to the main looper, so listeners always run on the UI thread, after the call
 * that fired them has returned.
 */
package com.renvaren.tgv.lib.print;

import android.os.Handler;
import android.os.Looper;

import com.renvaren.tgv.lib.TGVCommandResult;
import com.renvaren.tgv.lib.TGVInstanceManager;

import java.util.HashSet;
import java.util.Set;

/**
 * Renders pages for printing: commands are queued by the engine, whose steps arrive through the
 * fire* callbacks, posted to the main looper.
 */
public final class TGVPrint {

	private static TGVInstanceManager<TGVPrint> instanceManager = new TGVInstanceManager<TGVPrint>();

	/**
	 * Being a set, adding the same listener twice has no effect (add returns false), and delivery
	 * order among listeners is not fixed.
	 */
	private final Set<TGVPrintEventListener> listeners;
	private final Handler msgQueue;

	private TGVPrint() {
		// Native initialisation runs first, before the handler and listener set exist. Posting
		// always targets the main looper, whatever thread builds the instance.
		initPrint();
		msgQueue = new Handler(Looper.getMainLooper());
		listeners = new HashSet<TGVPrintEventListener>();
	}

	public synchronized static TGVPrint getInstance() {
		TGVPrint instance = instanceManager.getInstance();
		if (instance == null) {
			instance = new TGVPrint();
			instanceManager.putInstance(instance);
		}
		return instance;
	}

	public boolean addPrintEventListener(TGVPrintEventListener listener) {
		return listeners.add(listener);
	}

	public boolean removePrintEventListener(TGVPrintEventListener listener) {
		return listeners.remove(listener);
	}

	public TGVCommandResult getPageSizes() {
		return result(nativeGetPageSizes());
	}

	public TGVCommandResult printPageInitialise(String file, int jpegQuality, int page, int dpi,
			byte[] buffer, int width, int height, boolean colour, boolean landscapeFit) {
		return result(nativePrintPageInitialise(file, jpegQuality, page, dpi, buffer, width, height, colour,
				landscapeFit));
	}

	public TGVCommandResult printBand(int band) {
		return result(nativePrintBand(band));
	}

	public TGVCommandResult printPageFinalise() {
		return result(nativePrintPageFinalise());
	}

	/**
	 * A native 1 becomes COMMAND_QUEUED; any other value, including 0 or a negative code, becomes
	 * COMMAND_FAILED.
	 */
	private static TGVCommandResult result(int nativeResult) {
		return nativeResult == 1 ? TGVCommandResult.COMMAND_QUEUED : TGVCommandResult.COMMAND_FAILED;
	}

	void firePageSizeEvent() {
		// The listener set is read when the event fires, so a listener added afterwards misses it,
		// and one removed after posting still receives it. All listeners share the one event
		// object.
		final TGVPrintPageSizeEvent event = new TGVPrintPageSizeEvent(this);
		for (final TGVPrintEventListener listener : listeners) {
			msgQueue.post(new Runnable() {
				public void run() {
					listener.onPageSize(event);
				}
			});
		}
	}

	void fireInitialisedEvent() {
		for (final TGVPrintEventListener listener : listeners) {
			msgQueue.post(new Runnable() {
				public void run() {
					listener.onInitialised();
				}
			});
		}
	}

	void fireFinalisedEvent() {
		for (final TGVPrintEventListener listener : listeners) {
			msgQueue.post(new Runnable() {
				public void run() {
					listener.onFinalised();
				}
			});
		}
	}

	void fireBandAvailableEvent(int band, boolean moreToGo) {
		// The band number and moreToGo pass through unchanged into a single event shared by every
		// listener.
		final TGVPrintBandEvent event = new TGVPrintBandEvent(this, band, moreToGo);
		for (final TGVPrintEventListener listener : listeners) {
			msgQueue.post(new Runnable() {
				public void run() {
					listener.onBandAvailable(event);
				}
			});
		}
	}

	private native void initPrint();

	private native int nativeGetPageSizes();

	private native int nativePrintPageInitialise(String file, int jpegQuality, int page, int dpi,
			byte[] buffer, int width, int height, boolean colour, boolean landscapeFit);

	private native int nativePrintBand(int band);

	private native int nativePrintPageFinalise();
}
