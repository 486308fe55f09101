/*
 * The file operations the engine needs: path queries, copy, delete and existence, plus open, read,
 * write, seek, size, flush and truncate on the open file.
 */
package com.renvaren.tgv.lib;

/**
 * A file system the engine reads and writes documents through (TGVFile). One file is open at a
 * time.
 */
public interface TGVSecureFS {

	/** Properties of a file; attrib bits: 1 hidden, 2 directory, 4 read-only. */
	class fileProperties {
		public long size;
		public long modificationDate;
		public long accessDate;
		public long creationDate;
		/**
		 * Bits combine; for example, 6 marks a read-only directory.
		 */
		public int attrib;
	}

	boolean isSecurePath(String path);

	String getSecurePath();

	String[] getDirectoryListing(String path);

	fileProperties getFileProperties(String path);

	boolean fileCopy(String src, String dest);

	boolean fileDelete(String path);

	boolean fileExists(String path);

	boolean fileOpen(String path, int filemode);

	boolean fileClose();

	/**
	 * The methods from here on take no path and act on the file fileOpen opened.
	 */
	int fileRead(byte[] buffer, int length);

	int fileWrite(byte[] buffer, int length);

	int fileSeek(int offset, int whence);

	int fileSize();

	boolean fileFlush();

	boolean fileTruncate(int length);
}
