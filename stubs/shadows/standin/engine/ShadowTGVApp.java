/*
 * Stand-in for the native engine: the natives of TGVApp, run by Engine.
 */
package standin.engine;

import com.renvaren.tgv.lib.app.TGVApp;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(TGVApp.class)
public class ShadowTGVApp {

	@RealObject
	private TGVApp app;

	@Implementation
	protected int nativeStart(String appInitData, String filePath) {
		return Engine.start(app, filePath);
	}

	@Implementation
	protected int nativeShutDown() {
		return Engine.close();
	}

	@Implementation
	protected int nativeCloseDocument() {
		return Engine.close();
	}

	/**
	 * Hiding, key release, IME composing and keyboard visibility only return 1 here, and
	 * appInitData and repeatCount are never used.
	 */
	@Implementation
	protected int nativeHidden() {
		return 1;
	}

	@Implementation
	protected int nativeExposed() {
		Engine.draw();
		return 1;
	}

	@Implementation
	protected int nativeKeyPress(int keyId, int repeatCount) {
		return Engine.key(keyId);
	}

	@Implementation
	protected int nativeKeyRelease(int keyId) {
		return 1;
	}

	@Implementation
	protected int nativeImeTextComposing(String text) {
		return 1;
	}

	@Implementation
	protected int nativeImeTextCommitted(String text) {
		return Engine.type(text);
	}

	@Implementation
	protected int nativeKeyboardVisible(boolean editValid, boolean softKeyboard) {
		return 1;
	}

	@Resetter
	public static void reset() {
		Engine.reset();
	}
}
