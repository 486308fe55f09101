// Stand-in for the PDF SDK's low-level document handle: it only leads back to the document.
package soldebex.SDF;

import soldebex.PDF.PDFDoc;

public class SDFDoc {
    public final PDFDoc doc;

    public SDFDoc(PDFDoc doc) {
        this.doc = doc;
    }
}
