// Stand-in for the PDF SDK's ink annotation: a PDFBox ink annotation whose look is the form the
// tools write.
package soldebex.PDF.Annots;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationInk;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.ColorPt;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Rect;
import soldebex.SDF.Obj;

public class Ink extends Annot {
    private Ink(PDAnnotationInk pd) {
        super(pd);
    }

    public static Ink create(PDFDoc doc, Rect r) throws PDFNetException {
        Ink ink = new Ink(new PDAnnotationInk());
        ink.pd.setRectangle(toPD(r));
        ink.pd.setPrinted(true);
        return ink;
    }

    static org.apache.pdfbox.pdmodel.common.PDRectangle toPD(Rect r) throws PDFNetException {
        float l = (float) Math.min(r.getX1(), r.getX2()), b = (float) Math.min(r.getY1(), r.getY2());
        return new org.apache.pdfbox.pdmodel.common.PDRectangle(l, b, (float) r.getWidth(), (float) r.getHeight());
    }

    public void setAppearance(Obj form) throws PDFNetException {
        PDAppearanceDictionary ap = new PDAppearanceDictionary();
        ap.setNormalAppearance(new PDAppearanceStream((COSStream) form.cos));
        pd.setAppearance(ap);
    }

    /** numComps 0 means no interior colour. */
    public void setInteriorColor(ColorPt c, int numComps) throws PDFNetException {
        COSArray a = new COSArray();
        for (int i = 0; i < numComps; i++) a.add(new COSFloat((float) c.get(i)));
        if (numComps == 0) pd.getCOSObject().removeItem(COSName.IC);
        else pd.getCOSObject().setItem(COSName.IC, a);
    }
}
