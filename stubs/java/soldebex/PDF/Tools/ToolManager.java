// Stand-in for the PDF SDK's tool manager: modes it is not given a tool for get the pan tool.
package soldebex.PDF.Tools;

import soldebex.PDF.MyTools.MyPan;
import soldebex.PDF.PDFViewCtrl;

public class ToolManager implements PDFViewCtrl.ToolManager {
    public ToolManager() {
    }

    public PDFViewCtrl.Tool createTool(int mode, PDFViewCtrl ctrl, PDFViewCtrl.Tool current) {
        return new MyPan(ctrl);
    }

    public PDFViewCtrl.Tool createDefaultTool(PDFViewCtrl ctrl) {
        return createTool(1, ctrl, null);
    }
}
