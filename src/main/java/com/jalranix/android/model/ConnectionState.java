/*
 * Holds the device's current network type and subtype and whether a data connection is up, and
 * publishes changes to java.util.Observable observers. initConnectionState seeds the fields from
 * the platform ConnectivityManager without notifying anyone. Later updates come through
 * setDataConnectionAvailable or setConnectionType, which notify. The plain type and subtype
 * setters change fields silently and are not synchronized.
 */
package com.jalranix.android.model;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import java.util.Observable;

public class ConnectionState extends java.util.Observable {

    /**
     * Starts as Wi-Fi until initConnectionState or setConnectionType reports the active network.
     */
    private int networkType = ConnectivityManager.TYPE_WIFI;

    private int networkSubType = 0;

    private boolean dataConnectionAvailable;

    public synchronized boolean isDataConnectionAvailable() {
        return this.dataConnectionAvailable;
    }

    /**
     * Notifies observers on every call, even when the value is unchanged.
     */
    public synchronized void setDataConnectionAvailable(boolean availability) {
        this.dataConnectionAvailable = availability;
        this.setChanged();
        this.notifyObservers();
    }

    public int getNetworkType() {
        return this.networkType;
    }

    public void setNetworkType(int networkType) {
        this.networkType = networkType;
    }

    public int getNetworkSubType() {
        return this.networkSubType;
    }

    public void setNetworkSubType(int networkSubType) {
        this.networkSubType = networkSubType;
    }

    /**
     * Reporting a connection type implies the connection is up, so availability is forced to true.
     * Observers are notified once, and only if type, subtype or availability actually changed.
     * Example: already available on Wi-Fi subtype 0, a call with those same values notifies no
     * one.
     */
    public synchronized void setConnectionType(int networkType, int networkSubType) {

        boolean isChanged = false;

        if (this.networkType != networkType) {
            this.networkType = networkType;
            isChanged = true;
        }

        if (this.networkSubType != networkSubType) {
            this.networkSubType = networkSubType;
            isChanged = true;
        }

        if (this.dataConnectionAvailable == false) {
            this.dataConnectionAvailable = true;
            isChanged = true;
        }

        if (isChanged) {
            this.setChanged();
            this.notifyObservers();
        }
    }

    /**
     * When the active network is not connected, type and subtype keep their previous values. An
     * exception is logged, and the earlier availability is returned unchanged.
     */
    public boolean initConnectionState(Context ctx) {
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm.getActiveNetworkInfo();
            if (info != null) {
                this.dataConnectionAvailable = info.isConnected();
                if(this.dataConnectionAvailable) {
                    this.networkType = info.getType(); 
                    this.networkSubType = info.getSubtype();
                }
            } else {
                this.dataConnectionAvailable = false;
            }
        } catch (Exception e) {
            Log.d("ConnectionState",
                "Could not determine current connection state. " + e.getMessage());
        }

        return this.dataConnectionAvailable;
    }

}
