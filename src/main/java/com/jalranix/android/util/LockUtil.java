/*
 * Finds the URL for a lock or unlock command, either among the item's actions or from the
 * interface's base URLs. It then calls that URL without waiting and reports the outcome to the
 * screen's callback. Unlocking a lock held by someone else first asks the user to confirm.
 */
package com.jalranix.android.util;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import com.jalranix.android.R;
import com.jalranix.android.client.NetworkUtilities;
import com.jalranix.android.client.json.ActionDefinition;
import com.jalranix.android.client.json.BaseUrls;
import com.jalranix.android.client.json.ItemDefinition;
import com.jalranix.android.fragments.ContainerViewFragment.RefreshVisibleData;
import com.jalranix.android.model.InterfaceModel;
import com.jalranix.android.model.ItemModel;

import org.json.JSONObject;

/**
 * Locks and unlocks a file on the server through the item's lock/unlock action (or the base URL
 * of that command), then tells the screen to show the new state.
 */
public class LockUtil {

	private static final String TAG = LockUtil.class.getSimpleName();

	public static void lockFile(ItemDefinition def, RefreshVisibleData cb) {
		lockFile(def, cb, false);
	}

	public static void lockFile(ItemDefinition def, RefreshVisibleData cb, boolean editing) {
		// The definition must be non-null here, because its id is read directly.
		call(commandUrl(def, "lock", def.getId()), def.getId(), true, editing, cb);
	}

	public static void unlockFile(String id, boolean lockedByMe, RefreshVisibleData cb) {
		unlockFile(id, lockedByMe, null, cb);
	}

	/**
	 * A lock held by someone else (whose full name is known) is only broken after the user agrees.
	 */
	public static void unlockFile(final String id, boolean lockedByMe, String fullname, final RefreshVisibleData cb) {
		ItemModel item = ItemModel.getItemModel(InterfaceModel.getInterfaceModel(), id);
		// A definition that is not in memory is taken from the cache only; if it is still absent,
		// the base URLs decide.
		if (item.getItemDefinition() == null) {
			item.loadOnlyFromCache();
		}
		final String url = commandUrl(item.getItemDefinition(), "unlock", id);
		// A lock held by another user whose name is not known is broken without asking.
		if (!lockedByMe && fullname != null) {
			new AlertDialog.Builder(cb.getContext()).setTitle(R.string.dialog_lock_title_unlock)
					.setMessage(cb.getContext().getString(R.string.dialog_lock_locked_other, fullname))
					.setPositiveButton(R.string.dialog_continue, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							call(url, id, false, false, cb);
						}
					}).setNegativeButton(R.string.dialog_cancel, null).show();
		} else {
			call(url, id, false, false, cb);
		}
	}

	/**
	 * The jsonURL of the item's action with that id, else the interface's base URL plus the id.
	 */
	private static String commandUrl(ItemDefinition def, String command, String id) {
		if (def != null && def.getActions() != null) {
			for (ActionDefinition action : def.getActions()) {
				// The first action with the wanted id and a URL wins.
				if (action != null && command.equals(action.getId()) && action.getJsonUrl() != null) {
					return action.getJsonUrl();
				}
			}
		}
		BaseUrls urls = InterfaceModel.getInterfaceModel().getInterfaceResult().getBaseUrls();
		String base = urls == null ? null : ("lock".equals(command) ? urls.getLock() : urls.getUnlock());
		// The id is appended as it is, so base B and id 42 give B followed by 42; without a base
		// the result is null.
		return base == null ? null : base + id;
	}

	private static void call(String url, final String id, final boolean lock, final boolean editing, final RefreshVisibleData cb) {
		// Without a URL nothing is sent, and the screen gets the same notice as for a failed call.
		if (url == null) {
			Log.e(TAG, "no " + (lock ? "lock" : "unlock") + " command for " + id);
			cb.showInformationUnlockFile();
			return;
		}
		NetworkUtilities.clientApiCallAsync(url, null, new NetworkUtilities.ClientApiCallAsyncCallback() {
			@Override
			public void clientApiCallAsyncCallback(JSONObject jo, Exception e) {
				// Success needs an answer and no exception; the refresh is told the lock direction
				// and whether the lock is for editing.
				if (jo != null && e == null) {
					cb.refreshContainer(id, lock, editing);
				} else {
					Log.e(TAG, "lock change failed for " + id + ": " + (e == null ? "no answer" : e.getMessage()));
					cb.showInformationUnlockFile();
				}
			}
		});
	}
}
