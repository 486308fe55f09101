/*
 * Stand-in for the native engine: Engine draws into TGVDisplay's screen.
 */
package standin.engine;

import android.graphics.Bitmap;

import com.renvaren.tgv.lib.TGVDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TGVDisplay.class)
public class ShadowTGVDisplay {

	@RealObject
	private TGVDisplay display;

	@Implementation
	protected void nativeSetScreen(Bitmap screen) {
		Engine.setScreen(display, screen);
	}
}
