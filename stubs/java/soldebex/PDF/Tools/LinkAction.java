// Stand-in for the PDF SDK's link tool base (mode 9). It extends the project's MyTool like the
// other tools; it takes the link annotation the pan tool handed over.
package soldebex.PDF.Tools;

import soldebex.PDF.Annot;
import soldebex.PDF.Annots.Link;
import soldebex.PDF.MyTools.MyTool;
import soldebex.PDF.PDFViewCtrl;

public class LinkAction extends MyTool {
    protected Link mLink;

    public LinkAction(PDFViewCtrl ctrl) {
        super(ctrl);
    }

    @Override
    public int getMode() {
        return 9;
    }

    @Override
    public void onCreate() {
        try {
            mLink = mAnnot != null && mAnnot.getType() == Annot.e_Link ? new Link(mAnnot) : null;
        } catch (Exception e) {
            mLink = null;
        }
    }
}
