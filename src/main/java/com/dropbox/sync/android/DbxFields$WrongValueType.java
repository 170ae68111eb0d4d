package com.dropbox.sync.android;

/**
 * Thrown when accessing a DbxFields field of the wrong value type.
 */
public class DbxFields$WrongValueType extends ClassCastException {
    private static final long serialVersionUID = 1L;

    /**
     * @hide
     */
    DbxFields$WrongValueType(DbxFields$ValueType type) {
        super("Field value does not have type '" + type + "'.");
    }

    /**
     * @hide
     */
    DbxFields$WrongValueType(String message, NativeException nativeException) {
        // The native exception is kept as the cause. Callers can catch this as a
        // ClassCastException, since that is its base type.
        super("Field value does not have type.  " + message);
        initCause(nativeException);
    }
}
