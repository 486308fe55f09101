// Stand-in for the PDF SDK's graphics state of one element: colours and opacities.
package soldebex.PDF;

import soldebex.Common.PDFNetException;

public class GState {
    ColorPt fill, stroke;
    double fillOpacity = 1, strokeOpacity = 1;

    public void setStrokeColor(ColorPt c) throws PDFNetException { stroke = c; }
    public void setFillColor(ColorPt c) throws PDFNetException { fill = c; }
    /**
     * Ignored: the writer always sets fill colours as RGB.
     */
    public void setFillColorSpace(ColorSpace cs) throws PDFNetException { }
    public void setFillOpacity(double v) throws PDFNetException { fillOpacity = v; }
    public void setStrokeOpacity(double v) throws PDFNetException { strokeOpacity = v; }
    /** Alpha is shape: no effect on how this plain writer fills. */
    public void setAISFlag(boolean b) throws PDFNetException { }
}
