/*
 * Holds one cell-edit request, built by TGVRequest and shared by all its listeners. The caption,
 * default text, limits, cell category and formula lists are fixed at construction. Only the result
 * and response change, and TGVRequest reads both when the host hands the object back.
 */
package com.renvaren.tgv.lib.request;

import java.util.EventObject;

/**
 * The engine asks the user to edit a spreadsheet cell; the host sets the response, or the result
 * REJECTED, and hands it back with TGVRequest.notifyExcelCellEdit.
 */
public class TGVRequestExcelCellEdit extends EventObject {

	private static final long serialVersionUID = 1L;

	private final String caption;
	private final String defaultString;
	private final int maxChar;
	private final boolean multiline;
	private final TGVRequestExcelCellCategory cellCategory;
	/**
	 * Stored as given, not copied, so later changes to the array show through getCategories.
	 */
	private final ExcelFormulaCategory[] categories;
	/**
	 * Starts as ACCEPTED, so a host that only sets a response answers with acceptance; the
	 * response stays null until set.
	 */
	private TGVRequestResultType result = TGVRequestResultType.ACCEPTED;
	private String response;

	public TGVRequestExcelCellEdit(Object source, String caption, String defaultString, int maxChar,
			boolean multiline, TGVRequestExcelCellCategory cellCategory, ExcelFormulaCategory[] categories) {
		super(source);
		this.caption = caption;
		this.defaultString = defaultString;
		this.maxChar = maxChar;
		this.multiline = multiline;
		this.cellCategory = cellCategory;
		this.categories = categories;
	}

	public String getCaption() {
		return caption;
	}

	public String getDefaultString() {
		return defaultString;
	}

	public int getMaxChar() {
		return maxChar;
	}

	public boolean getMultiline() {
		return multiline;
	}

	public TGVRequestExcelCellCategory getCellCategory() {
		return cellCategory;
	}

	public ExcelFormulaCategory[] getCategories() {
		return categories;
	}

	public TGVRequestResultType getResult() {
		return result;
	}

	public void setResult(TGVRequestResultType result) {
		this.result = result;
	}

	public String getResponse() {
		return response;
	}

	public void setResponse(String response) {
		this.response = response;
	}
}
