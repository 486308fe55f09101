/*
 * Renders PDF pages into PNG thumbnail files named by page number, on a background thread. The
 * document stays locked for the whole run. Pages requested through the shared priority list come
 * first, newest request first. When the list is empty, the thread works outward from the start
 * page, alternating one page after and one before, within 20 pages on each side. It ends when both
 * sides are used up, on an out-of-memory or I/O error, or when stopThread is called.
 */
package com.jalranix.android.scribble.thumbs;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

import soldebex.Common.PDFNetException;
import soldebex.PDF.PDFDoc;
import soldebex.PDF.PDFDraw;
import soldebex.PDF.Page;

public class PdfThumbsCreatorThread extends Thread {
    PDFDoc pdfDoc;
    File thumbFolder;
    float thumbSize;
    int startPage;
    boolean recreate;
    private LinkedList<Integer> priorityPages;
    AtomicBoolean stop;
    private PDFDraw pdfDraw;
    /**
     * Maximum distance from startPage rendered when no priority pages are pending.
     */
    private static final int bias = 20;
    private ReentrantLock priorityPagesLock;

    /**
     * priorityPages and priorityPagesLock are the adapter's own objects, so requests added after
     * the thread starts are still seen.
     */
    public PdfThumbsCreatorThread(File pdfThumbsDir, PDFDoc doc, float dimension, int generateFromPage, boolean forceRecreate, LinkedList<Integer> priorityPages, ReentrantLock priorityPagesLock) {
        this.pdfDoc = doc;
        this.thumbFolder = pdfThumbsDir;
        this.thumbSize = dimension;
        this.startPage = generateFromPage;
        this.recreate = forceRecreate;
        this.priorityPages = priorityPages;
        this.priorityPagesLock = priorityPagesLock;
        stop = new AtomicBoolean(false);
        try {
            pdfDraw = new PDFDraw();
        } catch (PDFNetException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void run() {
        try {
            Log.i("PdfThumbsCreator", "Starting pdf thumbs creation thread with forceRecreate=" + recreate);
            // Holds the document lock for the entire run, released in the finally block even when
            // rendering fails.
            pdfDoc.lock();
            int pageCount = pdfDoc.getPageCount();
            // Both cursors skip startPage itself; that page is rendered only if it is queued as a
            // priority page.
            int nextPage = startPage + 1;
            int prevPage = startPage - 1;
            while (!stop.get()) {
                Integer priorityPage = null;
                priorityPagesLock.lock();
                try {
                    if (priorityPages.size() > 0)
                        priorityPage = priorityPages.get(priorityPages.size() - 1);
                    Log.d("PdfThumsCreator", "Taking page from priority queue: " + (priorityPage == null ? "-" : priorityPage) + " queue size: " + priorityPages.size());
                } finally {
                    priorityPagesLock.unlock();
                }
                if (priorityPage != null) {
                    try {
                        createPdfThumbForPage(priorityPage);
                    } catch (OutOfMemoryError e) {
                        Log.e("PdfThumbsCreator", "OOME: creating page" + priorityPage);
                        stop.set(true);
                        continue;
                    }
                    priorityPagesLock.lock();
                    try {
                        Log.d("PdfThumsCreator", "before priority queue: " + priorityPages.size());
                        priorityPages.remove(priorityPage);
                        Log.d("PdfThumsCreator", "after priority queue: " + priorityPages.size());
                    } finally {
                        priorityPagesLock.unlock();
                    }
                } else {
                    // one page after the start page, then one before it, within the bias range
                    if (nextPage <= pageCount && nextPage <= startPage + bias) {
                        try {
                            createPdfThumbForPage(nextPage);
                        } catch (OutOfMemoryError e) {
                            Log.e("PdfThumbsCreator", "OOME: creating page" + nextPage);
                            break;
                        } finally {
                            // Advances even when rendering fails, so a bad page is not retried by
                            // this thread.
                            nextPage++;
                        }
                    }
                    // The thread stops once pages on both sides of startPage run out, even if
                    // priority requests remain.
                    if (prevPage < 1 || prevPage < startPage - bias) {
                        // Example: startPage 5 with 100 pages gives pages 6..25 ascending and 4..1
                        // descending; once prevPage hits 0, only nextPage advances until it passes
                        // 25, then the loop breaks.
                        if (nextPage > pageCount || nextPage > startPage + bias) {
                            break;
                        }
                        continue;
                    }
                    try {
                        createPdfThumbForPage(prevPage);
                    } catch (OutOfMemoryError e) {
                        Log.e("PdfThumbsCreator", "OOME: creating page" + prevPage);
                        break;
                    } finally {
                        // Moves one page further below the start after each attempt, whether it
                        // succeeded or not.
                        prevPage--;
                    }
                }
            }

        } catch (PDFNetException e) {
            Log.e("PdfThumbsCreator", "" + e.getMessage());
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            Log.e("PdfThumbsCreator", "" + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Log.e("PdfThumbsCreator", "" + e.getMessage());
            e.printStackTrace();
        } finally {
            try {
                pdfDoc.unlock();
            } catch (PDFNetException e) {
                Log.e("PdfThumbsCreator", "" + e.getMessage());
                e.printStackTrace();
            }
        }
        Log.i("PdfThumbsCreator", "Thumbs creation thread finished");
    }

    /**
     * Writes the thumb for pageNo unless the file already exists and recreate is false. Pages the
     * document does not return are skipped.
     */
    private void createPdfThumbForPage(int pageNo) throws PDFNetException, IOException {
        File f = new File(thumbFolder, Integer.toString(pageNo));
        if (f == null || !f.exists() || this.recreate) {
            Log.i("PdfThumbsCreator", "Creating thumbnail page: " + pageNo);

            Page pg = pdfDoc.getPage(pageNo);

            if (pg != null) {
                int thumbW, thumbH;
                double pageWidth = pg.getPageWidth();
                double pageHeight = pg.getPageHeight();
                // Same aspect-preserving fit as the adapter's initThumbSize, so saved thumbs match
                // the cell size computed there.
                if (pageWidth < pageHeight) {
                    double ar = pageWidth / pageHeight;
                    thumbW = (int) (thumbSize * ar);
                    thumbH = (int) thumbSize;
                } else {
                    double ar = pageHeight / pageWidth;
                    thumbW = (int) thumbSize;
                    thumbH = (int) (thumbSize * ar);
                }

                pdfDraw.setImageSize(thumbW, thumbH, true);
                Bitmap b = pdfDraw.getBitmap(pg);

                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                // PNG is lossless, so the quality argument of 70 has no effect; the bitmap is
                // recycled once its bytes are captured.
                b.compress(Bitmap.CompressFormat.PNG, 70, bytes);
                b.recycle();

                f.createNewFile();

                FileOutputStream fo = new FileOutputStream(f);
                fo.write(bytes.toByteArray());

                fo.close();
            }
        }
    }

    /**
     * Only sets the flag; the page being rendered finishes, and the loop exits at its next check.
     */
    public void stopThread() {
        this.stop.set(true);
        Log.i(PdfThumbsCreatorThread.class.getSimpleName(), "stopThread");
    }
}
