/*
 * Shows PDF page thumbnails in a grid, filling each cell from a small in-memory bitmap cache, then
 * from PNG files in a per-document thumb folder, and otherwise asking a background creator to
 * render the page. getView tags each ImageView with its page number and registers it. On a cache
 * miss it starts a LoadPdfThumbsThread. That thread repeatedly scans the registered views, decodes
 * existing thumb files and posts them to the UI thread. For missing files it queues the page in
 * priorityPages and starts a PdfThumbsCreatorThread that writes the file. priorityPages is shared
 * with the creator and every access goes through priorityPagesLock.
 */
package com.jalranix.android.scribble.thumbs;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jalranix.android.scribble.R;
import com.jalranix.android.scribble.utils.Util;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.io.FileUtils;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.Page;

public class PdfThumbsAdapter extends BaseAdapter {
    private static final String TAG = "PdfThumbsAdapter";

    private FragmentActivity ctx;
    private PDFDoc pdfDoc;
    /**
     * Holds at most 24 decoded thumbnails; when full, the entry whose page is farthest from the
     * one being added is dropped.
     */
    private PageViews mPageViews;
    private int maxItemWidth = 0, maxItemHeight = 0;
    private PdfThumbsCreatorThread thumbsThread;
    private LoadPdfThumbsThread loadThumbsThread;
    private boolean forceThumbsCreation;
    /**
     * The 1-based page of the most recently bound view, passed as the start page whenever a
     * creator thread is started.
     */
    Integer pageNo = 1;
    private File thumbFolder;
    private float thumbSize;
    /**
     * Pages whose thumb file was missing when the loader looked, shared by reference with the
     * creator thread, which renders the last entry first; guarded by priorityPagesLock.
     */
    private LinkedList<Integer> priorityPages = new LinkedList<>();
    private ReentrantLock priorityPagesLock = new ReentrantLock();
    /**
     * Once false, getView no longer starts the loader and startThumbsCreatorThread no longer
     * starts a creator.
     */
    private AtomicBoolean allowThumbsCreation;

    /**
     * Every ImageView ever bound by getView; the loader only processes those whose tag still holds
     * a page number.
     */
    private CopyOnWriteArraySet<ImageView> visibleImageViews = new CopyOnWriteArraySet<ImageView>();


    public PdfThumbsAdapter(FragmentActivity context, PDFDoc pdfDoc, String fileIdentificator, String pdfThumbsDir) {
        ctx = context;
        this.pdfDoc = pdfDoc;
        mPageViews = new PageViews(24);
        thumbSize = ctx.getResources().getDimension(R.dimen.pdf_thumb_size);
        allowThumbsCreation = new AtomicBoolean(true);
        thumbFolder = Util.getPdfThumbFolderForFile(pdfThumbsDir, fileIdentificator);
        // A null pdfThumbsDir is rejected with IllegalArgumentException.
        if (pdfThumbsDir == null)
            throw new IllegalArgumentException("pdfThumbsDir cannot be empty. Must be a valid path where thumbs of pages can be saved");
    }

    /**
     * Returns 0 when there is no document or the page count cannot be read, so the grid shows
     * nothing instead of failing.
     */
    @Override
    public int getCount() {
        int count = 0;
        try {
            if (pdfDoc != null)
                count = (int) pdfDoc.getPageCount();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }

        return count;
    }

    @Override
    public Page getItem(int position) {
        Page page = null;
	    try {
            // Adapter positions are 0-based, so position 0 maps to page 1.
            page = pdfDoc.getPage(position + 1); // Pages are numbered 1...N
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
        return page;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Binds a cell to page position+1, reusing convertView when given, and sets the bitmap only
     * from memory; file loading and rendering happen on the background threads.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.d(TAG, "getting view for position: " + position);
        pageNo = position + 1;

        RelativeLayout layout;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (RelativeLayout) inflater.inflate(R.layout.pdf_index_view_item, null, false);
        } else {
            layout = (RelativeLayout) convertView;
        }

        ImageView imgView = (ImageView) layout.findViewById(R.id.image_view);

        // A recycled view still carries the page it showed before; that page is dropped from the
        // priority queue because no cell is waiting for it any more.
        Integer imgPageNo = null;
        if(imgView.getTag() != null)
            imgPageNo = (Integer) imgView.getTag();
        if(imgPageNo != null) {
            priorityPagesLock.lock();
            try {
                priorityPages.remove(imgPageNo);
                Log.d(TAG, "priority pages size = " + priorityPages.size());
            } finally {
                priorityPagesLock.unlock();
            }
        }
        // The tag is the link the loader uses to decide which page this view needs; the loader
        // clears it once the bitmap is set.
        imgView.setTag(pageNo);

        TextView txtView = (TextView) layout.findViewById(R.id.page_number);
        txtView.setText(Integer.toString(pageNo));

        if(!visibleImageViews.contains(imgView)) {
            visibleImageViews.add(imgView);
        }

        // Only a memory hit is used here; a recycled bitmap counts as a miss and falls through to
        // loading.
        PageView pv = mPageViews.getPageView(pageNo);

        // Sizing runs only while maxItemWidth is 0, so normally just for the first bound page, or
        // again after resetMaxWidth.
        if (maxItemWidth == 0) {
            initThumbSize(position, parent);
        }

        // A memory hit means no rendering is needed, so the page is also removed from the priority
        // queue.
        if (pv != null && !pv.mBmp.isRecycled())  {
            Log.d(TAG, "setting image from memory cache: pageNo=" + pageNo);
            imgView.setImageBitmap(pv.mBmp);
            priorityPagesLock.lock();
            try {
                Log.d("PdfThumsCreator", "before priority queue: " + priorityPages.size());
                priorityPages.remove(pageNo);
                Log.d("PdfThumsCreator", "after priority queue: " + priorityPages.size());
            } finally {
                priorityPagesLock.unlock();
            }
        } else {
            // The empty cell is given the largest known thumb size so the grid layout does not
            // jump when the bitmap arrives.
            imgView.setMinimumWidth(maxItemWidth);
            imgView.setMinimumHeight(maxItemHeight);
            imgView.setImageBitmap(null);
            if(allowThumbsCreation.get()) {
                Log.e(TAG, "start thumbsLoaderThread with view");
                startThumbsLoaderThread(parent);
            }
        }
        return layout;
    }

    /**
     * Fits the page into a thumbSize square while keeping its aspect ratio. Example: thumbSize 200
     * and a 612x792 page give ratio 0.7727, so the result is 154x200. The grid's column width is
     * raised to the widest size seen.
     */
    private void initThumbSize(int position, ViewGroup parent) {
        PDFDoc doc = pdfDoc;
        try {
            Page pg = doc.getPage(position + 1);
            int thumbW, thumbH;
            double pageWidth = pg.getPageWidth();
            double pageHeight = pg.getPageHeight();
            // The longer side gets the full thumbSize; a square page takes the else branch and
            // becomes thumbSize by thumbSize.
            if (pageWidth < pageHeight) {
                double ar = pageWidth / pageHeight;
                thumbW = (int) (thumbSize * ar);
                thumbH = (int) thumbSize;
            } else {
                double ar = pageHeight / pageWidth;
                thumbW = (int) thumbSize;
                thumbH = (int) (thumbSize * ar);
            }

            maxItemWidth = Math.max(thumbW, maxItemWidth);
            maxItemHeight = Math.max(thumbH, maxItemHeight);

            // Column width can only be adjusted when the parent is a GridView; other parents just
            // record the maxima.
            if(parent instanceof GridView) {
                GridView gv = (GridView) parent;
                gv.setColumnWidth(maxItemWidth);
            }
        } catch (PDFNetException e) {
            Log.e(TAG, "" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Removes thumb for the page and notifies that dataset has been changed
     */
    public void invalidatePage(int pageNo) {
        // The memory entry and the thumb file are both removed, so the next bind falls through to
        // loading and re-rendering.
        mPageViews.remove(pageNo);
        File thumb = Util.getPdfThumbFile(thumbFolder, Integer.toString(pageNo));
        if (thumb != null)
            thumb.delete();
        notifyDataSetChanged();
    }

    /**
     * Removes thumbs for all pages >= pageNo and notifies that dataset has been changed
     */
    public void invalidatePagesFrom(int pageNo) {
        // Clears memory entries from pageNo up to the current page count; pages above the count
        // are left alone.
        int i;
        for (i = pageNo; i <= getCount(); i++) {
            mPageViews.remove(i);
        }

        Log.d(TAG, "Removing all pages >= " + pageNo + " from file cache");
        if (thumbFolder != null && thumbFolder.exists()) {
            // For pageNo 1 or less (discardOldThumbnails passes 0), the whole thumb folder is
            // deleted instead of deleting file by file.
            if (pageNo <= 1) {
                try {
                    FileUtils.deleteDirectory(thumbFolder);
                } catch (IOException e) {
                    Log.e(TAG, "" + e.getMessage());
                    e.printStackTrace();
                }
            } else {
                for (i = pageNo; i <= getCount(); i++) {
                    File f = Util.getPdfThumbFile(thumbFolder, Integer.toString(i));
                    if (f != null && f.exists())
                        f.delete();
                }
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Resets only the width, which makes the next getView recompute the thumb size and column
     * width.
     */
    public void resetMaxWidth() {
        maxItemWidth = 0;
    }

    public int getMaxItemWidth() {
        return maxItemWidth;
    }

    /**
     * Synchronized so that two loader passes cannot both see no live creator and start two. A new
     * creator is made only when none exists or the previous one has terminated, and it starts at
     * the last bound page. The running or just-started thread is returned, or null if none was
     * ever started.
     */
    public synchronized PdfThumbsCreatorThread startThumbsCreatorThread() {
        if (allowThumbsCreation.get() && (thumbsThread == null || thumbsThread.getState() == Thread.State.TERMINATED)) {
            thumbsThread = new PdfThumbsCreatorThread(thumbFolder, pdfDoc, thumbSize, pageNo, forceThumbsCreation, priorityPages, priorityPagesLock);
            thumbsThread.start();
        }
        return thumbsThread;
    }

    /**
     * Starts a loader only when none is running. An older loader that is still running keeps its
     * own GridView reference.
     */
    public synchronized void startThumbsLoaderThread(ViewGroup parent) {
        if (loadThumbsThread == null || loadThumbsThread.getState() == Thread.State.TERMINATED) {
            loadThumbsThread = new LoadPdfThumbsThread(parent);
            loadThumbsThread.start();
        }
    }

    /**
     * Signals the loader and creator to stop at their next loop check. The creator reference is
     * cleared so a later startThumbsCreatorThread makes a new one.
     */
    public void stopThumbCreatorThread() {
        if (loadThumbsThread != null)
            loadThumbsThread.setStopFlag(true);

        if (thumbsThread != null) {
            thumbsThread.stopThread();
            thumbsThread = null;
        }
    }

    public boolean isForceThumbsCreation() {
        return forceThumbsCreation;
    }

    public void setForceThumbsCreation(boolean force) {
        forceThumbsCreation = force;
    }

    /**
     * Orders cache entries by page number, so the TreeSet treats two entries with the same page as
     * equal.
     */
    class ViewCompare implements Comparator<PageView> {
        public int compare(PageView p1, PageView p2) {
            return p1.mPageNum - p2.mPageNum;
        }
    }

    class PageViews {
        int mCapacity;
        TreeSet<PageView> mSet;

        public PageViews(int capacity) {
            mCapacity = capacity;
            mSet = new TreeSet<PageView>(new ViewCompare());
        }

        public boolean hasPage(PageView pv) {
            return mSet.contains(pv);
        }

        /**
         * Returns the cached entry for page pn, or null when there is none.
         */
        public synchronized PageView getPageView(int pn) {
            PageView pv;

            if (mSet.isEmpty()) {
                pv = null;
            } else {
                pv = findPageView(pn);
                if (pv == null || pv.mPageNum != pn)
                    pv = null;
            }

            return pv;
        }

        public synchronized void clear() {
            mSet.clear();
        }

        /**
         * Walks the set in page order and returns the first entry whose page equals pn, or null.
         */
        private synchronized PageView findPageView(int pn) {
            PageView pv = null, v;
            int i;
            Iterator<PageView> itr;

            for (i = 0, itr = mSet.iterator(); itr.hasNext(); ) {
                v = itr.next();
                if (i == 0 && v.mPageNum == pn) {
                    pv = v;
                    break;
                }
            }

            return pv;
        }

        /**
         * Because equality is by page number, adding a page already cached keeps the old bitmap
         * and ignores the new one.
         */
        public synchronized void add(PageView pv) {
            if (!mSet.contains(pv)) {
                if (mSet.size() == mCapacity) {
                    int pn_dif, max_pn_dif;
                    PageView p, max_pv;
                    Iterator<PageView> itr;

                    // evict the cached page farthest from the one being added
                    for (itr = mSet.iterator(), max_pn_dif = 0, max_pv = null; itr.hasNext(); ) {
                        p = itr.next();
                        // Absolute page distance to the incoming page; only a strictly larger
                        // distance replaces the candidate, so ties keep the lower page. Example:
                        // cache holds pages 1–24 and page 40 arrives; page 1 (distance 39) is
                        // evicted.
                        pn_dif = pv.mPageNum - p.mPageNum;
                        if (pn_dif < 0) pn_dif = -pn_dif;
                        if (pn_dif > max_pn_dif) {
                            max_pn_dif = pn_dif;
                            max_pv = p;
                        }
                    }

                    mSet.remove(max_pv);
                    mSet.add(pv);
                } else {
                    mSet.add(pv);
                }
            }
        }

        public synchronized void remove(int pn) {
            PageView pv = findPageView(pn);
            if (pv != null)
                mSet.remove(pv);
        }
    }

    /**
     * A page number paired with its decoded thumbnail; the no-arg and number-only forms leave the
     * bitmap null.
     */
    class PageView {
        public PageView() {
            mPageNum = 0;
        }

        public PageView(int pn) {
            mPageNum = pn;
        }

        public PageView(int pn, Bitmap bmp) {
            mPageNum = pn;
            mBmp = bmp;
        }

        public int mPageNum;
        public Bitmap mBmp;
    }

    /**
     * Repeats passes over the visible views until a pass finds none still tagged, or until
     * stopped.
     */
    class LoadPdfThumbsThread extends Thread {

        /**
         * A weak reference so a finished grid can still be collected; it is null when the parent
         * was not a GridView.
         */
        private WeakReference<GridView> wrGridView;
        private int oldMaxWidth;
        private AtomicBoolean stop;

        public LoadPdfThumbsThread(ViewGroup parent) {
            if(parent instanceof GridView)
                this.wrGridView = new WeakReference<GridView>((GridView) parent);
            stop = new AtomicBoolean(false);
        }

        public synchronized void setStopFlag(boolean b) {
            stop.set(b);
            Log.d(TAG, "Setting stop flag for PDFThumbsLoader thread");
            Thread.yield();
        }

        @Override
        public void run() {
            Log.d(TAG, "Starting PDFThumbsLoader thread");
            super.run();
            // The stop flag is read only between passes, so a pass in progress always runs to its
            // end.
            while (!stop.get()) {
                int processedImagesCount = 0;
                for (final ImageView view : visibleImageViews) {
                    Integer pageNo = null;
                    if (view.getTag() != null)
                        pageNo = (Integer) view.getTag();

                    if (pageNo != null) {
                        processedImagesCount++;
                        Bitmap b = null;
                        File thumbFile = Util.getPdfThumbFile(thumbFolder, Integer.toString(pageNo));
                        if (thumbFile != null && thumbFile.exists()) {
                            try {
                                b = BitmapFactory.decodeFile(thumbFile.getAbsolutePath());
                            } catch (OutOfMemoryError e) {
                                Log.e(TAG, "OutOfMemoryError while decoding pdf thumb for page: " + pageNo + " " + e.getMessage());
                                stop.set(true);
                                continue;
                            }
                        }
                        if (b != null) {
                            final Bitmap bm = b;
                            final Integer fpageNo = pageNo;
                            // Saved so the posted runnable can tell whether this thumb widened the
                            // grid; the field is shared by all posts from this thread.
                            oldMaxWidth = maxItemWidth;
                            maxItemWidth = Math.max(b.getWidth(), maxItemWidth);
                            maxItemHeight = Math.max(b.getHeight(), maxItemHeight);
                            mPageViews.add(new PageView(pageNo, b));
                            ctx.runOnUiThread(new Runnable() {
                                public void run() {
                                    Integer pagePos = null;
                                    if (view.getTag() != null)
                                        pagePos = (Integer) view.getTag();
                                    // The view may have been rebound to another page before this
                                    // ran, so the bitmap is set only if its tag still matches.
                                    if (pagePos != null && pagePos.equals(fpageNo)) {
                                        Log.d(TAG, "setting image from file cache: pageNo=" + String.valueOf(fpageNo));
                                        view.setImageBitmap(bm);
                                        // Clearing the tag is what removes this view from the
                                        // loader's work; once all tags are null,
                                        // processedImagesCount stays 0.
                                        view.setTag(null);
                                        if (oldMaxWidth != maxItemWidth) {
                                            GridView gv = wrGridView.get();
                                            if (gv != null)
                                                gv.setColumnWidth(maxItemWidth);
                                        }
                                    }
                                    // The page is removed from the queue even when the view was
                                    // rebound, because its file now exists.
                                    priorityPagesLock.lock();
                                    try {
                                        Log.d("PdfThumsCreator", "before priority queue: " + priorityPages.size());
                                        priorityPages.remove(fpageNo);
                                        Log.d("PdfThumsCreator", "after priority queue: " + priorityPages.size());
                                    } finally {
                                        priorityPagesLock.unlock();
                                    }
                                }
                            });
                        } else {
                            // A page already queued is not added twice; the creator picks the
                            // newest request first.
                            if(!this.stop.get()) {
                                priorityPagesLock.lock();
                                try {
                                    if (!priorityPages.contains(pageNo)) {
                                        priorityPages.add(pageNo);
                                        Log.d(TAG, "priority pages size = " + priorityPages.size());
                                    }
                                } finally {
                                    priorityPagesLock.unlock();
                                }
                                // This is a no-op while a creator is alive; yielding gives the
                                // creator a chance to run between files.
                                startThumbsCreatorThread();
                                Thread.yield();
                            }
                        }
                    }
                }
                // No view still held a page tag, so every cell has its bitmap and the loader ends.
                if(processedImagesCount == 0) {
                    Log.d(TAG, "All imageViews now have bitmap set");
                    this.stop.set(true);
                }
            }
            Log.i(TAG, "Finishing PDFThumbsLoader thread");
        }
    }

    /**
     * Stops both threads and blocks future ones by clearing allowThumbsCreation; with invalid
     * true, the whole thumb folder and the cached pages are dropped.
     */
    public synchronized void discardOldThumbnails(boolean invalid){
        Log.i(TAG, "discardOldThumbnails");
        allowThumbsCreation.set(false);
        stopThumbCreatorThread();
        if(invalid) {
            invalidatePagesFrom(0);
        }
    }
}
