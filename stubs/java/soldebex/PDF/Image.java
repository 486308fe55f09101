// Stand-in for the PDF SDK's image: the file is read at once, decoded by Android and embedded
// through PDFBox as a JPEG (DCT) image XObject.
package soldebex.PDF;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.graphics.color.PDDeviceRGB;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import soldebex.Common.PDFNetException;
import soldebex.SDF.SDFDoc;

public class Image {
    final PDImageXObject pd;

    private Image(PDImageXObject pd) {
        this.pd = pd;
    }

    public static Image create(SDFDoc sdf, String filePath) throws PDFNetException {
        Bitmap b = BitmapFactory.decodeFile(filePath);
        if (b == null) throw new PDFNetException("cannot decode image " + filePath);
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Every file is re-encoded as JPEG, whatever its type, and JPEG holds no alpha.
        b.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        try {
            return new Image(new PDImageXObject(sdf.doc.pd, new ByteArrayInputStream(jpeg.toByteArray()),
                    COSName.DCT_DECODE, b.getWidth(), b.getHeight(), 8, PDDeviceRGB.INSTANCE));
        } catch (IOException e) {
            throw new PDFNetException(e);
        } finally {
            b.recycle();
        }
    }

    public int getImageWidth() throws PDFNetException { return pd.getWidth(); }
    public int getImageHeight() throws PDFNetException { return pd.getHeight(); }
}
