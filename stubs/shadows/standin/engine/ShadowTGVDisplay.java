/*
 * Stand-in for the native engine: Engine draws into TGVDisplay's screen (a View's shadow
 * extends ShadowView).
 */
package standin.engine;

import android.graphics.Bitmap;

import com.renvaren.tgv.lib.TGVDisplay;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

@Implements(TGVDisplay.class)
public class ShadowTGVDisplay extends ShadowView {

	@RealObject
	private TGVDisplay display;

	@Implementation
	protected void nativeSetScreen(Bitmap screen) {
		Engine.setScreen(display, screen);
	}
}
