// Stand-in for the PDF SDK's action: a PDFBox action dictionary of a link.
package soldebex.PDF;

import org.apache.pdfbox.cos.COSDictionary;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;

public class Action {
    public static final int e_GoTo = 0, e_URI = 5, e_unknown = -1;
    final COSDictionary dict;

    public Action(COSDictionary dict) {
        this.dict = dict;
    }

    public int getType() throws PDFNetException {
        String s = dict.getNameAsString("S");
        // Any action type other than URI and GoTo gives e_unknown.
        return "URI".equals(s) ? e_URI : "GoTo".equals(s) ? e_GoTo : e_unknown;
    }

    public Obj getSDFObj() throws PDFNetException {
        return new Obj(dict);
    }
}
