package com.dropbox.sync.android;

/** RuntimeException wrapper for unexpected (not anticipated) DbxExceptions. */
class DbxException$Unexpected extends RuntimeException {
    private static final long serialVersionUID = 1L;

    /**
     * Reuses the wrapped exception's message, so both exceptions read the same.
     */
    DbxException$Unexpected(DbxException dxe) {
        super(dxe.getMessage(), dxe);
    }
}
