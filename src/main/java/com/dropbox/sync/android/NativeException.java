/*
 * Checked exception for failures reported by native code, carrying the native operation name, the
 * native error code and the native message. Both public constructors build a readable message from
 * those parts and log it at debug level through the global logger. The static helpers turn a
 * native failure into either a datastore-specific unchecked exception or a rethrown
 * NativeException, and the nested subclasses fix the code to AUTH or USAGE.
 */
package com.dropbox.sync.android;

class NativeException extends Exception {
    public static final long serialVersionUID = 0;
    public static final String TAG = NativeException.class.getName();
    private final String mNativeContext;
    private final int mNativeErrCode;
    private final String mNativeMessage;

    private static native void nativeClassInit();

    static {
        NativeLib.ensureLoaded();
        nativeClassInit();
    }

    NativeException() {
        // Carries code INTERNAL with empty context and message, and unlike the other constructors
        // logs nothing.
        super("Dummy exception for keepalive.");
        this.mNativeContext = "";
        this.mNativeErrCode = DbxError.INTERNAL.getNativeCode();
        this.mNativeMessage = "";
    }

    public NativeException(String nativeOp, int nativeErrCode, String nativeMessage) {
        // The message is op, description and message joined by colon and space, with the last part
        // left off when the message is empty; nativeMessage must be non-null since its length is
        // read.
        super(nativeOp + ": " + DbxError.getErrorDescription(nativeErrCode) + (nativeMessage.length() == 0 ? "" : ": " + nativeMessage));
        this.mNativeContext = nativeOp;
        this.mNativeErrCode = nativeErrCode;
        this.mNativeMessage = nativeMessage;
        CoreLogger.getGlobal().d(TAG, getMessage());
    }

    public NativeException(String nativeOp, DbxError nativeErrCode, String nativeMessage) {
        // Same layout but with no space before a non-empty message, so op x and message y give x:
        // D:y where D is the error's description.
        super(nativeOp + ": " + nativeErrCode.getDescription() + (nativeMessage.length() == 0 ? "" : ":" + nativeMessage));
        this.mNativeContext = nativeOp;
        this.mNativeErrCode = nativeErrCode.getNativeCode();
        this.mNativeMessage = nativeMessage;
        CoreLogger.getGlobal().d(TAG, getMessage());
    }

    public int getNativeErrCode() {
        return this.mNativeErrCode;
    }

    public String getNativeMessage() {
        return this.mNativeMessage;
    }

    private static void maybeThrowDatastoreSpecificUncheckedException(NativeException nativeException) {
        // CLOSED and DELETED become IllegalStateException, INDEX becomes
        // IndexOutOfBoundsException, and TYPE becomes DbxFields.WrongValueType. Any other code
        // returns normally so the caller decides.
        if (nativeException.getNativeErrCode() == DbxError.CLOSED.getNativeCode() || nativeException.getNativeErrCode() == DbxError.DELETED.getNativeCode()) {
            throw new IllegalStateException(nativeException.getMessage(), nativeException);
        } else if (nativeException.getNativeErrCode() == DbxError.INDEX.getNativeCode()) {
            IndexOutOfBoundsException exception = new IndexOutOfBoundsException(nativeException.getMessage());
            exception.initCause(nativeException);
            throw exception;
        } else if (nativeException.getNativeErrCode() == DbxError.TYPE.getNativeCode()) {
            throw new DbxFields.WrongValueType(nativeException.getMessage(), nativeException);
        }
    }

    private static void throwDatastoreNativeException(String nativeOp, int nativeErrCode, String nativeMessage) {
        try {
            NativeException nativeException = new NativeException(nativeOp, nativeErrCode, nativeMessage);
            // Mapped codes throw their unchecked exception here; otherwise the NativeException
            // itself is thrown, and the catch sends either one through sneakyRethrow so a checked
            // exception leaves a method that declares none.
            maybeThrowDatastoreSpecificUncheckedException(nativeException);
            throw nativeException;
        } catch (Throwable th) {
            throw sneakyRethrow(th);
        }
    }

    private static void throwDatastoreUncheckedException(String nativeOp, int nativeErrCode, String nativeMessage) {
        NativeException nativeException = new NativeException(nativeOp, nativeErrCode, nativeMessage);
        maybeThrowDatastoreSpecificUncheckedException(nativeException);
        // Codes with no specific mapping become DbxException.Unexpected.
        throw new DbxException.Unexpected(DbxException.from(nativeException));
    }

    // Rethrows any throwable without the compiler requiring it to be declared.
    private static <T extends Throwable> RuntimeException sneakyRethrow(Throwable t) throws T {
        // Callers write throw sneakyRethrow(t) so the compiler sees a throw; the cast to T is
        // erased, so t is rethrown unchanged and no value is ever returned.
        throw (T) t;
    }

public static class AccountUnlinked extends NativeException {
    public static final long serialVersionUID = 0;

    AccountUnlinked(String nativeOp, String nativeMessage) {
        // Fixes the code to AUTH, so the message uses that error's description.
        super(nativeOp, DbxError.AUTH, nativeMessage);
    }
}

public static class Deinitialized extends NativeException {
    public static final long serialVersionUID = 0;

    Deinitialized(String nativeOp, String nativeMessage) {
        // Fixes the code to USAGE, so the message uses that error's description.
        super(nativeOp, DbxError.USAGE, nativeMessage);
    }
}
}
