/*
 * ErrorDialog whose OK button finishes the owning activity. The constructor keeps the context,
 * which has to be an Activity, or the cast in onClick throws ClassCastException.
 */
package com.jalranix.android.smartoffice.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

public class FatalErrorDialog extends ErrorDialog implements DialogInterface.OnClickListener {

    private Context app;

    public FatalErrorDialog(Context context, int id) {
        super(context, id);
        app = context;
    }

    public FatalErrorDialog(Context context, String msg) {
        super(context, msg);
        app = context;
    }

    public void onClick(DialogInterface dialog, int which) {
        // Dispatch reaches this override, and app is set by the time a click can occur.
        Activity act = (Activity) app;
        act.finish();
    }

}
