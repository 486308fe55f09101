// Stand-in for the PDF SDK's colour value: up to four components (the app keeps alpha in the fourth).
package soldebex.PDF;

import soldebex.Common.PDFNetException;

public class ColorPt {
    private final double[] c = new double[4];

    public ColorPt(double r, double g, double b) throws PDFNetException {
        this(r, g, b, 0);
    }

    public ColorPt(double r, double g, double b, double a) throws PDFNetException {
        c[0] = r;
        c[1] = g;
        c[2] = b;
        c[3] = a;
    }

    public double get(int i) throws PDFNetException {
        return c[i];
    }

    public void set(int i, double v) throws PDFNetException {
        c[i] = v;
    }
}
