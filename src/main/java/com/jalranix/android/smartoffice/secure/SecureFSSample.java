/*
 * Implements the TGVSecureFS callbacks on plain java.io files: a prefix test for secure paths,
 * directory listing, metadata, copy and delete, plus a one-file handle API. fileOpen stores a
 * RandomAccessFile in a shared field that the read, write, seek, size, flush, truncate and close
 * calls all use. Those calls therefore act on the file from the latest successful fileOpen and
 * fail before one. Most methods catch exceptions and report failure as false, -1 or null instead
 * of throwing.
 */
package com.jalranix.android.smartoffice.secure;

import android.util.Log;

import com.renvaren.tgv.lib.TGVSecureFS;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

@SuppressWarnings("UnusedDeclaration")
public class SecureFSSample implements TGVSecureFS {

    private static final String TAG = "SecureFSSampleSecureFS";

    /**
     * Compared against absolute paths in isSecurePath; the String constructor replaces it.
     */
    private String securePrefix = "/mnt/sdcard/securee/";
    private String filePath = null;
    /**
     * Only one handle exists; each successful fileOpen overwrites it.
     */
    private RandomAccessFile file = null;

    public SecureFSSample() {
        //empty
    }

    public SecureFSSample(String path) {
        this.securePrefix = path;
    }

    @Override
    public boolean isSecurePath(String path) {
        boolean bSecure = false;
        try {
            File filePath = new File(path);
            // Plain string prefix test: with prefix "/s/", "/s/a.doc" matches but "/s/" itself
            // does not, because getAbsolutePath drops the trailing slash. Relative paths resolve
            // against the working directory first.
            if (filePath.getAbsolutePath().startsWith(securePrefix)) {
                bSecure = true;
            }
        } catch (NullPointerException e) {
            //ignore
        }
        return bSecure;
    }

    @Override
    public String getSecurePath() {
        return securePrefix;
    }

    @Override
    public String[] getDirectoryListing(String path) {
        String[] files = null;
        try {
            File dir = new File(path);
            if (dir.isDirectory()) {
                files = dir.list();
            }
        } catch (NullPointerException e) {
            //ignore
        }
        // Null for a null path or a non-directory; an empty directory gives an empty array.
        return files;
    }

    @Override
    public fileProperties getFileProperties(String path) {
        Log.w(TAG, "getFileProperties" + path);
        fileProperties props = null;
        try {
            File file = new File(path);
            if (file.exists()) {
                props = new fileProperties();
                props.size = file.length();
                props.modificationDate = file.lastModified();
                //Needs actual date format
                props.accessDate = 0;
                props.creationDate = 0;
                // attribute bits: 1 hidden, 2 directory, 4 read-only
                props.attrib = 0;
                if (file.isHidden()) {
                    props.attrib |= 1;
                }
                if (file.isDirectory()) {
                    props.attrib |= 2;
                }
                if (!file.canWrite()) {
                    props.attrib |= 4;
                }
            }
        } catch (NullPointerException e) {
            //ignore
        }
        return props;
    }

    @Override
    public boolean fileCopy(String src, String dest) {
        boolean bCloned = false;
        FileChannel f1 = null;
        FileChannel f2 = null;
        try {
            File source = new File(src);
            File destination = new File(dest);
            if (!destination.exists()) {
                // FileOutputStream truncates an existing destination, so no old tail survives the
                // copy.
                destination.createNewFile();
            }
            f1 = new FileInputStream(source).getChannel();
            f2 = new FileOutputStream(destination).getChannel();
            // Copies f1.size() bytes starting at destination offset 0; success means this call
            // returned without throwing.
            f2.transferFrom(f1, 0, f1.size());
            bCloned = true;
        } catch (Exception err) {
            //ignore
        }
        // Both channels are closed whatever the copy outcome, and close errors do not change the
        // result.
        try {
            if (f1 != null) {
                f1.close();
            }
            if (f2 != null) {
                f2.close();
            }
        } catch (Exception err) {
            //ignore
        }
        return bCloned;
    }

    @Override
    public boolean fileDelete(String path) {
        boolean bDeleted = false;
        File file = new File(path);
        // A missing file counts as deleted, so deleting twice returns true both times.
        if (!file.exists()) {
            bDeleted = true;
        } else {
            bDeleted = file.delete();
        }
        return bDeleted;
    }

    public boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    public boolean fileOpen(String path, int filemode) {
        boolean bOpened = false;
        Log.w(TAG, "fileOpen" + path);
        // Recorded even when the open fails.
        filePath = path;
        File fh = new File(path); // get file info
        // A missing file proceeds only with bit 64 set; otherwise the method returns false and
        // leaves the handle as it was.
        if ((filemode & 64) != 0 || fh.exists()) { // Check if ok to proceed
            // It`s ok to proceed
            try {
                // Bit 2 wins over bit 1, so mode 3 opens "rw", which creates the file if missing.
                if ((filemode & 2) != 0) {  // Create file
                    file = new RandomAccessFile(fh, "rw");
                    bOpened = true;
                } else {
                    // Only an exact 0 is read-only; mode 64 alone matches no branch and returns
                    // false.
                    if (filemode == 0) {    // Read only
                        file = new RandomAccessFile(fh, "r");
                        bOpened = true;
                    } else {
                        if ((filemode & 1) != 0) {
                            file = new RandomAccessFile(fh, "rw");  // Read/write
                            bOpened = true;
                        }
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
        return bOpened;
    }

    public boolean fileClose() {
        boolean bClosed = false;
        try {
            // Before any open, file is null and the resulting exception gives false.
            file.close();
            bClosed = true;
        } catch (Exception e) {
            //ignore
        }
        return bClosed;
    }

    public int fileRead(byte[] buffer, int length) {
        int count = -1;
        try {
            count = file.read(buffer, 0, length);
            // End of file becomes 0, so -1 here means only an exception, including no open file.
            if (count == -1) {
                count = 0;
            }
        } catch (Exception e) {
            //ignore
        }
        return count;
    }

    public int fileWrite(byte[] buffer, int length) {
        try {
            file.write(buffer, 0, length);
        } catch (Exception e) {
            // RandomAccessFile.write writes every byte or throws, so success returns the full
            // length.
            length = -1;
        }
        return length;
    }

    public int fileSeek(int offset, int whence) {
        int position = -1;

        // whence: 0 from start, 1 from current position, 2 from end
        switch (whence) {
            case 0:
                // Example for whence 2: size 100 and offset -10 give 90, and the pointer moves to
                // 90.
                position = offset;
                break;
            case 1:
                try {
                    position = (int) file.getFilePointer() + offset;
                } catch (Exception e) {
                    // position stays -1, so no seek is attempted.
                    break;
                }
                break;
            case 2:
                position = fileSize() + offset;
                break;
            default:
                position = -1;
                break;
        }
        // A computed -1 counts as failure with no seek; other negative targets make seek throw and
        // also return -1.
        if (position != -1) {
            try {
                file.seek(position);
            } catch (Exception e) {
                position = -1;
            }
        }
        return position;
    }

    public int fileSize() {
        int size = -1;
        try {
            size = (int) file.length();
        } catch (Exception e) {
            //ignore
        }
        return size;
    }

    public boolean fileFlush() {
        boolean bFlushed = false;
        try {
            FileDescriptor fDescriptor = file.getFD();
            // sync pushes data written through this descriptor to the storage device.
            fDescriptor.sync();
            bFlushed = true;
        } catch (Exception e) {
            //ignore
        }
        return bFlushed;
    }

    public boolean fileTruncate(int length) {
        boolean bTruncated = false;
        try {
            // setLength shrinks or extends the file, and pulls the pointer back if it was past the
            // new end.
            file.setLength((long) length);
            bTruncated = true;
        } catch (Exception e) {
            //ignore
        }
        return bTruncated;
    }
}
