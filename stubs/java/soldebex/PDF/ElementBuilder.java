// Stand-in for the PDF SDK's element builder: paths, ellipses and placed images.
package soldebex.PDF;

import soldebex.Common.PDFNetException;

public class ElementBuilder {
    private static final double K = 0.5522847498; // Bezier handle length of a quarter circle
    private Element path;

    public void pathBegin() throws PDFNetException { path = new Element(Element.e_path); }

    public void moveTo(double x, double y) throws PDFNetException { path.ops.add(new Object[] {'m', x, y}); }

    public void lineTo(double x, double y) throws PDFNetException { path.ops.add(new Object[] {'l', x, y}); }

    public void closePath() throws PDFNetException { path.ops.add(new Object[] {'h'}); }

    public Element pathEnd() throws PDFNetException {
        Element e = path;
        path = null;
        return e;
    }

    public Element createEllipse(double cx, double cy, double rx, double ry) throws PDFNetException {
        Element e = new Element(Element.e_path);
        double kx = rx * K, ky = ry * K;
        e.ops.add(new Object[] {'m', cx + rx, cy});
        e.ops.add(new Object[] {'c', cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry});
        e.ops.add(new Object[] {'c', cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy});
        e.ops.add(new Object[] {'c', cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry});
        e.ops.add(new Object[] {'c', cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy});
        e.ops.add(new Object[] {'h'});
        e.fill = true;
        return e;
    }

    public Element createImage(Image img, double x, double y, double w, double h) throws PDFNetException {
        Element e = new Element(Element.e_image);
        e.image = img;
        e.x = x;
        e.y = y;
        e.w = w;
        e.h = h;
        return e;
    }
}
