// Stand-in for the PDF SDK's free-text annotation: a PDFBox free-text annotation with a plain
// Helvetica appearance, one text line per line of its contents.
package soldebex.PDF.Annots;

import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationFreeText;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceDictionary;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAppearanceStream;

import java.io.IOException;

import soldebex.Common.PDFNetException;
import soldebex.PDF.Annot;
import soldebex.PDF.ColorPt;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Rect;

public class FreeText extends Annot {
    private final PDFDoc doc;
    private final org.apache.pdfbox.pdmodel.PDDocument pdDoc;
    private float fontSize = 12;
    private ColorPt color;
    private double[] padding = new double[4];

    private FreeText(PDFDoc doc, org.apache.pdfbox.pdmodel.PDDocument pdDoc) {
        super(new PDAnnotationFreeText());
        this.doc = doc;
        this.pdDoc = pdDoc;
    }

    public static FreeText create(PDFDoc doc, Rect r) throws PDFNetException {
        FreeText t = new FreeText(doc, doc.pdfbox());
        t.pd.setRectangle(Ink.toPD(r));
        return t;
    }

    public void setContents(String text) throws PDFNetException {
        pd.setContents(text);
    }

    public void setFontSize(double size) throws PDFNetException {
        fontSize = (float) size;
    }

    public void setTextColor(ColorPt c, int numComps) throws PDFNetException {
        // numComps is ignored: refreshAppearance always takes the first three components as RGB.
        color = c;
    }

    public void SetPadding(Rect r) throws PDFNetException {
        padding = new double[] {r.getX1(), r.getY1(), r.getX2(), r.getY2()};
    }

    @Override
    public void refreshAppearance() throws PDFNetException {
        PDRectangle rect = pd.getRectangle();
        try {
            PDAppearanceStream form = new PDAppearanceStream(pdDoc);
            form.setResources(new PDResources());
            form.setBBox(new PDRectangle(rect.getLowerLeftX(), rect.getLowerLeftY(), rect.getWidth(), rect.getHeight()));
            try (PDPageContentStream out = new PDPageContentStream(pdDoc, form)) {
                out.beginText();
                out.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), fontSize);
                if (color != null) out.setNonStrokingColor((float) color.get(0), (float) color.get(1), (float) color.get(2));
                out.newLineAtOffset(rect.getLowerLeftX() + (float) padding[0], rect.getUpperRightY() - (float) padding[3] - fontSize);
                String contents = pd.getContents() == null ? "" : pd.getContents();
                for (String line : contents.split("\n")) {
                    out.showText(line);
                    out.newLineAtOffset(0, -fontSize);
                }
                out.endText();
            }
            PDAppearanceDictionary ap = new PDAppearanceDictionary();
            ap.setNormalAppearance(form);
            pd.setAppearance(ap);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }
}
