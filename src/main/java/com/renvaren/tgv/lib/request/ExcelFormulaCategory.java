/*
 * Names a group of formulas and pairs each formula with the description at the same index.
 */
package com.renvaren.tgv.lib.request;

/**
 * A category of spreadsheet formulas, each with its description.
 */
public class ExcelFormulaCategory {

	private final String title;
	private final String[] formulas;
	private final String[] descriptions;

	public ExcelFormulaCategory(String title, String[] formulas, String[] descriptions) {
		this.title = title;
		this.formulas = formulas;
		this.descriptions = descriptions;
	}

	public String getTitle() {
		return title;
	}

	public int getSize() {
		// Counts formulas only, so descriptions must be at least as long or getDescription throws
		// for the extra indexes.
		return formulas.length;
	}

	public String getFormula(int index) {
		return formulas[index];
	}

	public String getDescription(int index) {
		return descriptions[index];
	}
}
