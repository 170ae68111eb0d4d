/*
 * Turns SDK error codes, native exceptions and plain I/O exceptions into a tree of typed
 * DbxException subclasses. Each public-facing from overload builds a message and passes it to the
 * private from, which branches on the code's category to a per-category factory, which in turn
 * picks a nested subclass by the exact code. A few codes never yield a returned exception: memory
 * failures and a null path are thrown at once as OutOfMemoryError or NullPointerException. Two
 * RuntimeException wrappers carry failures that must go unchecked.
 */
package com.dropbox.sync.android;

import java.io.IOException;

/**
 * Exception representing any error from the Dropbox SDK.
 */
public class DbxException extends IOException {
    public static final long serialVersionUID = 0l;

    /**
     * Log tag passed to CoreLogger when an unknown error category reaches the dispatcher.
     */
    private static final String TAG = DbxException.class.getName();

    /**
     * The SDK error code behind this exception; toString calls a method on it, so a null code
     * would make toString throw NullPointerException.
     */
    private final DbxError mErr;

    /**
     * The cause is set only when present, because Throwable.initCause may run just once and even
     * initCause(null) would fix the cause and forbid setting it later.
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
        // The message and description are joined by two spaces, giving a result such as the class
        // name and message, then two spaces, then the code's description.
        return super.toString() + "  " + mErr.getDescription();
    }

    /**
     * The context string alone becomes the message and no cause is attached.
     */
    static DbxException from(String context, DbxError err) {
        return from(err, context, null);
    }

    /**
     * The native code is translated through DbxError.fromNative, and the native exception is kept
     * as the cause so its details survive.
     */
    static DbxException from(NativeException nate) {
        return from(DbxError.fromNative(nate.getNativeErrCode()),
                         nate.getNativeMessage(), nate);
    }

    /**
     * Context and native message are joined by two spaces, so context "open" and native message
     * "no file" give "open  no file".
     */
    static DbxException from(String context, NativeException nate) {
        return from(DbxError.fromNative(nate.getNativeErrCode()),
                         context + "  " + nate.getNativeMessage(),
                    nate);
    }

    static DbxException from(String context, IOException ioe) {
        if (! (ioe instanceof DbxException))  // don't let the base class pollute our subclass mappings
            return from(DbxError.SYSTEM, context + "  " + ioe.getMessage(), ioe);
        // A DbxException keeps its own code, so wrapping a NotFound with context yields another
        // NotFound instead of a SYSTEM-category exception; a null message would appear as the text
        // "null" after the context.
        return from(((DbxException)ioe).getError(), context + "  " + ioe.getMessage(), ioe);
    }

    /**
     * Every public from overload ends here; the code's category picks the factory, and the factory
     * picks the concrete subclass.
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
            // logAndThrow returns the exception it was given, which is thrown here so this branch
            // ends without assigning a result.
            throw CoreLogger.getGlobal().logAndThrow(TAG,
                new IllegalArgumentException("Unhandled DbxError category: " + err.getCategory()));
        }
        return result;
    }

    /**
     * MEMORY is thrown as an OutOfMemoryError carrying the original cause rather than returned;
     * every other global code becomes a plain DbxException.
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
     * The listed codes get their own classes, and any other API-usage code falls back to ApiUsage;
     * the specific classes extend DbxException directly, so catching ApiUsage does not catch
     * NotFound or Exists.
     */
    private static DbxException fromApiUsage(DbxError err, String msg, Exception internal) {
        DbxException result;
        switch (err) {
        case INVALID:
            result = new DbxException.InvalidParameter(err, msg, internal);
            break;
        case NOTFOUND:
            result = new DbxException.NotFound(err, msg, internal);
            break;
        case EXISTS:
            result = new DbxException.Exists(err, msg, internal);
            break;
        case ALREADYOPEN:
            result = new DbxException.AlreadyOpen(err, msg, internal);
            break;
        case PARENT:
            result = new DbxException.Parent(err, msg, internal);
            break;
        case DISALLOWED:
            result = new DbxException.Disallowed(err, msg, internal);
            break;
        case NO_THUMB:
            result = new DbxException.NoThumb(err, msg, internal);
            break;
        default:
            result = new DbxException.ApiUsage(err, msg, internal);
            break;
        }
        return result;
    }

    /**
     * DiskSpace extends RecoverableSystem, so a handler for RecoverableSystem receives both the
     * disk-space case and every other code in this category.
     */
    private static DbxException fromRecoverableSystem(DbxError err, String msg, Exception internal) {
        return DbxError.DISKSPACE == err ? new DbxException.DiskSpace(err, msg, internal)
                                         : new DbxException.RecoverableSystem(err, msg, internal);
    }

    /**
     * Like the API-usage mapping, the specific network classes extend DbxException directly, so
     * Network is only the fallback for network codes that have no class of their own.
     */
    private static DbxException fromNetwork(DbxError err, String msg, Exception internal) {
        DbxException result;
        switch (err) {
        case TIMEOUT:
            result = new DbxException.NetworkTimeout(err, msg, internal);
            break;
        case CONNECTION:
            result = new DbxException.NetworkConnection(err, msg, internal);
            break;
        case SSL:
            result = new DbxException.Ssl(err, msg, internal);
            break;
        case SERVER:
            result = new DbxException.Server(err, msg, internal);
            break;
        case AUTH:
            result = new DbxException.Unauthorized(err, msg, internal);
            break;
        case QUOTA:
            result = new DbxException.Quota(err, msg, internal);
            break;
        default:
            result = new DbxException.Network(err, msg, internal);
            break;
        }
        return result;
    }

    /**
     * Path codes other than the two thrown ones become InvalidParameter, the same class used for
     * API-usage INVALID; the two stay apart only through getError.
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
            return new DbxException.InvalidParameter(err, msg, internal);
        }
    }

/**
 * Constructors of the nested subclasses are package-private, so code outside the package gets
 * instances only from the from factories.
 */
public static class AlreadyOpen extends DbxException {
    private static final long serialVersionUID = 1L;

    AlreadyOpen(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class ApiUsage extends DbxException {
    private static final long serialVersionUID = 1L;

    ApiUsage(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class Disallowed extends DbxException {
    private static final long serialVersionUID = 1L;

    Disallowed(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

/**
 * Extends RecoverableSystem rather than DbxException, so catch blocks for RecoverableSystem also
 * handle it.
 */
public static class DiskSpace extends DbxException.RecoverableSystem {
    private static final long serialVersionUID = 1L;

    DiskSpace(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class Exists extends DbxException {
    private static final long serialVersionUID = 1L;

    Exists(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class InvalidParameter extends DbxException {
    private static final long serialVersionUID = 1L;

    InvalidParameter(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

/**
 * Produced only for network-category codes with no more specific class; timeouts, connection, SSL,
 * server, auth and quota failures are not instances of it.
 */
public static class Network extends DbxException {
    private static final long serialVersionUID = 1L;

    Network(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class NetworkConnection extends DbxException {
    private static final long serialVersionUID = 1L;

    NetworkConnection(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class NetworkTimeout extends DbxException {
    private static final long serialVersionUID = 1L;

    NetworkTimeout(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class NoThumb extends DbxException {
    private static final long serialVersionUID = 1L;

    NoThumb(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class NotFound extends DbxException {
    private static final long serialVersionUID = 1L;

    NotFound(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class Parent extends DbxException {
    private static final long serialVersionUID = 1L;

    Parent(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class Quota extends DbxException {
    private static final long serialVersionUID = 1L;

    Quota(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class RecoverableSystem extends DbxException {
    private static final long serialVersionUID = 1L;

    RecoverableSystem(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class Server extends DbxException {
    private static final long serialVersionUID = 1L;

    Server(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

public static class Ssl extends DbxException {
    private static final long serialVersionUID = 1L;

    Ssl(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }
}

/** Unchecked fatal error raised by the sync API. */
static class SyncApiFatal extends RuntimeException {
    public static final long serialVersionUID = 0;
    /**
     * Being unchecked, this error can leave methods that declare no throws clause.
     */
    public SyncApiFatal(String message, Throwable cause) {
        super(message, cause);
    }
}

public static class Unauthorized extends DbxException {
    private static final long serialVersionUID = 1L;

    Unauthorized(DbxError error, String message, Exception cause) {
        super(error, message, cause);
    }

    /**
     * Fixes the code to AUTH with no cause, matching what fromNetwork builds for an AUTH code.
     */
    Unauthorized(String message) {
        this(DbxError.AUTH, message, null);
    }
}

/** RuntimeException wrapper for unexpected (not anticipated) DbxExceptions. */
static class Unexpected extends RuntimeException {
    private static final long serialVersionUID = 1L;

    Unexpected(DbxException dxe) {
        // The wrapped exception's message is reused and the exception is kept as cause, so its
        // subclass and error code remain reachable through getCause.
        super(dxe.getMessage(), dxe);
    }
}
}
