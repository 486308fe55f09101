// Stand-in for the PDF SDK's page rasteriser: paints a page plainly (see PagePainter) into a bitmap.
package soldebex.PDF;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import soldebex.Common.PDFNetException;

public class PDFDraw {
    private int width = 100, height = 100;
    private boolean keepAspect = true;

    public PDFDraw() throws PDFNetException {
    }

    public void setImageSize(int w, int h, boolean keepAspect) throws PDFNetException {
        width = Math.max(w, 1);
        height = Math.max(h, 1);
        this.keepAspect = keepAspect;
    }

    public Bitmap getBitmap(Page page) throws PDFNetException {
        double pw = page.getPageWidth(), ph = page.getPageHeight();
        double sx = width / pw, sy = height / ph;
        if (keepAspect) sx = sy = Math.min(sx, sy);
        Bitmap b = Bitmap.createBitmap(Math.max(1, (int) (pw * sx)), Math.max(1, (int) (ph * sy)), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.WHITE);
        c.concat(PagePainter.pageMatrix(page, sx, sy, 0, 0));
        // Text and non-JPEG images are left out here, whereas the SDK's rasteriser renders the
        // whole page.
        PagePainter.paint(c, page);
        return b;
    }
}
