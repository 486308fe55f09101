/*
 * Adds a scribble toolbar and page add/delete controls to a PDF viewer fragment, as one layer in a
 * chain of decorators. onCreate does the set-up once: it wires the page toolbar through
 * createView, reads the screen density, inflates the tool toolbar, sets the action-bar title and
 * finally installs a MyToolManager that reports mode changes back through update. A tool button's
 * first tap switches the manager to that button's numeric tool mode. A second tap or a long press
 * opens a popup that writes size and color straight into the shared SettingsState from getUState.
 * Page edits take the view's document lock, change the document, release the lock, then refresh
 * the layout and mark the document changed.
 */
package com.jalranix.android.newscribble;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.jalranix.android.newscribble.helpers.ScribbleHelper;
import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.utils.Util;

import java.util.Locale;

import net.londatiga.android.ArrowEditActionItem;
import net.londatiga.android.ColorChangeListener;
import net.londatiga.android.HighlightEditActionItem;
import net.londatiga.android.PenEditActionItem;
import net.londatiga.android.QuickAction;
import net.londatiga.android.TextEditActionItem;
import net.londatiga.android.ValueChangeListener;

import soldebex.Common.PDFNetException;
import soldebex.PDF.ColorPt;
import soldebex.PDF.MyTools.ArrowCreate;
import soldebex.PDF.MyTools.MyFreehandCreate;
import soldebex.PDF.MyTools.MyTool;
import soldebex.PDF.MyTools.MyToolManager;
import soldebex.PDF.MyTools.TextDirectTool;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Page;
import soldebex.PDF.PageIterator;
import soldebex.PDF.Rect;
import soldebex.PDF.Tools.DialogColorPicker;
import soldebex.PDF.Tools.Tool;

/**
 * Implements MyToolManager.ToolUpdateMode so the manager created in onCreate can report mode
 * changes through update and read the current mode through getCurectTool.
 */
public class ScribbleDecorator extends Decorator implements MyToolManager.ToolUpdateMode {
    public static final boolean DISABLE_ANNOT_EDITING = true;
    public static final String LOG_TAG = ScribbleDecorator.class.getSimpleName();
    /**
     * When true, initializeScribbleToolbar hides the text button with GONE, so its listeners stay
     * attached but the button cannot be touched.
     */
    private static final boolean DISABLE_TEXT_TOOL = true;
    public static final int PICTURE_REQUEST_CODE = 987;
    private RelativeLayout parent;
    protected boolean showScribbleToolbar;
    /**
     * Placement flags read when the toolbar is inflated and flipped by the switch-side button. The
     * bottom flag only takes effect in portrait and the right flag only in landscape; both keep
     * their values when the toolbar is re-inflated.
     */
    protected boolean toolbarOnBottom;
    protected boolean toolbarOnRight;
    /**
     * The inflated tool toolbar; initializeScribbleToolbar removes any earlier instance from the
     * parent before adding a new one, so repeated calls leave only one.
     */
    protected RelativeLayout showToolLayout;

    /**
     * Created only at the end of onCreate, after both toolbars exist; every button listener
     * dereferences it, so they rely on onCreate having completed.
     */
    private MyToolManager tm;
    private ImageButton handButton;

    protected ImageButton penButton;
    private ImageButton shapeButton;
    protected ImageButton hlButton;
    protected ImageButton arrowButton;
    protected ImageButton textButton;

    private ImageButton switchSidesButton;

    // page manipulation
    protected ImageButton pageAddButton;
    protected ImageButton pageDeleteButton;
    /**
     * Found inside the scribble content layout rather than inflated, so it exists as soon as the
     * fragment view does.
     */
    protected RelativeLayout pageToolbar;

    /**
     * Screen density scale passed to every popup action item; it stays 0 until onCreate reads it
     * from DisplayMetrics.
     */
    private float density;

    /**
     * One shared dismiss listener handed to every QuickAction popup built below.
     */
    private final QuickAction.OnDismissListener dismissListener = new QuickAction.OnDismissListener() {
        @Override
        public void onDismiss() {
        }
    };

    /**
     * Dismiss listener given to the shape color picker dialog.
     */
    private final DialogInterface.OnDismissListener dialogDismissListener = new DialogInterface.OnDismissListener() {
        @Override
        public void onDismiss(DialogInterface dialog) {

        }
    };

    /**
     * Only passes the wrapped component to the base class; views, density and the tool manager are
     * set up later in onCreate.
     */
    public ScribbleDecorator(Component component) {
        super(component);
    }

    /**
     * Wires the add and delete buttons of the page toolbar inside parent; act and mPDFView are
     * captured once here and reused by every click handler.
     */
    private void createView(RelativeLayout parent) {
        final FragmentActivity act = getFragment().getActivity();
        final PDFViewCtrl mPDFView = getPDFViewCtrl();

        pageToolbar = (RelativeLayout) parent.findViewById(R.id.page_toolbar);
        pageAddButton = (ImageButton) pageToolbar.findViewById(R.id.page_add);
        pageAddButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edits still held by the active tool are applied to the document before the page
                // set can change.
                Tool currentTool = tm.getCurrentTool();
                if (currentTool instanceof MyTool.ApplyChanges) {
                    ((MyTool.ApplyChanges) currentTool).applyNotSavedChanges();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                builder.setTitle(R.string.scribble_pick_option)
                        .setItems(R.array.scribble_add_pages_options, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the index into the options array. Index 0 inserts a
                                // blank page; index 1 asks the image-processing decorator in the
                                // chain for a scanned page; any other index does nothing. If
                                // returnDecorator gives null for image processing, the choice is
                                // ignored.
                                switch (which) {
                                    case 0:
                                        addBlankPage();
                                        // Invalidating the options menu makes onPrepareOption run
                                        // again against the changed document.
                                        getFragment().getActivity().supportInvalidateOptionsMenu();
                                        break;
                                    case 1:
                                        ImageProcessingDecorator imageProcessing = (ImageProcessingDecorator) getFragment().getComponent().
                                                returnDecorator(SettingsState.Decorators.ImageProcessing);
                                        if (imageProcessing != null) {
                                            imageProcessing.addScanPage();
                                            act.supportInvalidateOptionsMenu();
                                        }
                                        break;
                                }
                            }
                        });

                builder.show();
            }
        });

        pageDeleteButton = (ImageButton) pageToolbar.findViewById(R.id.page_delete);
        pageDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as for adding: pending tool edits are applied first, so they are in the
                // document before a page is removed.
                Tool currentTool = tm.getCurrentTool();
                if (currentTool instanceof MyTool.ApplyChanges) {
                    ((MyTool.ApplyChanges) currentTool).applyNotSavedChanges();
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(act);
                // The page number in the message is read when the dialog is built.
                // setCancelable(false) means only the Delete or Cancel button can close it.
                builder.setMessage(act.getString(R.string.scribble_delete_page, mPDFView.getCurrentPage())).setCancelable(false).setPositiveButton(act.getString(R.string.dialog_delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        try {
                            // The document is locked before any change. The finally block releases
                            // the lock even when removal throws, so the view is not left locked.
                            mPDFView.docLock(true);
                            PDFDoc doc = mPDFView.getDoc();
                            int currentPage = mPDFView.getCurrentPage();
                            PageIterator pIterator = doc.getPageIterator(currentPage);
                            doc.pageRemove(pIterator);
                            // Once one page or fewer remains, the delete button becomes INVISIBLE,
                            // so the last page cannot be removed; it still keeps its space in the
                            // layout.
                            if (doc.getPageCount() <= 1) {
                                pageDeleteButton.setVisibility(View.INVISIBLE);

                                act.supportInvalidateOptionsMenu();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Log.e("PenPDFViewControl", "" + e.getMessage());
                        } finally {
                            mPDFView.docUnlock();
                        }
                        // The layout refresh and the document-changed flag run after unlocking,
                        // and they also run when the removal threw.
                        mPDFView.updatePageLayout();
                        getUState().setDocumentChanged(true);
                    }
                }).setNegativeButton(act.getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog alert = builder.create();
                alert.show();
            }
        });
    }

    /**
     * Inflates the tool toolbar into parent, places it by orientation and the side flags, and
     * attaches click and long-click listeners. It can be called again to rebuild, since any old
     * layout is removed first.
     */
    public void initializeScribbleToolbar(RelativeLayout parent, LayoutInflater inflater) {
        if (showToolLayout != null) parent.removeView(showToolLayout);
        final Fragment fragment = getFragment();
        showToolLayout = (RelativeLayout) inflater.inflate(R.layout.scribble_toolbar, parent, false);

        // Inflating with the parent but without attaching gives RelativeLayout parameters, so this
        // cast holds.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) showToolLayout.getLayoutParams();
        // Only one axis is set per orientation: in portrait the bottom rule is added or cleared (0
        // removes it), in landscape the right rule. Any other orientation value keeps the inflated
        // parameters.
        switch (fragment.getResources().getConfiguration().orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if (toolbarOnBottom) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                }
                break;
            case Configuration.ORIENTATION_LANDSCAPE:
                if (toolbarOnRight) {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                } else {
                    params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                }
                break;
        }
        showToolLayout.setLayoutParams(params);

        parent.addView(showToolLayout);

        handButton = (ImageButton) showToolLayout.findViewById(R.id.handtool);

        penButton = (ImageButton) showToolLayout.findViewById(R.id.pentool);
        shapeButton = (ImageButton) showToolLayout.findViewById(R.id.shapetool);
        hlButton = (ImageButton) showToolLayout.findViewById(R.id.highlighttool);
        arrowButton = (ImageButton) showToolLayout.findViewById(R.id.arrowtool);
        textButton = (ImageButton) showToolLayout.findViewById(R.id.texttool);
        if (DISABLE_TEXT_TOOL) textButton.setVisibility(View.GONE);

        switchSidesButton = (ImageButton) showToolLayout.findViewById(R.id.switchside);
        // The switch-side button may be absent from the layout, and then no listener is set for
        // it.
        if (switchSidesButton != null) {
            switchSidesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Flips the flag for the current orientation together with its rule. For
                    // example, in portrait with toolbarOnBottom true, the bottom rule is cleared
                    // and the flag becomes false, so the toolbar leaves the bottom edge.
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) showToolLayout.getLayoutParams();
                    switch (fragment.getResources().getConfiguration().orientation) {
                        case Configuration.ORIENTATION_PORTRAIT:
                            if (toolbarOnBottom) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                                toolbarOnBottom = false;
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                                toolbarOnBottom = true;
                            }
                            break;
                        case Configuration.ORIENTATION_LANDSCAPE:
                            if (toolbarOnRight) {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                                toolbarOnRight = false;
                            } else {
                                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                                toolbarOnRight = true;
                            }
                            break;
                    }
                    showToolLayout.setLayoutParams(params);
                }
            });
        }

        // The hand button always requests mode 1 and has no popup.
        handButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tm.setTool(1);
            }
        });

        // The first tap selects mode 7. A tap while 7 is already the mode stored in SettingsState
        // (which update writes) opens the pen popup instead.
        penButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUState().getSelectedTool() == 7) {
                    try {
                        showPenQuickAction();
                    } catch (PDFNetException e) {
                        e.printStackTrace();
                    }
                } else {
                    tm.setTool(7);
                }
            }
        });

        // A long press selects mode 7 if needed and opens the popup at once; returning true
        // consumes the event, so no click follows.
        penButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getUState().getSelectedTool() != 7) {
                    tm.setTool(7);
                }

                try {
                    showPenQuickAction();
                } catch (PDFNetException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Mode 14 uses a color dialog rather than a popup; showShapeQuickAction catches its own
        // exception, so no try is needed here.
        shapeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUState().getSelectedTool() == 14) {
                    showShapeQuickAction();
                } else {
                    tm.setTool(14);
                }
            }
        });

        shapeButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getUState().getSelectedTool() != 14) {
                    tm.setTool(14);
                }
                showShapeQuickAction();
                return true;
            }
        });

        // Same tap and long-press pattern for mode 4, opening the arrow popup.
        arrowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUState().getSelectedTool() == 4) {
                    try {
                        showArrowQuickAction();
                    } catch (PDFNetException e) {
                        e.printStackTrace();
                    }
                } else {
                    tm.setTool(4);
                }
            }
        });

        arrowButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getUState().getSelectedTool() != 4) {
                    tm.setTool(4);
                }

                try {
                    showArrowQuickAction();
                } catch (PDFNetException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Same pattern for mode 15, opening the highlighter popup.
        hlButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUState().getSelectedTool() == 15) {
                    try {
                        showHighlightQuickAction();
                    } catch (PDFNetException e) {
                        e.printStackTrace();
                    }
                } else {
                    tm.setTool(15);
                }
            }
        });

        hlButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getUState().getSelectedTool() != 15) {
                    tm.setTool(15);
                }
                try {
                    showHighlightQuickAction();
                } catch (PDFNetException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });

        // Same pattern for mode 17; this only runs if DISABLE_TEXT_TOOL is false, because
        // otherwise the button is GONE.
        textButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getUState().getSelectedTool() == 17) {
                    try {
                        showTextQuickAction();
                    } catch (PDFNetException e) {
                        e.printStackTrace();
                    }
                } else {
                    tm.setTool(17);
                }
            }
        });

        textButton.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (getUState().getSelectedTool() != 17) {
                    tm.setTool(17);
                }
                try {
                    showTextQuickAction();
                } catch (PDFNetException e) {
                    e.printStackTrace();
                }
                return true;
            }
        });
    }

    /**
     * Builds a one-item popup anchored to the pen button, starting from the saved pen color and
     * size. Each change is written straight into SettingsState, so nothing has to be saved on
     * dismiss.
     */
    public void showPenQuickAction() throws PDFNetException {
        final SettingsState uiState = getUState();

        QuickAction quickAction = new QuickAction(getFragment().getActivity(), 1);
        // The stored ColorPt is turned into an int color; the item gets both forms.
        int penColor = Util.convertToColor(uiState.getSelectedColorPen());
        final PenEditActionItem penEdit = new PenEditActionItem(penColor, uiState.getSelectedColorPen(), density);
        quickAction.addActionItem(penEdit);

        penEdit.setPenSize(uiState.getSelectedPenSize());
        penEdit.setOnPensizeChangeListener(new ValueChangeListener() {
            @Override
            public void valueChanged(int newValue) {
                uiState.setSelectedPenSize(newValue);
            }
        });

        penEdit.setOnColorChangeListener(new ColorChangeListener() {
            @Override
            public void colorChanged(ColorPt colorPt) {
                uiState.setSelectedColorPen(colorPt);
            }
        });

        quickAction.setOnDismissListener(dismissListener);
        quickAction.show(penButton);
        // The size is applied again after show, once the popup is on screen.
        penEdit.setPenSize(uiState.getSelectedPenSize());
    }

    /**
     * Popup for text size and color, anchored to the arrow button. Size changes are stored as the
     * text tool size, while color changes write the pen color.
     */
    private void showTextQuickAction() throws PDFNetException {
        final SettingsState uiState = getUState();

        QuickAction quickAction = new QuickAction(getFragment().getActivity(), 1);
        final TextEditActionItem penEdit = new TextEditActionItem(uiState.getTextToolSize(),
                Util.convertColorPtToInt(uiState.getSelectedColorPen()), uiState.getSelectedColorArrow(), density);
        quickAction.addActionItem(penEdit);

        penEdit.setPenSize(getUState().getSelectedPenSize());
        penEdit.setOnPensizeChangeListener(new ValueChangeListener() {
            @Override
            public void valueChanged(int newValue) {
                // Sizes below 1 are raised to 1; for example, a slider value of 0 is stored as 1.
                if (newValue < 1) {
                    newValue = 1;
                }
                uiState.setTextToolSize(newValue);
            }
        });

        penEdit.setOnColorChangeListener(new ColorChangeListener() {
            @Override
            public void colorChanged(ColorPt colorPt) {
                uiState.setSelectedColorPen(colorPt);
            }
        });

        quickAction.setOnDismissListener(dismissListener);
        quickAction.show(arrowButton);
    }

    /**
     * Popup for arrow size and color, anchored to the arrow button, with every change written into
     * SettingsState as it happens.
     */
    public void showArrowQuickAction() throws PDFNetException {
        final SettingsState uiState = getUState();

        QuickAction quickAction = new QuickAction(getFragment().getActivity(), 1);

        int penColor = Util.convertToColor(uiState.getSelectedColorArrow());
        final ArrowEditActionItem arrowEdit = new ArrowEditActionItem(penColor, uiState.getSelectedColorArrow(), density);
        quickAction.addActionItem(arrowEdit);

        // The stored size is cast to int for the slider, so a fractional value such as 3.7 shows
        // as 3.
        arrowEdit.setArrowSize((int) uiState.getSelectedArrowSize());
        arrowEdit.setOnArrowSizeChangeListener(new ValueChangeListener() {
            @Override
            public void valueChanged(int newValue) {
                // As for text, a size below 1 is stored as 1.
                if (newValue < 1) {
                    newValue = 1;
                }
                uiState.setSelectedArrowSize(newValue);
            }
        });

        arrowEdit.setOnColorChangeListener(new ColorChangeListener() {
            @Override
            public void colorChanged(ColorPt colorPt) {
                uiState.setSelectedColorArrow(colorPt);
                // After a color change, update(4) reruns the toolbar sync, marking the arrow
                // button again and storing mode 4.
                update(4);
            }
        });

        quickAction.setOnDismissListener(dismissListener);
        quickAction.show(arrowButton);
    }

    /**
     * Opens a color picker with an alpha slider, seeded with the saved shape color. Only OK stores
     * the picked color, converted back to ColorPt; Cancel or dismissal leaves it unchanged. Errors
     * while building the picker are caught here, so callers need no handling.
     */
    public void showShapeQuickAction() {
        final SettingsState uiState = getUState();

        try {
            final DialogColorPicker d = new DialogColorPicker(getFragment().getActivity(), Util.convertToColor(uiState.getSelectedColorShape()));
            d.setAlphaSliderVisible(true);
            d.setButton(DialogInterface.BUTTON_POSITIVE, getFragment().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // A failed read or conversion is logged, and the stored shape color stays
                        // as it was.
                        int c = d.getColor();
                        uiState.setSelectedColorShape(Util.convertToColorPt(c));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            d.setButton(DialogInterface.BUTTON_NEGATIVE, getFragment().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            d.setOnDismissListener(dialogDismissListener);
            d.show();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Popup for highlighter size and color, anchored to the highlight button. SettingsState is
     * fetched again on each change rather than captured, and the size is stored without a lower
     * bound.
     */
    public void showHighlightQuickAction() throws PDFNetException {
        QuickAction quickAction = new QuickAction(getFragment().getActivity(), 1);
        int penColor = Util.convertToColor(getUState().getSelectedColorHighlight());
        final HighlightEditActionItem hlEdit = new HighlightEditActionItem(penColor, getUState().getSelectedColorHighlight(), density);
        quickAction.addActionItem(hlEdit);

        hlEdit.setHighlighterSize(getUState().getHighlighterSize());
        hlEdit.setOnHighlighterSizeChangeListener(new ValueChangeListener() {
            @Override
            public void valueChanged(int newValue) {
                getUState().setHighlighterSize(newValue);
            }
        });

        hlEdit.setOnColorChangeListener(new ColorChangeListener() {
            @Override
            public void colorChanged(ColorPt colorPt) {
                getUState().setSelectedColorHighlight(colorPt);
            }
        });

        quickAction.setOnDismissListener(dismissListener);
        quickAction.show(hlButton);
    }

    /**
     * Inserts a blank page after the current one, sized like it. If the document has no page at
     * that number, a page of a default paper size is pushed to the front instead. Afterwards it
     * shows the page after the starting one.
     */
    protected void addBlankPage() {
        int currentPageNo = 0;
        PDFViewCtrl mPDFView = getPDFViewCtrl();
        // Re-applies the chosen tool mode (the tool's next one) so the toolbar selection matches the
        // active tool before the document changes.
        update(mPDFView.getTool().getNextToolMode());

        try {
            mPDFView.docLock(true);
            PDFDoc doc = mPDFView.getDoc();
            currentPageNo = mPDFView.getCurrentPage();
            // Example: with current page 3, the iterator points at page 4 and the new page is
            // inserted before it, so the new page becomes page 4.
            if (doc.getPage(currentPageNo) != null) {
                Page page = doc.pageCreate(doc.getPage(currentPageNo).getMediaBox());
                PageIterator itr = doc.getPageIterator(currentPageNo + 1);
                doc.pageInsert(itr, page);
            } else {
                Page page;
                Locale dLocale = Locale.getDefault();
                // Only the country of the default locale is compared, so US and Canada get Letter
                // and every other country gets A4.
                if (Locale.US.getCountry().equals(dLocale.getCountry()) || Locale.CANADA.getCountry().equals(dLocale.getCountry())) {
                    page = doc.pageCreate(new Rect(0, 0, 612, 792)); //US Letter - 8.5*72 x 11*72
                } else {
                    page = doc.pageCreate(new Rect(0, 0, 595, 842)); //A4 - 8.27*72 x 11.69*72
                }
                doc.pagePushFront(page);
            }
            int pageCount = doc.getPageCount();
            // More than one page makes deletion possible again; this method only ever shows the
            // delete button, never hides it.
            if (pageCount > 1) {
                pageDeleteButton.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PenPDFViewControl", "" + e.getMessage());
        } finally {
            mPDFView.docUnlock();
        }
        mPDFView.updatePageLayout();
        // If locking or reading the page threw, currentPageNo is still 0 and page 1 is requested;
        // otherwise this is the page after the starting one, which in the insert case is the new
        // page.
        mPDFView.setCurrentPage(currentPageNo + 1);
        getUState().setDocumentChanged(true);
    }

    /**
     * Clears the selected state of all six tool buttons; update calls this first, so at most one
     * button ends up selected.
     */
    private void unselectAllTools() {

        hlButton.setSelected(false);

        handButton.setSelected(false);
        penButton.setSelected(false);
        shapeButton.setSelected(false);
        arrowButton.setSelected(false);
        textButton.setSelected(false);
    }

    /**
     * Stores the new mode in SettingsState and marks the matching button. The work is posted to
     * the UI thread because it touches views. When the fragment has no activity, the whole update
     * is dropped, including the SettingsState write. A mode outside the listed cases leaves every
     * button unselected.
     */
    @Override
    public void update(final int tool) {
        Activity act = getFragment().getActivity();

        if (act != null) {
            act.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    unselectAllTools();

                    // The current tool is read when the posted work runs, not when update is
                    // called.
                    Tool t = ((MyToolManager) getPDFViewCtrl().getToolManager()).getCurrentTool();
                    getUState().setSelectedTool(tool);
                    switch (tool) {
                        case 17:
                            textButton.setSelected(true);
                            if (t instanceof TextDirectTool) {
                            }
                            break;
                        case 15:
                            hlButton.setSelected(true);
                            break;
                        case 7:
                            penButton.setSelected(true);
                            // Switching to mode 7 while the freehand tool is current clears that
                            // tool's cached bitmap.
                            if (t instanceof MyFreehandCreate) {
                                MyFreehandCreate freehand = (MyFreehandCreate) t;
                                freehand.clearCacheBitmap();
                            }
                            break;
                        case 1:
                            handButton.setSelected(true);
                            break;
                        case 14:
                            shapeButton.setSelected(true);
                            break;
                        case 4:
                            arrowButton.setSelected(true);
                            if (t instanceof ArrowCreate) {
                            }
                            break;

                    }

                    // Leaving mode 17 while the direct text tool is still current closes that
                    // tool.
                    if (tool != 17 && t instanceof TextDirectTool) {
                        t.onClose();
                    }
                }
            });
        }
    }

    /**
     * Does nothing once isCreated is set. createView must run before the page button visibility is
     * set below, and the tool manager is installed last, after the base onCreate.
     */
    @Override
    public void onCreate(SettingsState.Decorators... decorators) {
        if (!isCreated) {
            parent = (RelativeLayout) getFragment().getView().findViewById(R.id.scribble_content);
            createView(parent);

            // Get the screen's density scale
            DisplayMetrics metrics = new DisplayMetrics();
            getFragment().getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            density = metrics.density;
            /* Get the layout inflater */
            LayoutInflater inflater = (LayoutInflater) getFragment().getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            initializeScribbleToolbar(parent, inflater);
            // The arguments must hold "filename"; a missing "newScribble" reads as false, in which
            // case the title goes through getAnnotatedFilename.
            String title = getFragment().getArguments().getString("filename");
            if (!getFragment().getArguments().getBoolean("newScribble")) {
                title = ScribbleHelper.getAnnotatedFilename(title);
            }
            getFragment().getSherlockActivity().getSupportActionBar().setTitle(title);

            pageAddButton.setVisibility(View.VISIBLE);

            try {
                // A null document, or one with a single page, leaves delete invisible, the same
                // rule the delete handler applies.
                if (getPDFViewCtrl().getDoc() != null && getPDFViewCtrl().getDoc().getPageCount() > 1) {
                    pageDeleteButton.setVisibility(View.VISIBLE);
                } else {
                    pageDeleteButton.setVisibility(View.INVISIBLE);
                }
            } catch (PDFNetException e) {
                e.printStackTrace();
            }

            getFragment().getProvider().setScribbleFullscreen(true);
            super.onCreate(decorators);

            // The manager gets this decorator as its update target and is set as the view's tool
            // manager.
            tm = new MyToolManager(this);
            getPDFViewCtrl().setToolManager(tm);
        }
    }

    /**
     * The base close runs first. Teardown then resets the manager to mode 1, removes the tool
     * toolbar and hides both page buttons with GONE. The null checks cover a close that happens
     * before onCreate ran.
     */
    @Override
    public void onClose() {
        super.onClose();
        // If we still have other Decorators that need method onClose, do not turn off these features
        if (!getUState().hasDecorator(getDecoratorType())) {
            getFragment().getProvider().setScribbleFullscreen(false);
            if (tm != null) {
                tm.setTool(1);
            }

            if (showToolLayout != null) {
                parent.removeView(showToolLayout);
            }
            if (pageAddButton != null) pageAddButton.setVisibility(View.GONE);
            if (pageDeleteButton != null) pageDeleteButton.setVisibility(View.GONE);
        }
    }

    /**
     * While this decorator is active, the scribble and edit menu items are hidden; items missing
     * from the menu are skipped.
     */
    @Override
    public void onPrepareOption(Menu menu) {
        super.onPrepareOption(menu);

        MenuItem menuItem = menu.findItem(R.id.menu_scribble);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
        menuItem = menu.findItem(R.id.menu_edit);
        if (menuItem != null) {
            menuItem.setVisible(false);
        }
    }

    /**
     * Returns the mode stored by update, so it matches the marked button.
     */
    @Override
    public int getCurectTool() {
        return getUState().getSelectedTool();
    }

    /**
     * Answers a request for the Scribble type with itself, and passes any other type along the
     * chain.
     */
    @Override
    public Decorator returnDecorator(SettingsState.Decorators decorator) {
        return SettingsState.Decorators.Scribble.equals(decorator) ? this : super.returnDecorator(decorator);
    }

    @Override
    public SettingsState getuiState() {
        return super.getUState();
    }

    @Override
    SettingsState.Decorators getDecoratorType() {
        return SettingsState.Decorators.Scribble;
    }

    /**
     * Walks back through the previous decorators until one is an UndoDecorator, and returns null
     * if the chain ends without one.
     */
    @Override
    public UndoDecorator getUndoDecorator() {
        Decorator undo = returnPreviousDecorator();
        while (undo != null && !(undo instanceof UndoDecorator)) {
            undo = undo.returnPreviousDecorator();
        }
        return (UndoDecorator) undo;
    }
}
