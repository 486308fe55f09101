// Stand-in for the PDF SDK's colour space; only device RGB is used.
package soldebex.PDF;

import soldebex.Common.PDFNetException;

public class ColorSpace {
    public static ColorSpace createDeviceRGB() throws PDFNetException {
        return new ColorSpace();
    }
}
