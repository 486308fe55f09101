/*
 * Sets out the shared contract for a PDF annotation view and the decorators that wrap it:
 * lifecycle calls, adding and removing decoration types, the undo stack, menu preparation, and
 * access to the underlying PDF view control and fragment. Decorators meet it by forwarding each
 * call to the component they wrap.
 */
package com.jalranix.android.newscribble;

import com.actionbarsherlock.view.Menu;
import com.jalranix.android.scribble.Undoable;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;

import soldebex.PDF.PDFViewCtrl;

public interface Component {
    public void onCreate(SettingsState.Decorators... pAnnotations);
	public Stack<Undoable> getUndos();
	public SettingsState getUState();
	public void reOpen(boolean pInDecorator,SettingsState.Decorators... pAnnotations);
	public Decorator returnDecorator(SettingsState.Decorators pCurrentType);
	public void addDecorations(boolean pInDecorator,SettingsState.Decorators... pDecorators);
	public void removeDecorations(SettingsState.Decorators... pDecorators);
	public CoreFragmentBase getFragment();
	public void onPrepareOption(Menu pMenu);
	public void openPDF(InputStream fis) throws IOException;
	public void onClose();
	public PDFViewCtrl getPDFViewCtrl();

}
