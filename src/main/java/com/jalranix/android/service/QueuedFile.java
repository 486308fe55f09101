/*
 * Immutable holder for two long identifiers and a URI string, set once in the constructor and read
 * only through getters.
 */
package com.jalranix.android.service;

public class QueuedFile {

    private long rcid, folderId;
    private String uri;

    public QueuedFile(long rcid, long folderId, String uri) {
        this.rcid = rcid;
        this.folderId = folderId;
        this.uri = uri;
    }

    public long getRcid() {
        return rcid;
    }

    public long getFolderId() {
        return folderId;
    }

    public String getUri() {
        return uri;
    }

}
