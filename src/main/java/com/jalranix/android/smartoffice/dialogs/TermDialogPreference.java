/*
 * DialogPreference with no added behavior, exposing the constructor needed to create it from
 * preference XML.
 */
package com.jalranix.android.smartoffice.dialogs;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class TermDialogPreference extends DialogPreference {

    public TermDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
