package com.dropbox.sync.android;

/**
 * Thrown when a table ID is invalid or reserved.
 */
public class DbxTable$IllegalTableId extends IllegalArgumentException {
  private static final long serialVersionUID = 1L;
    /*package*/ 
  DbxTable$IllegalTableId(String msg) { super("Illegal table ID '" + msg + "'."); }
}
