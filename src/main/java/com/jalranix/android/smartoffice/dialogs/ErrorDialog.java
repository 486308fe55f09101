/*
 * Non-cancelable alert titled with the shared error title and one OK button, whose message comes
 * either from a string resource id or from literal text. The dialog is its own click listener and
 * this handler is empty, so OK just dismisses it; subclasses override onClick to add behavior.
 */
package com.jalranix.android.smartoffice.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.jalranix.android.smartoffice.R;

public class ErrorDialog extends AlertDialog implements DialogInterface.OnClickListener {

    public ErrorDialog(Context context, int id) {
        super(context);
        setTitle(context.getString(R.string.error_dialog_title));
        setMessage(context.getString(id));
        setCancelable(false);
        setButton(context.getString(android.R.string.ok), this);
    }

    public ErrorDialog(Context context, String msg) {
        super(context);
        setTitle(context.getString(R.string.error_dialog_title));
        setMessage(msg);
        setCancelable(false);
        setButton(context.getString(android.R.string.ok), this);
    }

    public void onClick(DialogInterface dialog, int which) {}

}
