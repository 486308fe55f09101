/*
 * Shows a single-EditText prompt for a string request and passes the result back through the
 * request's notifyString. The constructor applies the default text, the length limit, multi-line
 * and password settings, then wires the OK, Cancel and dismiss paths. Each of these paths hides
 * the keyboard and tells TGVBase the dialog is gone, pairing with the notifyDialogVisible(true)
 * call made during construction. show() toggles the soft keyboard and displays the dialog.
 */
package com.renvaren.tgv.app.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.text.InputFilter;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestResultType;
import com.renvaren.tgv.lib.request.TGVRequestString;

public class RequestStringDialog {

	AlertDialog.Builder alert;
	InputMethodManager  imm;
	TGVBase             tgvBase;

	public RequestStringDialog(TGVBase ctx, 
						final TGVRequest request,
						final TGVRequestString event)
	{
		tgvBase = ctx;
		
		alert = new AlertDialog.Builder(ctx);
		imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);

		int inputType = InputType.TYPE_CLASS_TEXT;

		// Set String
	    alert.setTitle(event.getCaption());

		final EditText input = new EditText(ctx);

		// Set default string
		if (event.getDefaultString() != null)
		{
			input.setText(event.getDefaultString());
		}
	    
	    // Set the max length
	    if (event.getMaxChar() != 0)
	    {
	    	// Only a non-zero max installs a length filter.
	    	InputFilter[] filters = new InputFilter[1];
	    	filters[0] = new InputFilter.LengthFilter(event.getMaxChar());
	    	input.setFilters(filters);
	    }

	    // Set single/multi line, secret flag;
	    if (event.getMultiline())
	    {
	    	inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	    }
	    if (event.getSecret())
	    {
	    	// The password variation sets the input type, and the transformation method set below
	    	// masks the characters shown.
	    	inputType |= InputType.TYPE_TEXT_VARIATION_PASSWORD;
	    }
	    
	    input.setInputType(inputType);
		input.selectAll();

	    if (event.getSecret())
	    {
	    	input.setTransformationMethod(PasswordTransformationMethod.getInstance());
	    }
	    // This is reported as soon as the dialog is built, before show() is called.
	    tgvBase.notifyDialogVisible(true);
		
		// Cancel and the negative button both set REJECTED before notifying, while OK sets only
		// the response text.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog)
			{
				event.setResult(TGVRequestResultType.REJECTED);
				request.notifyString(event);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                tgvBase.notifyDialogVisible(false);
			}
		});

		alert.setView(input);

		alert.setPositiveButton(Resources.getSystem().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				event.setResponse(value);
				request.notifyString(event);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
				tgvBase.notifyDialogVisible(false);
			}
		});

		alert.setNegativeButton(Resources.getSystem().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
		    	event.setResult(TGVRequestResultType.REJECTED);
		    	request.notifyString(event);
                imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                tgvBase.notifyDialogVisible(false);
			}
		});

		alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent)
			{
			    if (keyCode == 84) // swallow the search key - value is KeyEvent.KEYCODE_SEARCH
			    {
		            return true;
				}
				else
			    {
		            return false;
				}
			}
		});
	}

	public void show()
	{
		// Unlike the cell-edit dialog, this toggles the keyboard in every orientation.
		imm.toggleSoftInput(tgvBase.getInputFlag(), 0);
		alert.show();
	}

}
