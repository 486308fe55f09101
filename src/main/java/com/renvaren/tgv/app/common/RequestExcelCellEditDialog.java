/*
 * Builds an edit dialog for one spreadsheet cell and reports the user's answer back through the
 * request's notifyExcelCellEdit. The constructor first inspects the default text to pick a soft
 * keyboard class for the cell's category. It then wires the OK, Cancel and dismiss paths, and lays
 * out an optional "abc" button, an "f(x)" button and a scrolling EditText in one horizontal row.
 * The "abc" and "f(x)" handlers can later replace the EditText or its content and input type, so
 * they share the input, inputType and kbTypeButton fields with the dialog handlers. show() must be
 * called to display the built dialog.
 */
package com.renvaren.tgv.app.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.renvaren.tgv.TGVBase;
import com.renvaren.tgv.lib.request.ExcelFormulaCategory;
import com.renvaren.tgv.lib.request.TGVRequest;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellCategory;
import com.renvaren.tgv.lib.request.TGVRequestExcelCellEdit;
import com.renvaren.tgv.lib.request.TGVRequestResultType;

public class RequestExcelCellEditDialog {

	AlertDialog.Builder alert;
	InputMethodManager  imm;
	ScrollView          scrollView;
	EditText            input;
	LinearLayout        view;
	Context             context;
	Button              kbTypeButton;  // switches to the text keyboard
	Button              funcButton;    // spawns 'formula database'
	/**
	 * Shared by the constructor and both button handlers; each handler overwrites it with a text
	 * class before applying it to the field.
	 */
	int                 inputType;
	ExcelFormulaCategory[] categories;
	String              debugTag = "RequestExcelCellEditDialog";
	
	public RequestExcelCellEditDialog(final Context ctx,
			                          final TGVRequest request,
			                          final TGVRequestExcelCellEdit event)
	{
		// Cleared whenever a text keyboard is already chosen, because the "abc" button would then
		// only switch to what is already showing.
		boolean showKbTypeButton = true;

		imm = (InputMethodManager)ctx.getSystemService(Context.INPUT_METHOD_SERVICE);
	    alert = new AlertDialog.Builder(ctx);	
	    // Set String
	    alert.setTitle(event.getCaption());
	    
	    view = new LinearLayout(ctx);
	    scrollView = new ScrollView(ctx);
	    input = new EditText(ctx);
	    
	    this.context     = ctx;
		final ExcelFormulaCategory[] categories = event.getCategories();
	    
	    scrollView.addView(input, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
	    
  	    // All three start true, so an absent or empty default string keeps every specialised
  	    // keyboard possible.
  	    boolean pureNum    = true,
  	 		    possDate   = true,
  	 		    possFrac   = true;

	    // Set the data
	    if (event.getDefaultString() != null)
	    {
	    	String defString = event.getDefaultString();
	    	// Exploratory loop for well-chosen, semi-arbitrary criteria, indicating 
	    	// whether we are looking at pure number or numer/denom string or date/time
	    	for (int i = 0; i < defString.length(); i++)
	    	{
	    		// Leading negative (i.e. -3) or sticky '-' representing sub-div (i.e. 4-3/8)?
	    		if (defString.charAt(i) == '-' && i != 0)
	    		{
	    			pureNum = false;
	    		}
	    		
	    		// Worked cases: "-3.5" keeps pureNum. "4-3/8" clears pureNum at the inner '-' but
	    		// keeps possFrac and possDate. "12:30" clears pureNum and possFrac but keeps
	    		// possDate. "abc" clears all three and breaks at the first character.
	    		if (!Character.isDigit(defString.charAt(i)) &&
	    				defString.charAt(i) != '.' &&
	    				defString.charAt(i) != '-')
	    		{
	    			pureNum = false;
	    			if (defString.charAt(i) != '/' &&
	    					defString.charAt(i) != ' ')
	    			{
	    				possFrac = false;
	    			
	    				// A character that is not a digit, '.', '-', '/', space or ':' rules out
	    				// every numeric form, so the scan stops early.
	    				if (defString.charAt(i) != ':')
	    				{
	    					possDate = false;
	    					break;
	    				}
	    			}
	    		}	    			
	    	}
	    	input.setText(defString);
	    }

	    // Set the max length
	    if (event.getMaxChar() != 0)
	    {
	    	InputFilter[] filters = new InputFilter[1];
	    	filters[0] = new InputFilter.LengthFilter(event.getMaxChar());
	    	input.setFilters(filters);
	    }
	    
	    // Set the input Type 
	    if (event.getCellCategory() == TGVRequestExcelCellCategory.GENERAL ||
	    		event.getCellCategory() == TGVRequestExcelCellCategory.TEXT ||
	    		event.getCellCategory() == TGVRequestExcelCellCategory.CUSTOM) 
	    {
	    	inputType = InputType.TYPE_CLASS_TEXT;
	    	showKbTypeButton = false;
	    }
	    
	    else if (event.getCellCategory() == TGVRequestExcelCellCategory.FRACTION)
	    {
	    	// Fraction cells use the date/time keyboard class only when the default text had no
	    	// characters outside digits, '.', '-', '/' and space.
	    	if (!possFrac)
	    	{
	    		inputType = InputType.TYPE_CLASS_TEXT;
	    		showKbTypeButton = false;
	    	}
	    	else
	    	{
		    	inputType = InputType.TYPE_CLASS_DATETIME;
		    }
	    }

	    else if (event.getCellCategory() == TGVRequestExcelCellCategory.DATE ||
	    		event.getCellCategory() == TGVRequestExcelCellCategory.TIME)
	    {
	    	if (!possDate)
	    	{
	    		inputType = InputType.TYPE_CLASS_TEXT;
	    		showKbTypeButton = false;
	    	}
	    	else
	    	{
		    	inputType = InputType.TYPE_CLASS_DATETIME;
		    }
	    }

	    else
	    {
	    	// Every category not matched above falls here and gets the signed decimal number
	    	// keyboard only for a pure number default.
	    	if (!pureNum)
	    	{
	    		inputType = InputType.TYPE_CLASS_TEXT;
	    		showKbTypeButton = false;
	    	}
	    	else
	    	{
		    	inputType = InputType.TYPE_CLASS_NUMBER | 
		    				InputType.TYPE_NUMBER_FLAG_DECIMAL |
		    				InputType.TYPE_NUMBER_FLAG_SIGNED;
	    	}
	    }

	    // The flag is OR-ed onto whichever class was picked above, including the number and
	    // date/time classes.
	    if (event.getMultiline())
	    {
	    	inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
	    }

	    // Set the input type
	    input.setInputType(inputType);

		// Selecting the default text lets the first keystroke overwrite it.
		input.selectAll();
		
		// Each close path calls notifyExcelCellEdit exactly once. Cancel and the negative button
		// first set the result to REJECTED, while OK only sets the response text.
		alert.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog)
			{
				event.setResult(TGVRequestResultType.REJECTED);
				request.notifyExcelCellEdit(event);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		alert.setPositiveButton(Resources.getSystem().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Reads the input field at click time, so it picks up a replacement EditText made
				// by the "abc" or formula handlers.
				String value = input.getText().toString();
				event.setResponse(value);
				request.notifyExcelCellEdit(event);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
			}
		});

		alert.setNegativeButton(Resources.getSystem().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				event.setResult(TGVRequestResultType.REJECTED);
				request.notifyExcelCellEdit(event);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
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

		// Show Keyboard Type button
		if (showKbTypeButton == true)
		{
	    	kbTypeButton = new Button(ctx);
		    kbTypeButton.setText("abc");
		    kbTypeButton.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);
			
			kbTypeButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Removing the button and nulling the field stops a second press and tells the
					// formula handler there is nothing left to remove.
					view.removeView(kbTypeButton);
					kbTypeButton = null;
					Editable inputText = input.getText();
					InputFilter[] inputFilters = input.getFilters();
					scrollView.removeView(input);
					input = null;
					view.forceLayout();
					// A fresh EditText takes over the copied text and filters, so the max-length
					// limit survives the keyboard switch.
					input = new EditText(context);
					input.setFilters(inputFilters);
					input.setText(inputText);
					inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
					input.setInputType(inputType);
					scrollView.addView(input, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
					input.requestFocus();
				}
			});
			view.addView(kbTypeButton, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		}

		// Show Formula button
		funcButton = new Button(ctx);
		funcButton.setText("f(x)");
		funcButton.setTypeface(Typeface.SERIF, Typeface.BOLD_ITALIC);

		funcButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// A new dialog and adapter are built on each press, from the categories array
				// captured by the constructor.
				final Dialog formulaView = new Dialog(context);
				final ExpandableListView listView = new ExpandableListView(context);
				listView.setCacheColorHint(0);
				formulaView.setTitle("f(x)");
				FormulaExpandableListAdapter fela = new FormulaExpandableListAdapter(categories, context);
				listView.setAdapter(fela);
				listView.setOnChildClickListener(new ExpandableListView.OnChildClickListener(){
			
					public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
					{
						// The edit is applied to a copy, and the copy is then set back as the
						// field's text.
						Editable editable = input.getText();
						Editable copy = new Editable.Factory().newEditable(editable);
						
						// Insert the chosen formula
				                String prefix = "";
						// Out-of-range positions skip the insertion, but the picker is still
						// dismissed and the keyboard restarted.
						if (groupPosition < categories.length && childPosition < categories[groupPosition].getSize())
						{
							// Prepend '=' when the cell is empty, then replace the selection
						                if (editable.length() == 0)
						                {
							                // An empty cell gets a leading '=', so a picked entry
							                // such as "SUM()" becomes "=SUM()".
							                prefix = "=";
						 	        }
								int sel = Selection.getSelectionStart(editable),
							            fin;
						    	if (sel < 0)
						    	{
						    		// If user hasn't specified selection
								sel = (copy.length() == 0) ? 0 : (copy.length() - 1);
							    	fin = (copy.length() == 0) ? 0 : (copy.length() - 1);
						    	}
						    	else
						    	{
						    		fin = Selection.getSelectionEnd(editable);
						    	}
						    	// Swapping the ends ensures replace() always receives start <=
						    	// end, even for a selection dragged backwards.
						    	if (sel > fin)
						    	{
						    		int temp = sel;
							        sel  = fin;
							        fin  = temp;
						    	}
						    	String replacementString = prefix + categories[groupPosition].getFormula(childPosition);
						    	// this replaces the highlighted string w the new entry
							copy.replace(sel, fin, replacementString, 0, replacementString.length());
							input.setText(copy);
							// After a formula is inserted the field switches to the multi-line
							// text keyboard, whatever number or date class it had before.
							inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
							input.setInputType(inputType);
						}
						formulaView.dismiss();
						if (kbTypeButton != null)
						{
							view.removeView(kbTypeButton);
							kbTypeButton = null;
						}
						// Restart input so the EditText picks up the new input type
						imm.restartInput(input);
						// Casting context to TGVBase requires the dialog to be created from a
						// TGVBase, or this throws ClassCastException. The same holds for show().
						imm.toggleSoftInput(((TGVBase)context).getInputFlag(), 0);
						return true;
					};
				});
				listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener(){
					public void onGroupExpand(int groupPosition)
					{
						// Expanding the last group collapses the earlier ones;
						// expanding any other group collapses the last one
						if (groupPosition == categories.length - 1)
						{
							for (int i = 0; i < groupPosition - 1; i++)
							{
								listView.collapseGroup(i);
							}
						}
						else
						{
							// Any group other than the last collapses the last group when it
							// expands.
							listView.collapseGroup(categories.length - 1);
						}
					}
				});
				
				formulaView.setContentView(listView);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				formulaView.show();
			}
		});

		view.addView(funcButton, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);

		view.addView(scrollView, FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		view.setOrientation(LinearLayout.HORIZONTAL);
	    alert.setView(view);
	    
	}

	/**
	 * With a 480x800 display the keyboard is toggled before showing. With 800x480 it is not.
	 */
	public void show()
	{
		// Only toggle the soft keyboard in portrait (or square) orientation
		if (context.getResources().getDisplayMetrics().heightPixels >= context.getResources().getDisplayMetrics().widthPixels)
		{
			imm.toggleSoftInput(((TGVBase)context).getInputFlag(), 0);
		}
		alert.show();
	}

	/**
	 * Presents each category as a group titled by getTitle(), with one child per formula showing
	 * the formula and its description.
	 */
	public class FormulaExpandableListAdapter extends BaseExpandableListAdapter {
		
		private ExcelFormulaCategory[] categories;
		private Context ctx;
		
		FormulaExpandableListAdapter(ExcelFormulaCategory[] categories, Context ctx)
		{
			this.categories = categories;
			this.ctx = ctx;
		}

		// Groups:
		
		public boolean hasStableIds()
		{
			// Group ids are the positions themselves, which stay fixed while the categories array
			// is unchanged.
			return true;
		}

		public int getGroupCount()
		{
			return categories.length;
		}

		public long getGroupId(int groupPosition)
		{
			return groupPosition;
		}

		public Object getGroup(int groupPosition)
		{
			return categories[groupPosition].getTitle();
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	    {
	    	// Inflates a new view on every call and never reuses convertView.
	    	TextView textView = (TextView)((LayoutInflater)ctx
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
	                inflate(android.R.layout.simple_expandable_list_item_1, parent, false);
	        textView.setGravity(Gravity.CENTER_VERTICAL | 
	        					Gravity.LEFT);
	        textView.setText(getGroup(groupPosition).toString());
	        textView.setTypeface(Typeface.DEFAULT_BOLD);
	        textView.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
	        return textView;
	    	
		}
		
		// Children:

		public int getChildrenCount(int groupPosition)
		{
			// The child count comes from getSize(), the same bound the click handler checks before
			// calling getFormula.
			return categories[groupPosition].getSize();
		}
	
		public Object getChild(int groupPosition, int childPosition)
		{
			return categories;
		}

		public long getChildId(int groupPosition, int childPosition)
		{
			return 0;
		}

		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			// Builds a new two-line view for each child: the formula in large bold text above its
			// description in small text.
			LinearLayout layoutView = new LinearLayout(ctx);
			layoutView.setOrientation(LinearLayout.VERTICAL);
			TextView text1 = new TextView(ctx);
			TextView text2 = new TextView(ctx);
			
			text1.setText(categories[groupPosition].getFormula(childPosition));
			text1.setTypeface(Typeface.DEFAULT_BOLD);
			text1.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
			text2.setText(categories[groupPosition].getDescription(childPosition));
			text2.setTextAppearance(ctx, android.R.style.TextAppearance_Small);
			layoutView.addView(text1, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			layoutView.addView(text2, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			return layoutView;
		}
	
		public boolean isChildSelectable(int groupPosition, int childPosition)
		{
			return true;
		}
		
	}

}
