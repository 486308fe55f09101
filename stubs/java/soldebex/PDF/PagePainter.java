// Part of the PDF SDK stand-in: paints a page plainly on an Android canvas. It follows the path,
// colour, opacity, transform and XObject operators of the page content and of the annotations'
// appearances (JPEG images included); text and other images are left out.
package soldebex.PDF;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.contentstream.operator.Operator;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.cos.COSNumber;
import org.apache.pdfbox.pdfparser.PDFStreamParser;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.graphics.state.PDExtendedGraphicsState;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import soldebex.Common.PDFNetException;

final class PagePainter {
    private PagePainter() {
    }

    /**
     * The affine map {a, b, c, d, e, f} (x' = a x + c y + e, y' = b x + d y + f) from the page's
     * user space to pixels: the crop box shown turned by its rotation, scaled and moved to (left, top).
     */
    static double[] pageMap(Page page, double sx, double sy, double left, double top) throws PDFNetException {
        PDRectangle b = page.pd.getCropBox();
        double llx = b.getLowerLeftX(), lly = b.getLowerLeftY(), urx = b.getUpperRightX(), ury = b.getUpperRightY();
        double[] m;
        switch (page.getRotation()) {
            case 1: m = new double[] {0, 1, 1, 0, -lly, -llx}; break;
            case 2: m = new double[] {-1, 0, 0, 1, urx, -lly}; break;
            case 3: m = new double[] {0, -1, -1, 0, ury, urx}; break;
            default: m = new double[] {1, 0, 0, -1, -llx, ury};
        }
        return new double[] {m[0] * sx, m[1] * sy, m[2] * sx, m[3] * sy, m[4] * sx + left, m[5] * sy + top};
    }

    static Matrix pageMatrix(Page page, double sx, double sy, double left, double top) throws PDFNetException {
        return toMatrix(pageMap(page, sx, sy, left, top));
    }

    static Matrix toMatrix(double[] m) {
        Matrix matrix = new Matrix();
        matrix.setValues(new float[] {(float) m[0], (float) m[2], (float) m[4], (float) m[1], (float) m[3], (float) m[5], 0, 0, 1});
        return matrix;
    }

    static Matrix toMatrix(org.apache.pdfbox.util.Matrix m) {
        return toMatrix(new double[] {m.getValue(0, 0), m.getValue(0, 1), m.getValue(1, 0), m.getValue(1, 1), m.getValue(2, 0), m.getValue(2, 1)});
    }

    static double[] apply(double[] m, double x, double y) {
        return new double[] {m[0] * x + m[2] * y + m[4], m[1] * x + m[3] * y + m[5]};
    }

    static double[] invert(double[] m) {
        double det = m[0] * m[3] - m[1] * m[2];
        double a = m[3] / det, b = -m[1] / det, c = -m[2] / det, d = m[0] / det;
        return new double[] {a, b, c, d, -(a * m[4] + c * m[5]), -(b * m[4] + d * m[5])};
    }

    /** Paints the page content and the annotations' appearances, in page space. */
    static void paint(Canvas canvas, Page page) {
        try (InputStream in = page.pd.getContents()) {
            if (in != null) run(canvas, IOUtils.toByteArray(in), page.pd.getResources(), 0);
        } catch (Exception ignored) {
            // the rest of the page is still painted
        }
        try {
            for (PDAnnotation a : page.pd.getAnnotations()) {
                PDFormXObject form = a.getNormalAppearanceStream();
                if (form == null || a.isHidden() || form.getBBox() == null || a.getRectangle() == null) continue;
                canvas.save();
                canvas.concat(toMatrix(Page.boxToRect(form, a.getRectangle())));
                paintForm(canvas, form, 0);
                canvas.restore();
            }
        } catch (Exception ignored) {
        }
    }

    private static void paintForm(Canvas canvas, PDFormXObject form, int depth) throws Exception {
        if (depth > 8) return;
        canvas.save();
        canvas.concat(toMatrix(form.getMatrix()));
        try (InputStream in = form.getContents()) {
            run(canvas, IOUtils.toByteArray(in), form.getResources(), depth + 1);
        }
        canvas.restore();
    }

    private static final class State {
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), stroke = new Paint(Paint.ANTI_ALIAS_FLAG);

        State() {
            fill.setStyle(Paint.Style.FILL);
            stroke.setStyle(Paint.Style.STROKE);
            fill.setColor(Color.BLACK);
            stroke.setColor(Color.BLACK);
        }

        State(State s) {
            fill.set(s.fill);
            stroke.set(s.stroke);
        }
    }

    private static void run(Canvas canvas, byte[] content, PDResources res, int depth) throws Exception {
        List<Object> tokens = new PDFStreamParser(content).parse();
        Deque<State> stack = new ArrayDeque<State>();
        State s = new State();
        Path path = new Path();
        List<Object> args = new ArrayList<Object>();
        for (Object t : tokens) {
            if (!(t instanceof Operator)) {
                args.add(t);
                continue;
            }
            float[] n = new float[args.size()];
            for (int i = 0; i < n.length; i++) n[i] = args.get(i) instanceof COSNumber ? ((COSNumber) args.get(i)).floatValue() : 0;
            String op = ((Operator) t).getName();
            switch (op) {
                case "q": stack.push(new State(s)); canvas.save(); break;
                case "Q": if (!stack.isEmpty()) { s = stack.pop(); canvas.restore(); } break;
                case "cm": if (n.length == 6) { Matrix m = new Matrix(); m.setValues(new float[] {n[0], n[2], n[4], n[1], n[3], n[5], 0, 0, 1}); canvas.concat(m); } break;
                case "m": path.moveTo(n[0], n[1]); break;
                case "l": path.lineTo(n[0], n[1]); break;
                case "c": path.cubicTo(n[0], n[1], n[2], n[3], n[4], n[5]); break;
                case "v": path.quadTo(n[0], n[1], n[2], n[3]); break;
                case "y": path.quadTo(n[0], n[1], n[2], n[3]); break;
                case "h": path.close(); break;
                case "re": path.addRect(n[0], n[1], n[0] + n[2], n[1] + n[3], Path.Direction.CW); break;
                case "f": case "F": case "f*": case "B": case "B*": case "b": case "b*":
                    if (op.startsWith("b")) path.close();
                    path.setFillType(op.endsWith("*") ? Path.FillType.EVEN_ODD : Path.FillType.WINDING);
                    canvas.drawPath(path, s.fill);
                    if (op.toUpperCase().startsWith("B")) canvas.drawPath(path, s.stroke);
                    path = new Path();
                    break;
                case "s": path.close(); canvas.drawPath(path, s.stroke); path = new Path(); break;
                case "S": canvas.drawPath(path, s.stroke); path = new Path(); break;
                case "n": path = new Path(); break;
                case "w": if (n.length == 1) s.stroke.setStrokeWidth(n[0]); break;
                case "rg": setRgb(s.fill, n); break;
                case "RG": setRgb(s.stroke, n); break;
                case "g": setRgb(s.fill, new float[] {n[0], n[0], n[0]}); break;
                case "G": setRgb(s.stroke, new float[] {n[0], n[0], n[0]}); break;
                case "k": setRgb(s.fill, cmyk(n)); break;
                case "K": setRgb(s.stroke, cmyk(n)); break;
                case "gs":
                    PDExtendedGraphicsState ext = res == null ? null : res.getExtGState((COSName) args.get(0));
                    // Only the two constant opacities are taken from the graphics-state
                    // dictionary; its line width, dashes and blend mode have no effect here.
                    if (ext != null && ext.getNonStrokingAlphaConstant() != null) s.fill.setAlpha((int) (ext.getNonStrokingAlphaConstant() * 255));
                    if (ext != null && ext.getStrokingAlphaConstant() != null) s.stroke.setAlpha((int) (ext.getStrokingAlphaConstant() * 255));
                    break;
                case "Do":
                    PDXObject x = res == null ? null : res.getXObject((COSName) args.get(0));
                    if (x instanceof PDFormXObject) paintForm(canvas, (PDFormXObject) x, depth);
                    else if (x instanceof PDImageXObject) drawImage(canvas, (PDImageXObject) x, s.fill);
                    break;
                // Every other operator is dropped. So clipping (W, W*), dashes, line caps and
                // joins, shadings, and colours set through cs, CS, sc or scn have no effect,
                // unlike in a full PDF renderer.
                default:
            }
            args.clear();
        }
    }

    private static float[] cmyk(float[] n) {
        return new float[] {(1 - n[0]) * (1 - n[3]), (1 - n[1]) * (1 - n[3]), (1 - n[2]) * (1 - n[3])};
    }

    private static void setRgb(Paint p, float[] n) {
        if (n.length < 3) return;
        p.setColor(Color.argb(p.getAlpha(), (int) (n[0] * 255), (int) (n[1] * 255), (int) (n[2] * 255)));
    }

    /** Draws a JPEG image into the unit square, as PDF places images. */
    private static void drawImage(Canvas canvas, PDImageXObject image, Paint paint) throws Exception {
        if (!"jpg".equals(image.getSuffix())) return;
        Bitmap b;
        try (InputStream in = image.getCOSObject().createRawInputStream()) {
            b = BitmapFactory.decodeStream(in);
        }
        if (b == null) return;
        canvas.save();
        canvas.translate(0, 1);
        canvas.scale(1, -1);
        canvas.drawBitmap(b, null, new RectF(0, 0, 1, 1), paint);
        canvas.restore();
        b.recycle();
    }
}
