/*
 * Stand-in for the native engine: TGVConfig's values are stored for Engine.
 */
package standin.engine;

import com.renvaren.tgv.lib.config.TGVConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TGVConfig.class)
public class ShadowTGVConfig {

	@Implementation
	protected int nativeSetInt(String key, int value) {
		Engine.config.put(key, value);
		return 1;
	}

	@Implementation
	protected int nativeSetString(String key, String value) {
		Engine.config.put(key, value);
		return 1;
	}
}
