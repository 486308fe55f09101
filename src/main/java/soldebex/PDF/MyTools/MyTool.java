/*
 * Base for the custom tools: it tracks whether a pinch zoom is in progress, tells stylus events
 * from others, and uses the "useSpen" preference to decide whether a touch may draw. It exposes
 * the edited annotation, its bounding box and its page so that MyToolManager can hand them from
 * one tool to the next. Each tool instance also owns a single-thread executor created in its
 * constructor.
 */
package soldebex.PDF.MyTools;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.RectF;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MotionEvent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import soldebex.PDF.Annot;
import soldebex.PDF.PDFViewCtrl;
import soldebex.PDF.Tools.Tool;

/**
 * An abstract tool class shared by the custom tools.
 * <p>
 * It tracks zooming state, detects stylus events, decides whether drawing
 * is allowed for a touch event and gives access to the annotation being
 * edited and to a single-thread executor.
 */
public abstract class MyTool extends Tool {



    /**
     * Each tool instance has its own executor; being single-threaded, it runs submitted tasks one
     * at a time in submission order.
     */
    private ExecutorService executor;

    /**
     * True from onScaleBegin or onScale until onScaleEnd.
     */
    protected boolean mIsZooming;

    protected Context ctx;

    public MyTool(PDFViewCtrl ctrl) {
		super(ctrl);
        this.ctx = ctrl.getContext();
        executor = Executors.newSingleThreadExecutor();
	}



    @Override
    public boolean onScaleBegin(float x, float y) {
        Log.d("Tool", "onScaleBegin");
        mIsZooming = true;
        // Returns false and does not call the base class; only onScale passes the event on.
        return false;
    }

    @Override
    public boolean onScale(float x, float y) {
        Log.d("Tool", "onScale");

        mIsZooming = true;
        return super.onScale(x,y);
    }



    @Override
    public boolean onScaleEnd(float x, float y) {
        Log.d("Tool", "onScaleEnd");
        mIsZooming = false;

        return false;
    }






    /**
     * Chooses the check by platform version. Release strings starting with "2.3" or "3" test fixed
     * meta-state bits, and later systems from API 14 read the tool type of the first pointer. The
     * result is true only when the pen flag is set, and on any other version both flags stay
     * false.
     */
    @SuppressLint("NewApi") public static boolean isPenEvent(MotionEvent event) {
        boolean isEraser = false;
        boolean isPen = false;

        String osVer = android.os.Build.VERSION.RELEASE;

        if (osVer.startsWith("2.3")) {
            isEraser = (event.getMetaState() & 0x400) != 0;
            isPen = (event.getMetaState() & 0x200) != 0;
        } else if (osVer.startsWith("3")) {
            isEraser = (event.getMetaState() & 0x4000000) != 0;
            isPen = (event.getMetaState() & 0x2000000) != 0;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            isEraser = event.getToolType(0) == MotionEvent.TOOL_TYPE_ERASER;
            isPen = event.getToolType(0) == MotionEvent.TOOL_TYPE_STYLUS;
        }

        if (isPen)
            return true;
        else
            return false;

    }

	
	public void setAnnotation(Annot annot) {
		this.mAnnot = annot;
	}

    public boolean isDrawingAllowed(MotionEvent e) {
        boolean res = false;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mPDFView.getContext().getApplicationContext());
        boolean spenOnly = prefs.getBoolean("useSpen", false);

        // With "useSpen" off, which is the default, every event may draw. With it on, only pen
        // events may draw, and a rejected touch makes a tool that implements ApplyChanges apply
        // its pending changes.
        if (spenOnly) {

            if (isPenEvent(e)) {
                res = true;
            }else {
                if (this instanceof ApplyChanges)
                    ((ApplyChanges) this).applyNotSavedChanges();
            }

        } else {
            res = true;
        }


        return res;
    }

    public void setAnnot(Annot mAnnot) {
        this.mAnnot = mAnnot;
    }

    public Annot getAnnot() {
        return mAnnot;
    }

    public RectF getmAnnotBBox() {
        return mAnnotBBox;
    }

    public void setmAnnotBBox(RectF mAnnotBBox) {
        this.mAnnotBBox = mAnnotBBox;
    }

    public int getmAnnotPageNum() {
        return mAnnotPageNum;
    }

    public void setmAnnotPageNum(int annotpageNum) {
        this.mAnnotPageNum = annotpageNum;
    }

    public ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Implemented by tools that hold changes not yet saved.
     */
    public interface ApplyChanges {
        /**
         * Called by MyToolManager.setTool before a mode change, by isDrawingAllowed on a rejected
         * touch, and by MySimpleShapeCreate.onLayout before its cache is rebuilt.
         */
        void applyNotSavedChanges();
    }
}
