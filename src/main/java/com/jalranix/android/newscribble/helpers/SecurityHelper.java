/*
 * Builds a password dialog without showing it: a masked text field, with no way to dismiss it by
 * cancelling. OK passes the typed text to onPositive and Cancel calls onNegative, so back cannot
 * close the dialog without one of the two callbacks.
 */
package com.jalranix.android.newscribble.helpers;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.widget.EditText;

import com.jalranix.android.scribble.R;

/**
 * The dialog that asks for the password of an encrypted document.
 */
public class SecurityHelper {

	public interface SecurityDialogListener {
		void onPositive(String pass);

		void onNegative();
	}

	public static Dialog getPasscodeDialog(Context context, final SecurityDialogListener listener) {
		final EditText input = new EditText(context);
		// The password variation masks the characters as they are typed.
		input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		return new AlertDialog.Builder(context)
				.setTitle(R.string.scribble_password_title)
				.setView(input)
				.setCancelable(false)
				.setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The text is read when OK is clicked. An empty field passes an empty
						// string, not null.
						listener.onPositive(input.getText().toString());
					}
				})
				.setNegativeButton(R.string.dialog_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegative();
					}
				})
				.create();
	}
}
