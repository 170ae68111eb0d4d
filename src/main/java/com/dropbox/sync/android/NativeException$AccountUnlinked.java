package com.dropbox.sync.android;

public class NativeException$AccountUnlinked extends NativeException {
    public static final long serialVersionUID = 0;

    NativeException$AccountUnlinked(String nativeOp, String nativeMessage) {
        // Always carries the AUTH code. Only the operation and message vary.
        super(nativeOp, DbxError.AUTH, nativeMessage);
    }
}
