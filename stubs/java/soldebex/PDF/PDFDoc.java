// Stand-in for the PDF SDK's document: a PDFBox document with the page operations, the lock and
// the modified flag the viewer and the tools use.
package soldebex.PDF;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.pdmodel.graphics.form.PDFormXObject;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotation;
import org.apache.pdfbox.util.Matrix;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import soldebex.Common.PDFNetException;
import soldebex.SDF.SDFDoc;

public class PDFDoc {
    PDDocument pd;
    /** Shared with the viewer: docLock, docLockRead and lock all use it. */
    final ReentrantReadWriteLock rw = new ReentrantReadWriteLock();
    boolean modified;
    private byte[] encrypted; // the file, kept until its password is given

    /** Passed as the progress monitor of save; always null. */
    public interface ProgressMonitor {
    }

    public PDFDoc() throws PDFNetException {
        pd = new PDDocument();
    }

    public PDFDoc(String path) throws PDFNetException {
        try {
            open(FileUtils.readFileToByteArray(new File(path)));
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    public PDFDoc(InputStream in) throws PDFNetException, IOException {
        open(IOUtils.toByteArray(in));
    }

    private void open(byte[] bytes) throws PDFNetException {
        try {
            pd = Loader.loadPDF(bytes);
        } catch (InvalidPasswordException e) {
            encrypted = bytes;
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** True while the document waits for its password. */
    public boolean isEncrypted() throws PDFNetException {
        return encrypted != null;
    }

    public boolean initStdSecurityHandler(String password) throws PDFNetException {
        if (encrypted == null) return true;
        try {
            pd = Loader.loadPDF(encrypted, password);
            // After this, saves write the file without its encryption.
            pd.setAllSecurityToBeRemoved(true);
            encrypted = null;
            return true;
        } catch (InvalidPasswordException e) {
            return false;
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** The PDFBox document behind this stand-in. */
    public PDDocument pdfbox() {
        return pd;
    }

    public SDFDoc getSDFDoc() throws PDFNetException {
        return new SDFDoc(this);
    }

    public int getPageCount() throws PDFNetException {
        return pd.getNumberOfPages();
    }

    /** Page n (1-based), or null when there is none. */
    public Page getPage(int n) throws PDFNetException {
        return n < 1 || n > pd.getNumberOfPages() ? null : new Page(this, pd.getPage(n - 1));
    }

    public PageIterator getPageIterator(int n) throws PDFNetException {
        return new PageIterator(n);
    }

    public void pageRemove(PageIterator it) throws PDFNetException {
        pd.removePage(it.index - 1);
        modified = true;
    }

    /** A new page, not yet in the document. */
    public Page pageCreate(Rect mediaBox) throws PDFNetException {
        return new Page(this, new PDPage(mediaBox.toPD()));
    }

    /** Inserts before the iterator's page; past the end it appends. */
    public void pageInsert(PageIterator where, Page page) throws PDFNetException {
        if (where.index > pd.getNumberOfPages()) pd.addPage(page.pd);
        else pd.getPages().insertBefore(page.pd, pd.getPage(Math.max(where.index, 1) - 1));
        modified = true;
    }

    public void pagePushFront(Page page) throws PDFNetException {
        pageInsert(new PageIterator(1), page);
    }

    public void pagePushBack(Page page) throws PDFNetException {
        pd.addPage(page.pd);
        modified = true;
    }

    public boolean isModified() throws PDFNetException {
        return modified;
    }

    /**
     * flags and monitor are ignored: every save writes the whole document through PDFBox.
     */
    public byte[] save(int flags, ProgressMonitor monitor) throws PDFNetException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            save(out, flags, monitor);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
        return out.toByteArray();
    }

    public void save(OutputStream out, int flags, ProgressMonitor monitor) throws PDFNetException, IOException {
        rw.readLock().lock();
        try {
            pd.save(out);
        } finally {
            rw.readLock().unlock();
        }
    }

    public void save(String path, int flags, ProgressMonitor monitor) throws PDFNetException {
        try (OutputStream out = new java.io.FileOutputStream(path)) {
            save(out, flags, monitor);
        } catch (IOException e) {
            throw new PDFNetException(e);
        }
    }

    /** Draws each annotation's normal appearance into its page's content and drops the annotations. */
    public void flattenAnnotations() throws PDFNetException {
        rw.writeLock().lock();
        try {
            for (PDPage page : pd.getPages()) {
                List<PDAnnotation> kept = new ArrayList<PDAnnotation>();
                for (PDAnnotation a : page.getAnnotations()) {
                    PDFormXObject form = a.getNormalAppearanceStream();
                    if (form == null || a.isHidden() || form.getBBox() == null) {
                        kept.add(a);
                        continue;
                    }
                    try (PDPageContentStream out = new PDPageContentStream(pd, page, PDPageContentStream.AppendMode.APPEND, true, true)) {
                        out.saveGraphicsState();
                        out.transform(Page.boxToRect(form, a.getRectangle()));
                        out.drawForm(form);
                        out.restoreGraphicsState();
                    }
                    modified = true;
                }
                page.setAnnotations(kept);
            }
        } catch (IOException e) {
            throw new PDFNetException(e);
        } finally {
            rw.writeLock().unlock();
        }
    }

    public void lock() throws PDFNetException {
        rw.writeLock().lock();
    }

    public void unlock() throws PDFNetException {
        rw.writeLock().unlock();
    }

    void close() {
        try {
            if (pd != null) pd.close();
        } catch (IOException ignored) {
        }
    }
}
