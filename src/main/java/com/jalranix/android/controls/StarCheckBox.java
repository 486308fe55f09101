/*
 * A check box whose button image is replaced by the star drawable when it is inflated with
 * attributes, so checking it fills the star.
 */
package com.jalranix.android.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * The favourite star of a list row: a check box drawn as a star.
 */
public class StarCheckBox extends CheckBox {

	public StarCheckBox(Context context, AttributeSet attrs) {
		super(context, attrs);
		setButtonDrawable(com.jalranix.android.R.drawable.star);
	}
}
