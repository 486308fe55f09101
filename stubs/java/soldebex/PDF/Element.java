// Stand-in for the PDF SDK's content element: a path (ellipses are paths too), a placed image, or
// a text run read back from a content stream.
package soldebex.PDF;

import java.util.ArrayList;
import java.util.List;

import soldebex.Common.PDFNetException;

public class Element {
    public static final int e_path = 1, e_text = 3, e_image = 6;

    final int type;
    final GState gs = new GState();
    /** Path operations: 'm' x y, 'l' x y, 'c' x1 y1 x2 y2 x3 y3, 'h'. */
    final List<Object> ops = new ArrayList<Object>();
    boolean fill, winding;
    Image image;
    double x, y, w, h;
    Rect bbox;

    Element(int type) {
        this.type = type;
    }

    public GState getGState() throws PDFNetException { return gs; }
    public void setPathFill(boolean b) throws PDFNetException { fill = b; }
    public void setWindingFill(boolean b) throws PDFNetException { winding = b; }
    public Rect getBBox() throws PDFNetException { return bbox; }
    public int getType() throws PDFNetException { return type; }
}
