/*
 * Holds the editor's tool settings, the open document's path, size, page and page mode, the set of
 * active decorators with a back stack, and the set of edited page indexes. These cover the pen,
 * arrow, shape and highlighter colours and sizes, the text size and the selected tool. onCreate
 * either restores all of this from a Bundle written by onSaveInstanceState or fills in defaults.
 * It must run before any method that touches the decorator set, the back stack or the colours,
 * which the constructor leaves null. Saving stores each ColorPt as four doubles and writes
 * "loaded" as true, the flag onCreate checks before restoring.
 */
package com.jalranix.android.newscribble;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.io.Serializable;
import java.util.HashSet;
import java.util.SortedSet;
import java.util.Stack;
import java.util.TreeSet;

import soldebex.Common.PDFNetException;
import soldebex.PDF.ColorPt;

public class SettingsState {
	/**
	 * Each constant carries a fully qualified class name string. As an enum it is Serializable,
	 * which lets the decorator set, the back stack and the past-decorator array be put into a
	 * Bundle.
	 */
	public enum Decorators {
		Thumb("com.jalranix.android.newscribble.ThumbDecorator"), Scribble(
				"com.jalranix.android.newscribble.ScribbleDecorator"), Undo(
				"com.jalranix.android.newscribble.UndoDecorator"), Presentation(
				"com.jalranix.android.newscribble.PresentationDecorator"), ImageProcessing(
				"com.jalranix.android.newscribble.ImageProcessingDecorator");

		String className;

		private Decorators(String className) {
			this.className = className;
		}
	}

	public enum PageMode {
		continous, single
	}

	/**
	 * Bundle keys shared by onSaveInstanceState and onCreate. If the keys on the two sides stop
	 * matching, restore falls back to an empty stack or an empty array and logs an error.
	 */
	private static final String BACKSTACK = "backstack";
	private static final String MEMENTO_DECORATORS = "memento_decorators";

	// List of index of edited pages
	private final SortedSet<Integer> editedPages = new TreeSet<Integer>();

	private ColorPt penColor;
	private int penSize;
	private ColorPt arrowColor;
	private int arrowSize;
	private ColorPt shapeColor;
	private ColorPt hightlighterColor;
	private int highlighterSize;
	private int textToolSize;
	private int currentPage = 1; //Default first page
	/**
	 * Active decorators, unordered. getDecorators sorts a copy into declaration order;
	 * hasDecorator, addDecorator and removeDecorator work on this set directly.
	 */
	private HashSet<Decorators> decorators;
	private String path;
	private int size;
	private PageMode pageMode;
	private boolean isScribbleAllowed;
	private int selectedTool;
	/**
	 * Filled by addToBackStack. getBackStack hands out this same stack, so changes made through it
	 * are what gets saved.
	 */
	private Stack<Decorators> backStack;
	/**
	 * Set only by onCreate's restore branch, so isLoaded is true only when the state came from a
	 * saved Bundle.
	 */
	private boolean loaded;
	/**
	 * Not assigned in onCreate's default branch, so it stays null until setPastDecorators is
	 * called or a Bundle is restored.
	 */
	private Decorators[] pastDecorators;
	private String passcode;
	private Uri mCapturedImageURI;
	private boolean documentChanged;

	/**
	 * The context is not used. Apart from editedPages and currentPage, which have initializers,
	 * every field keeps its Java default until onCreate runs.
	 */
	public SettingsState(Context ctx) {
	}

	public boolean hasDecorator(Decorators decorator) {
		return decorators.contains(decorator);
	}

	public void addDecorator(Decorators decorator) {
		decorators.add(decorator);
	}

	public void addToBackStack(Decorators decorator) {
		backStack.push(decorator);
	}

	public void removeDecorator(Decorators decorator) {
		decorators.remove(decorator);
	}

	public final int getCurrentPage() {
		return currentPage;
	}

	public final void setCurrentPage(int newPage) {
		this.currentPage = newPage;
	}

	/**
	 * Reads each colour component by component, so onCreate must already have set all four
	 * colours.
	 */
	public void onSaveInstanceState(Bundle bundle) throws PDFNetException {
		bundle.putInt("penSize", penSize);

		// A ColorPt is stored as components 0 to 3, matching the four-argument constructor used to
		// rebuild it in onCreate.
		double pc0 = penColor.get(0);
		double pc1 = penColor.get(1);
		double pc2 = penColor.get(2);
		double pc3 = penColor.get(3);
		bundle.putDouble("penColor0", pc0);
		bundle.putDouble("penColor1", pc1);
		bundle.putDouble("penColor2", pc2);
		bundle.putDouble("penColor3", pc3);

		bundle.putInt("arrowSize", arrowSize);
		bundle.putDouble("arrowColor0", arrowColor.get(0));
		bundle.putDouble("arrowColor1", arrowColor.get(1));
		bundle.putDouble("arrowColor2", arrowColor.get(2));
		bundle.putDouble("arrowColor3", arrowColor.get(3));

		bundle.putDouble("shapeColor0", shapeColor.get(0));
		bundle.putDouble("shapeColor1", shapeColor.get(1));
		bundle.putDouble("shapeColor2", shapeColor.get(2));
		bundle.putDouble("shapeColor3", shapeColor.get(3));

		bundle.putInt("highlighterSize", highlighterSize);
		bundle.putDouble("highlighterColor0", hightlighterColor.get(0));
		bundle.putDouble("highlighterColor1", hightlighterColor.get(1));
		bundle.putDouble("highlighterColor2", hightlighterColor.get(2));
		bundle.putDouble("highlighterColor3", hightlighterColor.get(3));
		bundle.putInt("textToolSize", textToolSize);

		// The key spelling "currectPage" must stay identical to the one read in onCreate.
		bundle.putInt("currectPage", currentPage);
		bundle.putSerializable("mode", decorators);
		bundle.putString("path", getPath());
		bundle.putInt("sizeOfDoc", size);

		bundle.putSerializable("pageMode", pageMode);
		bundle.putBoolean("scribbleAllowed", isScribbleAllowed);
		bundle.putInt("selectedTool", selectedTool);

		bundle.putSerializable(BACKSTACK, backStack);
		bundle.putSerializable(MEMENTO_DECORATORS, pastDecorators);

		// Written as true whatever the loaded field holds, so any Bundle passed through here is
		// treated as restorable by onCreate.
		bundle.putBoolean("loaded", true);
		bundle.putString("pass", passcode);
		bundle.putParcelable("mCapturedImageURI", mCapturedImageURI);
		bundle.putBoolean("documentChanged", documentChanged);
		// The sorted set goes in as an Object[] of Integers, and onCreate adds them back one by
		// one.
		bundle.putSerializable("editedPages", editedPages.toArray());
	}

	/**
	 * Restores only when a Bundle exists and carries loaded=true; otherwise installs defaults.
	 */
	@SuppressWarnings("unchecked")
	public void onCreate(Bundle savedInstanceState) throws PDFNetException {
		if (savedInstanceState != null
				&& savedInstanceState.getBoolean("loaded")) {
			penSize = savedInstanceState.getInt("penSize");
			double pc0 = savedInstanceState.getDouble("penColor0");
			double pc1 = savedInstanceState.getDouble("penColor1");
			double pc2 = savedInstanceState.getDouble("penColor2");
			double pc3 = savedInstanceState.getDouble("penColor3");
			penColor = new ColorPt(pc0, pc1, pc2, pc3);

			arrowSize = savedInstanceState.getInt("arrowSize");

			pc0 = savedInstanceState.getDouble("arrowColor0");
			pc1 = savedInstanceState.getDouble("arrowColor1");
			pc2 = savedInstanceState.getDouble("arrowColor2");
			pc3 = savedInstanceState.getDouble("arrowColor3");
			arrowColor = new ColorPt(pc0, pc1, pc2, pc3);

			pc0 = savedInstanceState.getDouble("shapeColor0");
			pc1 = savedInstanceState.getDouble("shapeColor1");
			pc2 = savedInstanceState.getDouble("shapeColor2");
			pc3 = savedInstanceState.getDouble("shapeColor3");
			shapeColor = new ColorPt(pc0, pc1, pc2, pc3);

			highlighterSize = savedInstanceState.getInt("highlighterSize");
			pc0 = savedInstanceState.getDouble("highlighterColor0");
			pc1 = savedInstanceState.getDouble("highlighterColor1");
			pc2 = savedInstanceState.getDouble("highlighterColor2");
			pc3 = savedInstanceState.getDouble("highlighterColor3");
			hightlighterColor = new ColorPt(pc0, pc1, pc2, pc3);

			currentPage = savedInstanceState.getInt("currectPage");
			decorators = (HashSet<Decorators>) savedInstanceState
					.getSerializable("mode");
			path = savedInstanceState.getString("path");
			size = savedInstanceState.getInt("sizeOfDoc");
			pageMode = (PageMode) savedInstanceState.getSerializable("pageMode");
			isScribbleAllowed = savedInstanceState
					.getBoolean("scribbleAllowed");
			selectedTool = savedInstanceState.getInt("selectedTool");
			textToolSize = savedInstanceState.getInt("textToolSize");
			Serializable backstack = savedInstanceState
					.getSerializable(BACKSTACK);
			// A missing key yields null, which fails the instanceof test. The back stack then
			// starts empty and the logged class name is "null".
			if (backstack instanceof Stack) {
				backStack = (Stack<Decorators>) backstack;
			} else {
				backStack = new Stack<Decorators>();
				Log.e("SettingsState",
						"backstack value was not an object we expected: "
								+ (backstack == null ? "null" : backstack.getClass().getName()));
			}

			Serializable decorators = savedInstanceState
					.getSerializable(MEMENTO_DECORATORS);
			// Same fallback for past decorators: an empty array, not null, when the key is missing
			// or holds another type.
			if (decorators instanceof Decorators[]) {
				pastDecorators = (Decorators[]) decorators;
			} else {
				pastDecorators = new Decorators[0];
				Log.e("SettingsState",
						"decorators value was not an object we expected: "
								+ (decorators == null ? "null" : decorators.getClass().getName()));
			}

			loaded = savedInstanceState.getBoolean("loaded");
			passcode = savedInstanceState.getString("pass");
			mCapturedImageURI = (Uri) savedInstanceState
					.getParcelable("mCapturedImageURI");
			documentChanged = savedInstanceState.getBoolean("documentChanged");

			Serializable serializableEditedPages = savedInstanceState
					.getSerializable("editedPages");
			// Entries are added to the existing final set rather than replacing it, so pages
			// already recorded stay, and duplicates collapse because it is a TreeSet. Example: a
			// set holding {2} restored from [1, 2] becomes {1, 2}.
			if (serializableEditedPages instanceof Object[]) {
				Object[] editedPages = (Object[]) serializableEditedPages;
				for (int i = 0; i < editedPages.length; ++i) {
					this.editedPages.add((Integer) editedPages[i]);
				}
			} else {
				Log.e("SettingsState",
						"editedPages value was not an object we expected: "
								+ serializableEditedPages.getClass().getName());
			}

		} else {
			// Fresh-start values. pastDecorators, path, passcode and the captured image Uri stay
			// null here, loaded stays false, and currentPage keeps its initializer of 1.
			penSize = 222;
			arrowSize = 5;
			highlighterSize = 10;
			textToolSize = 30;
			penColor = new ColorPt(1.0, 0.0, 0.0, 1.0); // default red
			arrowColor = new ColorPt(1.0, 0.0, 0.0, 1.0);
			shapeColor = new ColorPt(1.0, 0.0, 0.0, 0.5);
			hightlighterColor = new ColorPt(1.00, 1.00, 0, 0.4);
			pageMode = PageMode.single;
			isScribbleAllowed = true;
			decorators = new HashSet<Decorators>();
			backStack = new Stack<Decorators>();
			selectedTool = 7;
		}

	}

	public int getSelectedPenSize() {
		return penSize;
	}

	/**
	 * Maps the stored pen value to a width by integer division by 111, plus one. The default 222
	 * gives 222/111+1 = 3, and any value from 0 to 110 gives 1.
	 */
	public int getRealPenSize() {
		return (penSize / 111) + 1;
	}

	public long getSelectedArrowSize() {
		return arrowSize;
	}

	public int getHighlighterSize() {
		return highlighterSize;
	}

	public void setHighlighterSize(int highlighterSize) {
		this.highlighterSize = highlighterSize;
	}

	public void setSelectedPenSize(int newValue) {
		penSize = newValue;
	}

	public void setSelectedArrowSize(int newValue) {
		arrowSize = newValue;
	}

	public ColorPt getSelectedColorPen() {
		return penColor;
	}

	public void setSelectedColorPen(ColorPt color) {
		penColor = color;
	}

	public ColorPt getSelectedColorArrow() {
		return arrowColor;
	}

	public void setSelectedColorArrow(ColorPt color) {
		arrowColor = color;
	}

	public ColorPt getSelectedColorShape() {
		return shapeColor;
	}

	public void setSelectedColorShape(ColorPt color) {
		shapeColor = color;
	}

	public void setSelectedColorHighlight(ColorPt color) {
		hightlighterColor = color;
	}

	public ColorPt getSelectedColorHighlight() {
		return hightlighterColor;
	}

	public int getTextToolSize() {
		return textToolSize;
	}

	public void setTextToolSize(int textToolsize) {
		textToolSize = textToolsize;
	}

	public int getSize() {
		return size;
	}

	public String getPath() {
		return path;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public PageMode getPageMode() {
		return pageMode;
	}

	public void setPageMode(PageMode pageMode) {
		this.pageMode = pageMode;
	}

	public boolean isScribbleAllowed() {
		return isScribbleAllowed;
	}

	public void setScribbleAllowed(boolean isScribbleAllowed) {
		this.isScribbleAllowed = isScribbleAllowed;
	}

	/**
	 * Returns a new array each time, in declaration order (Scribble before Undo, so a restored
	 * chain has Undo outside Scribble), so changing the array does not change the set.
	 */
	public Decorators[] getDecorators() {
		Decorators[] result = decorators.toArray(new Decorators[0]);
		java.util.Arrays.sort(result);
		return result;
	}

	public int getSelectedTool() {
		return selectedTool;
	}

	public void setSelectedTool(int selectedTool) {
		this.selectedTool = selectedTool;
	}

	/**
	 * Returns the live stack, not a copy.
	 */
	public Stack<Decorators> getBackStack() {
		return backStack;
	}

	public Decorators[] getPastDecorators() {
		return pastDecorators;
	}

	public void setPastDecorators(Decorators... pastDecorators) {
		this.pastDecorators = pastDecorators;
	}

	public boolean isLoaded() {
		return loaded;
	}

	public String getPasscode() {
		return passcode;
	}

	public void setPasscode(String passcode) {
		this.passcode = passcode;
	}

	public Uri getmCapturedImageURI() {
		return mCapturedImageURI;
	}

	public void setmCapturedImageURI(Uri mCapturedImageURI) {
		this.mCapturedImageURI = mCapturedImageURI;
	}

	public boolean isDocumentChanged() {
		return documentChanged;
	}

	public void setDocumentChanged(boolean documentChanged) {
		this.documentChanged = documentChanged;
	}
	
	/**
	 * Returns the live set, unlike getDecorators which copies, so additions made by callers are
	 * saved as edited pages.
	 */
	public SortedSet<Integer> getEditedPages() {
		return editedPages;
	}

}
