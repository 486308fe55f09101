/*
 * Stand-in for the native engine: the codes of TGVControlState.
 */
package standin.engine;

import com.renvaren.tgv.lib.control.TGVControlState;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TGVControlState.class)
public class ShadowTGVControlState {

	/**
	 * These codes are fixed here, not taken from a native library.
	 */
	@Implementation
	protected static int nativeEnumStart() {
		return 0;
	}

	@Implementation
	protected static int nativeEnumContinue() {
		return 1;
	}

	@Implementation
	protected static int nativeEnumEnd() {
		return 2;
	}
}
