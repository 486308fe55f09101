/*
 * Stand-in for the native engine: the answers to its requests reach Engine.
 */
package standin.engine;

import com.renvaren.tgv.lib.request.TGVRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(TGVRequest.class)
public class ShadowTGVRequest {

	@Implementation
	protected int nativeNotifyString(int result, String response) {
		return Engine.stringAnswer(result, response);
	}

	@Implementation
	protected int nativeNotifyExcelCellEdit(int result, String response) {
		return Engine.cellAnswer(result, response);
	}
}
