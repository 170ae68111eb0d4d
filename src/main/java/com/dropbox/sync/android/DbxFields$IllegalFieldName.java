package com.dropbox.sync.android;

/**
 * Thrown when a field name is invalid.
 */
public class DbxFields$IllegalFieldName extends IllegalArgumentException {
    private static final long serialVersionUID = 1L;

    DbxFields$IllegalFieldName(String fieldName) {
        // The message embeds the name exactly as given, which may print as null.
        super("Illegal field name '" + fieldName + "'.");
    }
}
