package com.dropbox.sync.android;

/**
 * Initializer for {@link DbxFields} subclasses.
 */
enum DbxFields$SubclassInit {
    /**
     * The subclass doesn't use the in-memory field map.
     */
    NO_MEM_FIELDS,
}
