// Stand-in for the PDF SDK's page: a PDFBox page with its annotations, rotation and size.
package soldebex.PDF;

import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

import java.io.IOException;
import java.util.List;

import soldebex.Common.PDFNetException;

public class Page {
    final PDFDoc doc;
    final PDPage pd;

    Page(PDFDoc doc, PDPage pd) {
        this.doc = doc;
        this.pd = pd;
    }

    /** The page's current number (1-based), or 0 when it is no longer in the document. */
    public int getIndex() throws PDFNetException {
        return doc.pd.getPages().indexOf(pd) + 1;
    }

    private List<PDAnnotation> annots() throws PDFNetException {
        try {
            return pd.getAnnotations();
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public void annotPushBack(Annot a) throws PDFNetException {
        List<PDAnnotation> list = annots();
        list.add(a.pd);
        pd.setAnnotations(list);
        a.pd.setPage(pd);
        doc.modified = true;
    }

    public void annotRemove(Annot a) throws PDFNetException {
        List<PDAnnotation> list = annots();
        COSBase target = a.pd.getCOSObject();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getCOSObject() == target) {
                list.remove(i);
                pd.setAnnotations(list);
                doc.modified = true;
                return;
            }
        }
    }

    public int getNumAnnots() throws PDFNetException {
        return annots().size();
    }

    public Annot getAnnot(int i) throws PDFNetException {
        return new Annot(annots().get(i));
    }

    /** Quarter turns clockwise, 0 to 3. */
    public int getRotation() throws PDFNetException {
        return ((pd.getRotation() / 90) % 4 + 4) % 4;
    }

    public void setRotation(int quarterTurns) throws PDFNetException {
        pd.setRotation(quarterTurns * 90);
        doc.modified = true;
    }

    public Rect getMediaBox() throws PDFNetException {
        return Rect.of(pd.getMediaBox());
    }

    /** Width as shown, after the rotation. */
    public double getPageWidth() throws PDFNetException {
        PDRectangle box = pd.getCropBox();
        return getRotation() % 2 == 0 ? box.getWidth() : box.getHeight();
    }

    public double getPageHeight() throws PDFNetException {
        PDRectangle box = pd.getCropBox();
        return getRotation() % 2 == 0 ? box.getHeight() : box.getWidth();
    }

    /** The matrix that places a form (an annotation's appearance) in the rectangle rect. */
    static Matrix boxToRect(PDFormXObject form, PDRectangle rect) {
        PDRectangle box = form.getBBox();
        float bw = Math.max(box.getWidth(), 1e-3f), bh = Math.max(box.getHeight(), 1e-3f);
        float sx = rect.getWidth() / bw, sy = rect.getHeight() / bh;
        return new Matrix(sx, 0, 0, sy, rect.getLowerLeftX() - box.getLowerLeftX() * sx,
                rect.getLowerLeftY() - box.getLowerLeftY() * sy);
    }
}
