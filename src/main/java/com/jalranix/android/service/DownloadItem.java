/*
 * Pairs a Model with byte counts that same-package code sets, to report download progress.
 */
package com.jalranix.android.service;

import com.jalranix.android.model.Model;

public class DownloadItem {
    Model model;

    long size;

    long sizeFinished;

    public DownloadItem(Model model) {
        this.model = model;
    }

    public Model getModel() {
        return model;
    }

    public long getProgress() {
        // Truncated percent: 30 of 120 gives 25; size must be nonzero.
        return (sizeFinished * 100 / size);
    }
}
