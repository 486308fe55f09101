/*
 * Provides a freehand tool in highlight mode; all the drawing comes from the parent freehand tool.
 */
package soldebex.PDF.MyTools;

import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.newscribble.UndoDecorator;

import soldebex.PDF.PDFViewCtrl;

/**
 * The highlighter: a freehand stroke in highlight mode (translucent, highlighter colour and size).
 */
public class HighlightCreate extends MyFreehandCreate {

    public HighlightCreate(PDFViewCtrl ctrl, SettingsState uiState, UndoDecorator undoDecorator) {
        super(ctrl, uiState, undoDecorator);
        // These are set after the parent constructor has run, so these values win over any it set.
        this.mode = FreehandMode.HIGHLIGHT;
        this.mNextToolMode = MyToolManager.e_highlight_create;
    }

    @Override
    public int getMode() {
        return MyToolManager.e_highlight_create;
    }
}
