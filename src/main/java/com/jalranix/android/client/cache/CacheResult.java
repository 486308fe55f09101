/*
 * Carries one cached response between the network layer, CacheManager and CacheDatabase: header
 * metadata, status code and length, plus the open streams and target file used while reading or
 * writing the body.
 */
package com.jalranix.android.client.cache;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * CacheResult contains the HTTP header elements and response body that are used
 * to save into the database. When retrieving items from the database, the
 * inputstream must be closed after each use.
 */
public class CacheResult {
	/**
	 * Null for general entries; when set, CacheManager sends lookup, storage and removal to the
	 * media table and uses the value as a UrlType name to locate the file.
	 */
	private String definitionSubtype;
    String definitionType;
    String definitionId;
    String lastModified;
    String etag;
    /**
     * CacheManager adds conditional request headers only when this is non-negative.
     */
    long expires;
    String mimeType;
    String encoding;
    /**
     * Status 301, 302 and 307 are stored with contentLength 0 and no body file.
     */
    int httpStatusCode;
    boolean offline;
    /**
     * Zero marks a header-only entry; CacheManager drops zero-length rows unless they are
     * redirects.
     */
    long contentLength;
    /**
     * Opened by CacheManager.getCacheResult on the body file; whoever receives the result must
     * close it.
     */
    InputStream inStream;
    /**
     * Closed by saveCacheFile before outFile's length is read, so buffered bytes are counted.
     */
    OutputStream outStream;
    /**
     * Target body file set by saveResultToCache; its length becomes contentLength on save.
     */
    File outFile;



    public CacheResult() {
    }

    /**
     * Leaves definitionSubtype, offline, streams and file at their defaults, so CacheManager
     * treats such a result as a general entry.
     */
    public CacheResult (String definitionType,
                        String definitionId,
                        String lastModified,
                        String etag,
                        long  expires,
                        String mimeType,
                        String encoding,
                        int httpStatusCode,
                        long contentLength) {
        this.definitionType = definitionType;
        this.definitionId = definitionId;
        this.lastModified = lastModified;
        this.etag = etag;
        this.expires = expires;
        this.mimeType = mimeType;
        this.encoding = encoding;
        this.httpStatusCode = httpStatusCode;
        this.contentLength = contentLength;
    }

    public String getDefinitionType() {

    	return this.definitionType;
    }

    public String getDefinitionId() {

    	return this.definitionId;
    }

    /**
     * @return the httpStatusCode
     */
    public int getHttpStatusCode() {
        return httpStatusCode;
    }

    /**
     * @param httpStatusCode the httpStatusCode to set
     */
    public void setHttpStatusCode(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    /**
     * @return the contentLength
     */
    public long getContentLength() {
        return contentLength;
    }

    public long getExpires() {
        return expires;
    }

    public String getLastModified() {
        return lastModified;
    }

    public String getETag() {
        return etag;
    }

    public String getMimeType() {
        return mimeType;
    }

    public String getEncoding() {
        return encoding;
    }

    public InputStream getInputStream() {
        return inStream;
    }

    public OutputStream getOutputStream() {
        return outStream;
    }

    /**
     * Sets the same field as setInStream below.
     */
    public void setInputStream(InputStream stream) {
        inStream = stream;
    }

    public void setEncoding(String encoding) {
        this.encoding = encoding;
    }

    public void setDefinitionType(String definitionType) {
        this.definitionType = definitionType;
    }

    public void setDefinitionId(String definitionId) {
        this.definitionId = definitionId;
    }

    public void setLastModified(String lastModified) {
        this.lastModified = lastModified;
    }

    public void setEtag(String etag) {
        this.etag = etag;
    }

    public void setExpires(long expires) {
        this.expires = expires;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }

    public void setContentLength(long contentLength) {
        this.contentLength = contentLength;
    }

    public void setInStream(InputStream inStream) {
        this.inStream = inStream;
    }

    public void setOutStream(OutputStream outStream) {
        this.outStream = outStream;
    }

    public void setOutFile(File outFile) {
        this.outFile = outFile;
    }

    public void setDefinitionSubtype(String definitionSubtype) {

    	this.definitionSubtype = definitionSubtype;
    }

    public String getDefinitionSubtype() {

    	return this.definitionSubtype;
    }
}
