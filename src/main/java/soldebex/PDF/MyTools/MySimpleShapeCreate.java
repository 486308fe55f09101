/*
 * Keeps one off-screen bitmap and canvas in static fields shared by every instance of its
 * subclasses, sized to the view. The constructor recreates them only when they are missing or the
 * view size differs, while scroll and layout changes recreate them every time.
 */
package soldebex.PDF.MyTools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.Log;

import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Tools.SimpleShapeCreate;

/**
 * Base class for shape creation tools. It keeps a shared cache bitmap and
 * canvas sized to the view.
 */
public abstract class MySimpleShapeCreate extends SimpleShapeCreate {

	/**
	 * Recreation assigns new objects to these fields, so any reference taken earlier keeps
	 * pointing to the old bitmap.
	 */
	static Bitmap shapesCacheBitmap;
    static Canvas shapesCacheCanvas;

    /**
     * Class constructor
     */
    public MySimpleShapeCreate(PDFViewCtrl ctrl) {
        super(ctrl);

        // recreate the shared cache when missing or when the view size changed
        if (shapesCacheBitmap == null || shapesCacheCanvas == null ||
                shapesCacheBitmap.getWidth() != ctrl.getWidth() ||
                shapesCacheBitmap.getHeight() != ctrl.getHeight())
            createShapesCacheBitmap();
    }

    private void createShapesCacheBitmap() {
        int w = mPDFView.getWidth();
        int h = mPDFView.getHeight();

        shapesCacheBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        shapesCacheCanvas = new Canvas(shapesCacheBitmap);

    }

    public void clearShapesCacheBitmap() {
        // Color 0 sets every pixel to fully transparent black.
        shapesCacheBitmap.eraseColor(0);
    }


    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        Log.d("Tool", "Scroll origins - new: " + l + " " + t + " " + oldl + " " + oldt);
        createShapesCacheBitmap();

    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {

        super.onLayout(changed, left, top, right, bottom);

        // Pending changes are applied before the cache is replaced.
        if (this instanceof MyTool.ApplyChanges) {
            ((MyTool.ApplyChanges) this).applyNotSavedChanges();
        }


        createShapesCacheBitmap();

    }

}
