// Stand-in for the PDF SDK's rectangle in page space; it is kept as given, not normalised.
package soldebex.PDF;

import org.apache.pdfbox.pdmodel.common.PDRectangle;

import soldebex.Common.PDFNetException;

public class Rect {
    private double x1, y1, x2, y2;

    public Rect() throws PDFNetException {
    }

    public Rect(double x1, double y1, double x2, double y2) throws PDFNetException {
        this.x1 = x1;
        this.y1 = y1;
        this.x2 = x2;
        this.y2 = y2;
    }

    static Rect of(PDRectangle r) {
        Rect rect = new Rect(r);
        return rect;
    }

    private Rect(PDRectangle r) {
        x1 = r.getLowerLeftX();
        y1 = r.getLowerLeftY();
        x2 = r.getUpperRightX();
        y2 = r.getUpperRightY();
    }

    PDRectangle toPD() {
        float l = (float) Math.min(x1, x2), b = (float) Math.min(y1, y2);
        return new PDRectangle(l, b, (float) Math.abs(x2 - x1), (float) Math.abs(y2 - y1));
    }

    public double getX1() throws PDFNetException { return x1; }
    public double getY1() throws PDFNetException { return y1; }
    public double getX2() throws PDFNetException { return x2; }
    public double getY2() throws PDFNetException { return y2; }
    public void setX1(double v) throws PDFNetException { x1 = v; }
    public void setY1(double v) throws PDFNetException { y1 = v; }
    public void setX2(double v) throws PDFNetException { x2 = v; }
    public void setY2(double v) throws PDFNetException { y2 = v; }
    public double getWidth() throws PDFNetException { return Math.abs(x2 - x1); }
    public double getHeight() throws PDFNetException { return Math.abs(y2 - y1); }
}
