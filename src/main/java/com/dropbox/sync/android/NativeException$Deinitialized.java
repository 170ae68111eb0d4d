package com.dropbox.sync.android;

public class NativeException$Deinitialized extends NativeException {
    public static final long serialVersionUID = 0;

    NativeException$Deinitialized(String nativeOp, String nativeMessage) {
        // Always carries the USAGE code. Only the operation and message vary.
        super(nativeOp, DbxError.USAGE, nativeMessage);
    }
}
