// Stand-in for the PDF SDK's link annotation.
package soldebex.PDF.Annots;

import org.apache.pdfbox.cos.COSDictionary;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Action;
import soldebex.PDF.Annot;

public class Link extends Annot {
    public Link(Annot annot) {
        super(annot);
    }

    /** The link's action, or null when it has none. */
    public Action getAction() throws PDFNetException {
        // A link with only a Dest entry gives null.
        COSDictionary a = pd.getCOSObject().getCOSDictionary(org.apache.pdfbox.cos.COSName.A);
        return a == null ? null : new Action(a);
    }
}
