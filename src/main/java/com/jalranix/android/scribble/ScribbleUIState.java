/*
 * Holds the scribble screen's UI settings so they survive a Bundle round trip such as a rotation:
 * the current page, the view, page and thumbnail modes, and the pen, arrow, shape and highlighter
 * sizes and colors. Setters for the page and the three modes tell one optional listener which
 * property changed, while the size and color setters change their fields silently. onCreate must
 * run before onSaveInstanceState, because onCreate is what first assigns the four ColorPt fields
 * that saving reads.
 */
package com.jalranix.android.scribble;

import android.os.Bundle;

import soldebex.Common.PDFNetException;
import soldebex.PDF.ColorPt;

/***
 * store the current UI States, including when occurs screen rotation
 */
public class ScribbleUIState {

    /**
     * Identifies the changed property in a listener callback.
     */
    public enum PropertyNames {DOC, VIEWMODE, PAGEMODE, THUMBMODE, PAGE}
    public interface ScribbleUIStateChangeListener {
        void onPropertyChanged(PropertyNames name);
    }

    /**
     * Holds at most one listener, and setListener replaces any earlier one; while it is null,
     * changes go unreported.
     */
    private ScribbleUIStateChangeListener listener;
    private void notifyPropertyChanged(PropertyNames propName) {
        // This null check lets the setters run before any listener is attached.
        if(listener != null) {
            listener.onPropertyChanged(propName);
        }
    }

    private int currentPage;
    public final int getCurrentPage() {
        return currentPage;
    }
    /**
     * The listener is notified even when the value is unchanged, so setting the same page again
     * still fires PAGE.
     */
    public final void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
        notifyPropertyChanged(PropertyNames.PAGE);
    }

    /**
     * Of the listener-backed properties, only currentPage goes into the Bundle, so the three modes
     * start at these defaults on a new instance.
     */
    private ScribbleFragmentBase.ViewMode viewMode = ScribbleFragmentBase.ViewMode.VIEW;
    public final ScribbleFragmentBase.ViewMode getViewMode() {
        return viewMode;
    }
    public final void setViewMode(ScribbleFragmentBase.ViewMode viewMode) {
        this.viewMode = viewMode;
        notifyPropertyChanged(PropertyNames.VIEWMODE);
    }

    private ScribbleFragmentBase.PageMode pageMode = ScribbleFragmentBase.PageMode.SINGLE;
    public final ScribbleFragmentBase.PageMode getPageMode() {
        return pageMode;
    }
    public final void setPageMode(ScribbleFragmentBase.PageMode pageMode) {
        this.pageMode = pageMode;
        notifyPropertyChanged(PropertyNames.PAGEMODE);
    }


    private ScribbleFragmentBase.PdfThumbsViewMode pdfThumbsViewMode = ScribbleFragmentBase.PdfThumbsViewMode.HIDDEN;
    public final ScribbleFragmentBase.PdfThumbsViewMode getPdfThumbsViewMode() {
        return pdfThumbsViewMode;
    }
    public final void setPdfThumbsViewMode(ScribbleFragmentBase.PdfThumbsViewMode pdfThumbsViewMode) {
        this.pdfThumbsViewMode = pdfThumbsViewMode;
        notifyPropertyChanged(PropertyNames.THUMBMODE);
    }

    public ScribbleUIStateChangeListener getListener() {
        return listener;
    }

    public void setListener(ScribbleUIStateChangeListener listener) {
        this.listener = listener;
    }

    //fragment status;
    public void onSaveInstanceState(Bundle outState) throws PDFNetException {
        // Writes each size as an int and each color as four doubles under name0..name3, and these
        // keys must match the ones read in onCreate. ColorPt.get can throw PDFNetException, which
        // propagates to the caller.
        outState.putInt("penSize", penSize);
        double c0 = penColor.get(0);
        double c1 = penColor.get(1);
        double c2 = penColor.get(2);
        double c3 = penColor.get(3);
        outState.putDouble("penColor0", c0);
        outState.putDouble("penColor1", c1);
        outState.putDouble("penColor2", c2);
        outState.putDouble("penColor3", c3);
        outState.putInt("arrowSize", arrowSize);
        outState.putDouble("arrowColor0", arrowColor.get(0));
        outState.putDouble("arrowColor1", arrowColor.get(1));
        outState.putDouble("arrowColor2", arrowColor.get(2));
        outState.putDouble("arrowColor3", arrowColor.get(3));
        outState.putDouble("shapeColor0", shapeColor.get(0));
        outState.putDouble("shapeColor1", shapeColor.get(1));
        outState.putDouble("shapeColor2", shapeColor.get(2));
        outState.putDouble("shapeColor3", shapeColor.get(3));
        outState.putInt("highlighterSize", highlighterSize);
        outState.putDouble("highlighterColor0", hightlighterColor.get(0));
        outState.putDouble("highlighterColor1", hightlighterColor.get(1));
        outState.putDouble("highlighterColor2", hightlighterColor.get(2));
        outState.putDouble("highlighterColor3", hightlighterColor.get(3));
        // The current page is stored under "currectPage", spelled the same way in onCreate, so
        // renaming the key means changing both places.
        outState.putInt("currectPage", currentPage);
    }

    /**
     * Always sets the defaults first, then overwrites them from savedInstanceState when it is
     * non-null. With a null bundle the state gets pen size 3, arrow size 5, highlighter size 10,
     * an opaque red pen and arrow, a half-transparent red shape and a yellow highlighter at 0.4
     * alpha. It does not notify the listener or touch the modes.
     */
    public void onCreate(Bundle savedInstanceState) throws PDFNetException {
        penSize = 3;
        arrowSize = 5;
        highlighterSize = 10;
        penColor = new ColorPt(1, 0, 0, 1);
        arrowColor = new ColorPt(1, 0, 0, 1);
        shapeColor = new ColorPt(1, 0, 0, 0.5);
        hightlighterColor = new ColorPt(1, 1, 0, 0.4);
        if(savedInstanceState != null) {
            // Bundle.getInt and getDouble return 0 for absent keys, so a bundle saved without
            // these entries yields zero sizes and colors of (0,0,0,0).
            penSize = savedInstanceState.getInt("penSize");
            double c0 = savedInstanceState.getDouble("penColor0");
            double c1 = savedInstanceState.getDouble("penColor1");
            double c2 = savedInstanceState.getDouble("penColor2");
            double c3 = savedInstanceState.getDouble("penColor3");
            penColor = new ColorPt(c0, c1, c2, c3);
            arrowSize = savedInstanceState.getInt("arrowSize");
            c0 = savedInstanceState.getDouble("arrowColor0");
            c1 = savedInstanceState.getDouble("arrowColor1");
            c2 = savedInstanceState.getDouble("arrowColor2");
            c3 = savedInstanceState.getDouble("arrowColor3");
            arrowColor = new ColorPt(c0, c1, c2, c3);
            c0 = savedInstanceState.getDouble("shapeColor0");
            c1 = savedInstanceState.getDouble("shapeColor1");
            c2 = savedInstanceState.getDouble("shapeColor2");
            c3 = savedInstanceState.getDouble("shapeColor3");
            shapeColor = new ColorPt(c0, c1, c2, c3);
            highlighterSize = savedInstanceState.getInt("highlighterSize");
            c0 = savedInstanceState.getDouble("highlighterColor0");
            c1 = savedInstanceState.getDouble("highlighterColor1");
            c2 = savedInstanceState.getDouble("highlighterColor2");
            c3 = savedInstanceState.getDouble("highlighterColor3");
            hightlighterColor = new ColorPt(c0, c1, c2, c3);

            currentPage = savedInstanceState.getInt("currectPage");
        }
    }

    /**
     * No bounds are checked, so the setters store any int value.
     */
    private int penSize;
    private int arrowSize;
    private int highlighterSize;

    // pen properties
    public int getSelectedPenSize() {
        return penSize;
    }

    // arrow properties
    public long getSelectedArrowSize() {
        // Widens the int field to long, so callers get the same number.
        return arrowSize;
    }

    public int getHighlighterSize() {
        return highlighterSize;
    }

    public void setHighlighterSize(int highlighterSize) {
        this.highlighterSize = highlighterSize;
    }

    // pen properties
    public void setSelectedPenSize(int newValue) {
        penSize = newValue;
    }

    // arrow properties
    public void setSelectedArrowSize(int newValue) {
        arrowSize = newValue;
    }

    /**
     * These fields stay null until onCreate runs. The setters store the passed reference as it is,
     * with no copy or null check.
     */
    private ColorPt penColor;
    private ColorPt arrowColor;
    private ColorPt shapeColor;
    private ColorPt hightlighterColor;

    public ScribbleUIState() {
    }

    public ColorPt getSelectedColorPen() {
        return penColor;
    }
    public void setSelectedColorPen(ColorPt colorPt) {
        penColor = colorPt;
    }
    public ColorPt getSelectedColorArrow() {
        return arrowColor;
    }
    public void setSelectedColorArrow(ColorPt colorPt) {
        arrowColor = colorPt;
    }
    public ColorPt getSelectedColorShape() {
        return shapeColor;
    }
    public void setSelectedColorShape(ColorPt colorPt) {
        shapeColor = colorPt;
    }

    public void setSelectedColorHighlight(ColorPt colorPt) {
        hightlighterColor = colorPt;
    }
    public ColorPt getSelectedColorHighlight() {
        return hightlighterColor;
    }
}
