/*
 * Stand-in for the native engine: the natives of TGVPrint. A page of the open document is painted
 * as Engine shows it; its bands (as many as the print buffer's rows give) are counted off, and
 * after the last one the page is written as a JPEG to the file asked for. Each step answers
 * through TGVPrint's fire* callbacks.
 */
package standin.engine;

import android.graphics.Bitmap;

import com.renvaren.tgv.lib.print.TGVPrint;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(TGVPrint.class)
public class ShadowTGVPrint {

	@RealObject
	private TGVPrint print;
	private Bitmap page;
	private String file;
	private int quality;
	private int bandRows;

	@Implementation
	protected int nativeGetPageSizes() {
		if (!Engine.hasPage(1)) {
			return 0;
		}
		Engine.call(print, "firePageSizeEvent");
		return 1;
	}

	/** The page is counted from 0; the buffer holds one band of 16-bit pixels. */
	@Implementation
	protected int nativePrintPageInitialise(String file, int jpegQuality, int page, int dpi, byte[] buffer, int width,
			int height, boolean colour, boolean landscapeFit) {
		if (!Engine.hasPage(page + 1) || buffer.length < width * 2) {
			return 0;
		}
		this.page = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Engine.paint(this.page, page + 1);
		this.file = file;
		quality = jpegQuality;
		bandRows = buffer.length / (width * 2);
		Engine.call(print, "fireInitialisedEvent");
		return 1;
	}

	@Implementation
	protected int nativePrintBand(int band) {
		if (page == null) {
			return 0;
		}
		boolean moreToGo = (band + 1) * bandRows < page.getHeight();
		if (!moreToGo) {
			try (OutputStream out = new FileOutputStream(file)) {
				page.compress(Bitmap.CompressFormat.JPEG, quality, out);
			} catch (IOException e) {
				return 0;
			}
		}
		Engine.call(print, "fireBandAvailableEvent", band, moreToGo);
		return 1;
	}

	@Implementation
	protected int nativePrintPageFinalise() {
		page = null;
		Engine.call(print, "fireFinalisedEvent");
		return 1;
	}
}
