/*
 * Asks whether to unlock an item after editing; newInstance puts the item id and whether the
 * current user holds the lock into the arguments. Confirming passes both to LockUtil.unlockFile
 * along with the fragment tagged IOpenEditImpl.TAG, which it can use to refresh the shown data.
 */
package com.jalranix.android.dialog.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;

import com.jalranix.android.R;
import com.jalranix.android.fragments.ContainerViewFragment;
import com.jalranix.android.fragments.IOpenEditImpl;
import com.jalranix.android.util.LockUtil;

public class UnlockDialog extends DialogFragment {

	private static final String EXTRA_LOCK_BY_ME = "lock_by_me";
	private static final String EXTRA_ID = "itemdef_id";

	public static UnlockDialog newInstance(String id, boolean isLockedByMe) { 
		UnlockDialog dialog = new UnlockDialog();
		Bundle b = new Bundle();
		b.putBoolean(EXTRA_LOCK_BY_ME, isLockedByMe);
		b.putString(EXTRA_ID, id);
		dialog.setArguments(b);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(R.string.dialog_lock_after_editing)
		.setTitle(R.string.dialog_lock_title_unlock)
		.setPositiveButton(R.string.dialog_lock_confirm, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// If no fragment has this tag, f is null and fails the instanceof test, so nothing
				// is unlocked.
				Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag(IOpenEditImpl.TAG);
				if (f instanceof ContainerViewFragment.RefreshVisibleData) {
					// The id and flag are read from the arguments at click time, so they hold even
					// after the fragment is recreated.
					LockUtil.unlockFile(UnlockDialog.this.getArguments().getString(EXTRA_ID),
							UnlockDialog.this.getArguments().getBoolean(EXTRA_LOCK_BY_ME), null, (ContainerViewFragment.RefreshVisibleData) f);
				}
			}
		})
		.setNegativeButton(R.string.dialog_lock_keep_locked, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				// keep the lock; the dialog just closes
			}
		});
		return builder.create();
	}
}
