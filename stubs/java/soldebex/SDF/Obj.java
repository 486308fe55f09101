// Stand-in for the PDF SDK's object handle: a view on a PDFBox dictionary, stream or string.
package soldebex.SDF;

import org.apache.pdfbox.cos.COSArray;
import org.apache.pdfbox.cos.COSBase;
import org.apache.pdfbox.cos.COSDictionary;
import org.apache.pdfbox.cos.COSFloat;
import org.apache.pdfbox.cos.COSInteger;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSString;

import soldebex.Common.PDFNetException;

public class Obj {
    public final COSBase cos;

    public Obj(COSBase cos) {
        this.cos = cos;
    }

    private COSDictionary dict() throws PDFNetException {
        if (!(cos instanceof COSDictionary)) throw new PDFNetException("not a dictionary");
        return (COSDictionary) cos;
    }

    public void putName(String key, String name) throws PDFNetException {
        dict().setName(key, name);
    }

    public void putNumber(String key, double value) throws PDFNetException {
        dict().setItem(key, value == Math.rint(value) ? COSInteger.get((long) value) : new COSFloat((float) value));
    }

    public void putRect(String key, double x1, double y1, double x2, double y2) throws PDFNetException {
        COSArray a = new COSArray();
        for (double v : new double[] {x1, y1, x2, y2}) a.add(new COSFloat((float) v));
        dict().setItem(key, a);
    }

    /** The value under key, or null when there is none. */
    public Obj findObj(String key) throws PDFNetException {
        COSBase v = dict().getDictionaryObject(COSName.getPDFName(key));
        return v == null ? null : new Obj(v);
    }

    public String getAsPDFText() throws PDFNetException {
        if (cos instanceof COSString) return ((COSString) cos).getString();
        if (cos instanceof COSName) return ((COSName) cos).getName();
        throw new PDFNetException("not a text object");
    }
}
