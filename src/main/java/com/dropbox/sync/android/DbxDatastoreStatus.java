/*
 * Unpacks the native datastore status bit set into five read-only flags and renders them as text;
 * for example, status 0x9 sets only isConnected (0x1) and hasOutgoing (0x8), so toString gives
 * "<connected, outgoing>".
 */
package com.dropbox.sync.android;

/**
 * Status of a {@link DbxDatastore}.
 */
public class DbxDatastoreStatus {
    public final boolean isConnected;
    public final boolean isDownloading;
    public final boolean isUploading;
    public final boolean hasIncoming;
    public final boolean hasOutgoing;

    DbxDatastoreStatus(int status) {
        // Each flag tests one mask bit on its own; uploading uses 0x10 while incoming and outgoing
        // use 0x4 and 0x8, so masks don't follow field order.
        isConnected = 0 != (status & 0x1);
        isDownloading = 0 != (status & 0x2);
        isUploading = 0 != (status & 0x10);
        hasIncoming = 0 != (status & 0x4);
        hasOutgoing = 0 != (status & 0x8);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append('<');
        sb.append(isConnected ? "connected" : "disconnected");
        if (isDownloading) {
            sb.append(", downloading");
        }
        if (isUploading) {
            sb.append(", uploading");
        }
        if (hasIncoming) {
            sb.append(", incoming");
        }
        if (hasOutgoing) {
            sb.append(", outgoing");
        }
        sb.append('>');
        return sb.toString();
    }
}
