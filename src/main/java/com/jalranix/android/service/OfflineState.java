/*
 * Keeps one process-wide download queue of offline items and broadcasts its changes to
 * java.util.Observable observers, with an EventType as the argument. reset rebuilds the queue from
 * a result list, keeping only items not yet usable offline and skipping the one in progress. A
 * downloader takes items in FIFO order through getNextDowloadingItem, which moves the head into
 * currentItem. pauseSync/resumeSync and stopSync/enableSync toggle the two flags that
 * isStopDownloading combines. Methods touching the queue, currentItem or the flags synchronize on
 * the instance.
 */
package com.jalranix.android.service;

import android.util.Log;

import com.jalranix.android.client.json.DataItem;
import com.jalranix.android.util.Util;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Observable;
import java.util.Set;

public class OfflineState extends Observable {

    private static final String TAG = OfflineState.class.getSimpleName();

    public enum EventType {PAUSE, RESUME, CHANGE, PROGRESS}

    /**
     * FIFO order: offerItem appends at the tail and getNextDowloadingItem polls the head.
     */
    private LinkedList<OfflineItem> offlineItems2Download = new LinkedList<OfflineItem>();
    private OfflineItem currentItem;
    /**
     * stopped is set by stopSync and cleared only by enableSync; stopDownloads is the pause flag.
     */
    private boolean running, stopDownloads, stopped;
    /**
     * Labels added through addUnableStoreOffline; each effective reset empties it.
     */
    private Set<String> unableStoreOffline = new HashSet<String>();

    private OfflineState() {
    }

    public static OfflineState getOfflineState() {
        return OfflineStateHolder.offlineState;
    }

    /**
     * The holder class is initialized on the first getOfflineState call, so the single instance is
     * built lazily and once.
     */
    private static class OfflineStateHolder {
        public static OfflineState offlineState = new OfflineState();
    }

    public synchronized void reset(List<DataItem> results) {
        // While stopped, reset neither refills the queue nor notifies observers.
        if (!stopped) {
            offlineItems2Download.clear();
            unableStoreOffline.clear();
            for (DataItem item : results) {
                if (!Util.isUsableOffline(item)) {
                    OfflineItem offlineItem = new OfflineItem(item);
                    // Equality is decided by OfflineItem.equals, so the item in progress is not
                    // queued a second time.
                    if (!offlineItem.equals(currentItem)) {
                        offlineItems2Download.add(offlineItem);
                    }
                }
            }
            if (OfflineBinder.DEBUG)
                Log.i(TAG, "Downloading files: " + offlineItems2Download.toString());
            setChanged();
            notifyObservers(EventType.CHANGE);
        }
    }

    public synchronized void offerItem(OfflineItem item) {
        if (OfflineBinder.DEBUG)
            Log.i(TAG, "OfferItem: " + item.getData().getLabel());
        offlineItems2Download.offer(item);
    }

    public synchronized int getRemainingItemsSize() {
        // Counts the in-progress item too: three queued plus one downloading gives 4.
        return offlineItems2Download.size() + (currentItem != null ? 1 : 0);
    }

    public synchronized LinkedList<OfflineItem> getRemainingItems() {
        // Hands out the live queue itself, so caller changes alter this state.
        return offlineItems2Download;
    }

    public synchronized OfflineItem getCurrentlyDownloadingItem() {
        return currentItem;
    }

    public synchronized void resetCurrentItem() {
        currentItem = null;
    }

    public synchronized OfflineItem getNextDowloadingItem() {
        // poll gives null on an empty queue, which also clears currentItem.
        currentItem = offlineItems2Download.poll();
        if (currentItem != null && OfflineBinder.DEBUG)
            Log.w(TAG, "getNextItem:" + currentItem.toString());
        // Only marks the state changed; observers hear nothing until a later notify call.
        setChanged();
        return currentItem;
    }

    public synchronized boolean isRunning() {
        return running;
    }

    public synchronized boolean isStopDownloading() {
        return stopped || stopDownloads;
    }

    public synchronized void setRunning(boolean running) {
        this.running = running;
        setChanged();
        notifyObservers(EventType.CHANGE);
    }

    public synchronized void pauseSync() {
        stopDownloads = true;
        if (OfflineBinder.DEBUG)
            Log.i(TAG, "Pause, waiting files: " + offlineItems2Download.toString());
        // The waiting items stay queued for resumeSync; only the current item is dropped.
        currentItem = null;
        setChanged();
        notifyObservers(EventType.PAUSE);
    }

    public synchronized void resumeSync() {
        stopDownloads = false;
        if (OfflineBinder.DEBUG)
            Log.i(TAG, "Downloading files: " + offlineItems2Download.toString());
        setChanged();
        notifyObservers(EventType.RESUME);
    }

    public synchronized void updateProgress() {
        setChanged();
        notifyObservers(EventType.PROGRESS);
    }

    public synchronized void notifyChange() {
        setChanged();
        notifyObservers(EventType.CHANGE);
    }

    /**
     * Unlike pauseSync, this sends no event to observers.
     */
    public synchronized void stopSync() {
        stopped = true;
        offlineItems2Download.clear();
        currentItem = null;
        if (OfflineBinder.DEBUG) Log.i(TAG, "clearAllFiles");
    }

    public synchronized void enableSync() {
        stopped = false;
    }

    public Set<String> getUnableStoreOffline() {
        return unableStoreOffline;
    }

    public void addUnableStoreOffline(String keepOfflineOnlyLabel) {
        unableStoreOffline.add(keepOfflineOnlyLabel);
    }

}
