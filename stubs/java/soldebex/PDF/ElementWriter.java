// Stand-in for the PDF SDK's element writer: writes elements through PDFBox into a new form
// XObject (begin(PDFDoc)) or at the end of a page's content (begin(Page)).
package soldebex.PDF;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.io.IOException;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;

public class ElementWriter {
    private PDPageContentStream out;
    private PDAppearanceStream form;
    private PDFDoc doc;

    public void begin(PDFDoc doc) throws PDFNetException {
        this.doc = doc;
        doc.rw.writeLock().lock();
        try {
            form = new PDAppearanceStream(doc.pd);
            form.setResources(new PDResources());
            form.setBBox(new PDRectangle());
            out = new PDPageContentStream(doc.pd, form);
        } catch (IOException e) {
            doc.rw.writeLock().unlock();
            throw new PDFNetException(e);
        }
    }

    public void begin(Page page) throws PDFNetException {
        doc = page.doc;
        doc.rw.writeLock().lock();
        try {
            out = new PDPageContentStream(doc.pd, page.pd, PDPageContentStream.AppendMode.APPEND, true, true);
            doc.modified = true;
        } catch (IOException e) {
            doc.rw.writeLock().unlock();
            throw new PDFNetException(e);
        }
    }

    public void writePlacedElement(Element e) throws PDFNetException {
        try {
            out.saveGraphicsState();
            if (e.type == Element.e_image) {
                out.drawImage(e.image.pd, (float) e.x, (float) e.y, (float) e.w, (float) e.h);
            } else {
                GState g = e.gs;
                if (g.fillOpacity < 1 || g.strokeOpacity < 1) {
                    PDExtendedGraphicsState ext = new PDExtendedGraphicsState();
                    ext.setNonStrokingAlphaConstant((float) g.fillOpacity);
                    ext.setStrokingAlphaConstant((float) g.strokeOpacity);
                    out.setGraphicsStateParameters(ext);
                }
                ColorPt c = e.fill ? g.fill : g.stroke;
                if (c != null) {
                    if (e.fill) out.setNonStrokingColor((float) c.get(0), (float) c.get(1), (float) c.get(2));
                    else out.setStrokingColor((float) c.get(0), (float) c.get(1), (float) c.get(2));
                }
                for (Object o : e.ops) {
                    Object[] op = (Object[]) o;
                    switch ((Character) op[0]) {
                        case 'm': out.moveTo(f(op[1]), f(op[2])); break;
                        case 'l': out.lineTo(f(op[1]), f(op[2])); break;
                        case 'c': out.curveTo(f(op[1]), f(op[2]), f(op[3]), f(op[4]), f(op[5]), f(op[6])); break;
                        default: out.closePath();
                    }
                }
                if (!e.fill) out.stroke();
                else if (e.winding) out.fill();
                else out.fillEvenOdd();
            }
            out.restoreGraphicsState();
        } catch (IOException ex) {
            throw new PDFNetException(ex);
        }
    }

    private static float f(Object d) {
        return ((Double) d).floatValue();
    }

    /** Ends the writing; for begin(PDFDoc) it returns the form XObject written. */
    public Obj end() throws PDFNetException {
        try {
            out.close();
        } catch (IOException ex) {
            throw new PDFNetException(ex);
        } finally {
            doc.rw.writeLock().unlock();
        }
        Obj result = form == null ? null : new Obj(form.getCOSObject());
        out = null;
        form = null;
        return result;
    }
}
