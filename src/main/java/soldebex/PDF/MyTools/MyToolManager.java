/*
 * Creates the custom tools for numeric modes and falls back to the base manager for modes it does
 * not handle. Every created tool becomes the current tool, and the mode is reported to the
 * ToolUpdateMode callback. When the previous and new tools are both MyTool, the edited annotation,
 * its box and its page are copied over and the previous tool is closed. setTool only records the
 * next mode on the current tool, after letting that tool apply unsaved changes.
 */
package soldebex.PDF.MyTools;

import android.util.Log;

import com.jalranix.android.newscribble.SettingsState;
import com.jalranix.android.newscribble.UndoDecorator;

import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Tools.Tool;
import soldebex.PDF.Tools.ToolManager;

/**
 * Tool manager that creates the custom tools and reports tool mode changes
 * to a {@link ToolUpdateMode}.
 */
public class MyToolManager extends ToolManager {

	/**
	 * Set by createDefaultTool and createTool; it is null until one of them runs.
	 */
	private Tool currentTool = null;



    /**
	 * Class constructor
	 */
	public MyToolManager(ToolUpdateMode create) {
        super();
        // The parameter type already guarantees the interface, so this test fails only for a null
        // argument, which is rejected here.
        if (!(create instanceof ToolUpdateMode)) {
            throw new IllegalArgumentException("Create must implement ToolUpdates");
        }
        this.fragment = create;
	}

    public interface ToolUpdateMode {
        int getCurectTool();
        
        void update(int toolMode);
        SettingsState getuiState();
        UndoDecorator getUndoDecorator();

    }
		
	@Override
	public PDFViewCtrl.Tool createDefaultTool(PDFViewCtrl ctrl) {
		// The starting mode comes from the callback, and the callback is told about it right after
		// the tool's onCreate.
		currentTool = (Tool) createTool(fragment.getCurectTool(), ctrl, null);
		currentTool.onCreate();
		fragment.update(fragment.getCurectTool());
		return currentTool;
	}



	/**
	 * Gets an instance of the current tool.
	 * 
	 * @return the tool instance
	 */

    
    public Tool getCurrentTool() {
		return currentTool;
	}
	
	/**
	 * Sets current tool. 
	 * 
	 * @param nextToolMode: the next tool mode.
	 */
	public void setTool(int nextToolMode) {
        // If no tool exists yet, only the callback is notified.
        if (currentTool != null) {
            if (currentTool instanceof MyTool.ApplyChanges) {
                ((MyTool.ApplyChanges) currentTool).applyNotSavedChanges();
            }
            currentTool.setNextToolMode(nextToolMode);
        }
        fragment.update(nextToolMode);

	}
	


    
	/**
	 * Mode values switched on in createTool; modes with no case there, such as e_annot_edit or
	 * e_form_fill, are built by the base ToolManager.
	 */
	public static final int e_annot_edit = 2;
    public static final int e_arrow_create = 4;
    public static final int e_text_create = 12;
    public static final int e_highlight_create = 15;
    public static final int e_shape_create = 14;
    public static final int e_annot_edit_line = 13;
    public static final int e_ink_create = 7;
    public static final int e_link_action = 9;
    public static final int e_pan = 1;
    public static final int e_direct_text = 17;
    public static final int e_form_fill = 11;
	
	
	private ToolUpdateMode fragment;
	
	@Override
	public PDFViewCtrl.Tool createTool(int mode, PDFViewCtrl ctrl, PDFViewCtrl.Tool current_tool) {
		Tool tool = null;
        SettingsState ui = fragment.getuiState();
        UndoDecorator undoDecorator = fragment.getUndoDecorator();

		try {
		
			switch (mode) {
            case MyToolManager.e_pan:
                tool = new MyPan(ctrl);
                break;
			case MyToolManager.e_ink_create:
				tool = new MyFreehandCreate(ctrl, ui, undoDecorator);
				break;
                case MyToolManager.e_link_action:
                    tool = new MyLinkAction(ctrl);
                    break;
			case MyToolManager.e_arrow_create:
				tool = new ArrowCreate(ctrl, ui, undoDecorator);
				break;
			case MyToolManager.e_highlight_create:
                tool = new HighlightCreate(ctrl, ui, undoDecorator);
				break;
			case MyToolManager.e_shape_create:
                tool = new ShapeCreate(ctrl, ui, undoDecorator);
				break;
                case MyToolManager.e_direct_text:
                    tool = new TextDirectTool(ctrl, ui);
                    break;
                default:


						break;
			}
			
			if (tool == null) {
				tool = (Tool)super.createTool(mode, ctrl, current_tool);
			}

		} 
		catch (OutOfMemoryError e) {
			Log.e("ToolManager", "OOM: ");
			return null;
		}
			
		if(current_tool != null && (current_tool instanceof MyTool)  && (tool  instanceof MyTool)){
            MyTool prevtool = (MyTool) current_tool;
            MyTool currtool = (MyTool) tool;
            currtool.setAnnot(prevtool.getAnnot());
            currtool.setmAnnotBBox(prevtool.getmAnnotBBox());
            currtool.setmAnnotPageNum(prevtool.getmAnnotPageNum());
			prevtool.onClose();
			// The flag is set only when the mode really changes, not when a tool replaces one of
			// its own mode.
			if(prevtool.getMode() != tool.getMode()){
				tool.setJustCreatedFromAnotherTool();
			}
		}
			
		tool.onCreate();

		currentTool = tool;
		fragment.update(mode);
		return tool;
	}
    
}
