package com.dropbox.sync.android;

import java.io.IOException;

/**
 * Exception representing any error from the Dropbox SDK.
 */
public class DbxException extends IOException {
    public static final long serialVersionUID = 0l;

    private static final String TAG = DbxException.class.getName();

    private final DbxError mErr;

    /**
     * The cause is attached only when non-null, because initCause may be called at most once, even
     * with null.
     */
    DbxException(DbxError err, String msg, Exception cause) {
        super(msg);
        if (null != cause) this.initCause(cause);
        mErr = err;
    }

    DbxError getError() {
        return mErr;
    }

    /** Generate a user-friendly help string to include in toString(). */
    public @Override String toString() {
        // Two spaces separate the standard text from the error's description, e.g. "DbxException:
        // msg  description".
        return super.toString() + "  " + mErr.getDescription();
    }

    /**
     * Wraps a bare error code with no cause; context becomes the whole message.
     */
    static DbxException from(String context, DbxError err) {
        return from(err, context, null);
    }

    /**
     * Maps the native code to a DbxError and keeps the native exception as the cause.
     */
    static DbxException from(NativeException nate) {
        return from(DbxError.fromNative(nate.getNativeErrCode()),
                         nate.getNativeMessage(), nate);
    }

    /**
     * Same as above, but context comes before the native message, separated by two spaces.
     */
    static DbxException from(String context, NativeException nate) {
        return from(DbxError.fromNative(nate.getNativeErrCode()),
                         context + "  " + nate.getNativeMessage(),
                    nate);
    }

    /**
     * A DbxException keeps its own DbxError, so it is rebuilt as the same subclass; any other
     * IOException maps to SYSTEM.
     */
    static DbxException from(String context, IOException ioe) {
        if (! (ioe instanceof DbxException))  // don't let the base class pollute our subclass mappings
            return from(DbxError.SYSTEM, context + "  " + ioe.getMessage(), ioe);
        return from(((DbxException)ioe).getError(), context + "  " + ioe.getMessage(), ioe);
    }

    /**
     * Picks the subclass by the error's category. An unknown category is logged and rejected with
     * IllegalArgumentException. Some errors throw an Error or RuntimeException instead of
     * returning.
     */
    private static DbxException from(DbxError err, String msg, Exception internal) {
        DbxException result;
        switch (err.getCategory()) {
        case GLOBAL:
            result = fromGlobal(err, msg, internal);
            break;
        case API_USAGE:
            result = fromApiUsage(err, msg, internal);
            break;
        case RECOVERABLE_SYSTEM:
            result = fromRecoverableSystem(err, msg, internal);
            break;
        case NETWORK:
            result = fromNetwork(err, msg, internal);
            break;
        case INVALID_PATH:
            result = fromInvalidPath(err, msg, internal);
            break;
        default:
            throw CoreLogger.getGlobal().logAndThrow(TAG,
                new IllegalArgumentException("Unhandled DbxError category: " + err.getCategory()));
        }
        return result;
    }

    /**
     * MEMORY becomes a thrown OutOfMemoryError, so callers never get it as a DbxException. Every
     * other global error stays the base class.
     */
    private static DbxException fromGlobal(DbxError err, String msg, Exception internal) {
        switch (err) {
        case MEMORY:
            Error toThrow = new OutOfMemoryError("Out of memory for SDK.");
            toThrow.initCause(internal);
            throw toThrow;
        default:
            return new DbxException(err, msg, internal);
        }
    }

    /**
     * Each listed code gets its own subclass so callers can catch it alone. Other API usage codes
     * fall back to ApiUsage.
     */
    private static DbxException fromApiUsage(DbxError err, String msg, Exception internal) {
        DbxException result;
        switch (err) {
        case INVALID:
            result = new DbxException$InvalidParameter(err, msg, internal);
            break;
        case NOTFOUND:
            result = new DbxException$NotFound(err, msg, internal);
            break;
        case EXISTS:
            result = new DbxException$Exists(err, msg, internal);
            break;
        case ALREADYOPEN:
            result = new DbxException$AlreadyOpen(err, msg, internal);
            break;
        case PARENT:
            result = new DbxException$Parent(err, msg, internal);
            break;
        case DISALLOWED:
            result = new DbxException$Disallowed(err, msg, internal);
            break;
        case NO_THUMB:
            result = new DbxException$NoThumb(err, msg, internal);
            break;
        default:
            result = new DbxException$ApiUsage(err, msg, internal);
            break;
        }
        return result;
    }

    /**
     * DiskSpace extends RecoverableSystem, so a handler for RecoverableSystem also catches disk
     * space errors.
     */
    private static DbxException fromRecoverableSystem(DbxError err, String msg, Exception internal) {
        return DbxError.DISKSPACE == err ? new DbxException$DiskSpace(err, msg, internal)
                                         : new DbxException$RecoverableSystem(err, msg, internal);
    }

    /**
     * Only unlisted codes become Network. The specific network subclasses extend DbxException
     * directly, so catching Network misses them.
     */
    private static DbxException fromNetwork(DbxError err, String msg, Exception internal) {
        DbxException result;
        switch (err) {
        case TIMEOUT:
            result = new DbxException$NetworkTimeout(err, msg, internal);
            break;
        case CONNECTION:
            result = new DbxException$NetworkConnection(err, msg, internal);
            break;
        case SSL:
            result = new DbxException$Ssl(err, msg, internal);
            break;
        case SERVER:
            result = new DbxException$Server(err, msg, internal);
            break;
        case AUTH:
            result = new DbxException$Unauthorized(err, msg, internal);
            break;
        case QUOTA:
            result = new DbxException$Quota(err, msg, internal);
            break;
        default:
            result = new DbxException$Network(err, msg, internal);
            break;
        }
        return result;
    }

    /**
     * A failed allocation and a null path are thrown as OutOfMemoryError and NullPointerException.
     * Any other path error becomes InvalidParameter.
     */
    private static DbxException fromInvalidPath(DbxError err, String msg, Exception internal) {
        switch (err) {
        case PATH_OUT_OF_MEMORY:
            Error toThrow = new OutOfMemoryError("Out of memory for DbxPath allocation.");
            toThrow.initCause(internal);
            throw toThrow;
        case PATH_NULL:
            RuntimeException toAlsoThrow = new NullPointerException("Null pointer in path construction.");
            toAlsoThrow.initCause(internal);
            throw toAlsoThrow;
        default:
            return new DbxException$InvalidParameter(err, msg, internal);
        }
    }
}
