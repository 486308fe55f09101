// Stand-in for the PDF SDK's annotation: a PDFBox annotation.
package soldebex.PDF;

import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDBorderStyleDictionary;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;

public class Annot {
    protected final PDAnnotation pd;

    public static final int e_Link = 1, e_other = 0;

    public Annot(PDAnnotation pd) {
        this.pd = pd;
    }

    protected Annot(Annot other) {
        this.pd = other.pd;
    }

    public int getType() throws PDFNetException {
        return "Link".equals(pd.getSubtype()) ? e_Link : e_other;
    }

    public Rect getRect() throws PDFNetException {
        return Rect.of(pd.getRectangle());
    }

    public static class BorderStyle {
        final PDBorderStyleDictionary pd = new PDBorderStyleDictionary();

        public void setWidth(double w) throws PDFNetException {
            pd.setWidth((float) w);
        }
    }

    public Obj getSDFObj() throws PDFNetException {
        return new Obj(pd.getCOSObject());
    }

    public void resize(Rect r) throws PDFNetException {
        pd.setRectangle(r.toPD());
        refreshAppearance();
    }

    /** Appearances written by the tools stay as they are. */
    public void refreshAppearance() throws PDFNetException {
    }

    /**
     * Each call returns a fresh style; it is not read from the annotation's BS entry.
     */
    public BorderStyle getBorderStyle() throws PDFNetException {
        return new BorderStyle();
    }

    public void setBorderStyle(BorderStyle b) throws PDFNetException {
        pd.getCOSObject().setItem("BS", b.pd);
    }
}
