/*
 * Wraps a TGVSecureFS and passes each call to it unchanged, returning its result as is. The
 * wrapper keeps no state of its own. Because the constructor rejects null, every method can
 * delegate without a null test, and a missing registration shows up when the wrapper is built
 * rather than on the first file call.
 */
package com.renvaren.tgv.lib;

/**
 * The registered file system as TGVFile uses it; made from no file system, it throws.
 */
public final class TGVFileSecure implements TGVSecureFS {

	private final TGVSecureFS fs;

	public TGVFileSecure(TGVSecureFS fs) {
		// An unchecked TGVRuntimeException, so callers do not have to declare it.
		if (fs == null) {
			throw new TGVRuntimeException("No secure file system registered");
		}
		this.fs = fs;
	}

	public boolean isSecurePath(String path) {
		return fs.isSecurePath(path);
	}

	public String getSecurePath() {
		return fs.getSecurePath();
	}

	public String[] getDirectoryListing(String path) {
		return fs.getDirectoryListing(path);
	}

	public fileProperties getFileProperties(String path) {
		return fs.getFileProperties(path);
	}

	public boolean fileCopy(String src, String dest) {
		return fs.fileCopy(src, dest);
	}

	public boolean fileDelete(String path) {
		return fs.fileDelete(path);
	}

	public boolean fileExists(String path) {
		return fs.fileExists(path);
	}

	/**
	 * The methods below without a path act on the file this call opened, until fileClose.
	 */
	public boolean fileOpen(String path, int filemode) {
		return fs.fileOpen(path, filemode);
	}

	public boolean fileClose() {
		return fs.fileClose();
	}

	public int fileRead(byte[] buffer, int length) {
		return fs.fileRead(buffer, length);
	}

	public int fileWrite(byte[] buffer, int length) {
		return fs.fileWrite(buffer, length);
	}

	public int fileSeek(int offset, int whence) {
		return fs.fileSeek(offset, whence);
	}

	public int fileSize() {
		return fs.fileSize();
	}

	public boolean fileFlush() {
		return fs.fileFlush();
	}

	public boolean fileTruncate(int length) {
		return fs.fileTruncate(length);
	}
}
