/*
 * Waits for a successful LOAD_FINISHED from the model it observes, then unregisters itself and
 * asks the activity, on its UI thread, to rebuild the options menu. Failed loads and other updates
 * leave it registered, so a later successful load still triggers the rebuild.
 */
package com.jalranix.android.observers;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jalranix.android.model.Model;

import java.util.Observable;
import java.util.Observer;

/**
 * Rebuilds the screen's action menu once the item model it waited for has loaded, then stops
 * observing.
 */
public class SlowPreparationActionMenuObserver implements Observer {

	private final SherlockFragmentActivity activity;

	public SlowPreparationActionMenuObserver(SherlockFragmentActivity activity) {
		this.activity = activity;
	}

	@Override
	public void update(Observable observable, Object data) {
		Model model = (Model) observable;
		if (data == Model.UpdateType.LOAD_FINISHED && model.getModelResultType() == Model.ModelResult.SUCCESS) {
			observable.deleteObserver(this);
			activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					activity.supportInvalidateOptionsMenu();
				}
			});
		}
	}
}
