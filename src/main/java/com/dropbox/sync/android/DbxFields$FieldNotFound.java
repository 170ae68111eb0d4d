package com.dropbox.sync.android;

/**
 * Thrown when a field is not found or doesn't exist.
 */
public class DbxFields$FieldNotFound extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    DbxFields$FieldNotFound(String field) {
        // This extends IllegalArgumentException, so handlers for that type also catch missing
        // fields.
        super("Field '" + field + "' not found.");
    }
}
