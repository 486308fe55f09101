// Stand-in for the PDF SDK's element reader: reads the text runs (Tj) of a content stream through
// PDFBox, each with its box from the position, font size and Helvetica widths.
package soldebex.PDF;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.cos.COSStream;
import org.apache.pdfbox.cos.COSString;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import soldebex.Common.PDFNetException;
import soldebex.SDF.Obj;

public class ElementReader {
    private Iterator<Element> elements;

    public void begin(Obj stream) throws PDFNetException {
        List<Element> found = new ArrayList<Element>();
        try (InputStream in = ((COSStream) stream.cos).createInputStream()) {
            List<Object> tokens = new PDFStreamParser(IOUtils.toByteArray(in)).parse();
            // Widths are always Helvetica's, whatever font Tf selects; only the size from Tf is
            // used.
            PDType1Font font = new PDType1Font(Standard14Fonts.FontName.HELVETICA);
            double x = 0, y = 0, size = 12;
            List<Object> args = new ArrayList<Object>();
            for (Object t : tokens) {
                if (!(t instanceof Operator)) {
                    args.add(t);
                    continue;
                }
                String op = ((Operator) t).getName();
                if (op.equals("Tf") && args.size() == 2) size = num(args.get(1));
                else if (op.equals("Td") && args.size() == 2) {
                    x += num(args.get(0));
                    y += num(args.get(1));
                } else if (op.equals("Tj") && args.size() == 1) {
                    String s = ((COSString) args.get(0)).getString();
                    Element e = new Element(Element.e_text);
                    e.bbox = new Rect(x, y, x + font.getStringWidth(s) / 1000 * size, y + size);
                    found.add(e);
                }
                args.clear();
            }
        } catch (IOException | ClassCastException e) {
            throw new PDFNetException(e);
        }
        elements = found.iterator();
    }

    private static double num(Object o) {
        return ((COSNumber) o).floatValue();
    }

    /** The next element, or null at the end. */
    public Element next() throws PDFNetException {
        return elements.hasNext() ? elements.next() : null;
    }
}
