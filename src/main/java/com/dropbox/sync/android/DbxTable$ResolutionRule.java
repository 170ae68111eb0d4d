package com.dropbox.sync.android;

/**
 * Each constant carries the string that setResolutionRule passes to native code.
 */
public enum DbxTable$ResolutionRule {

    REMOTE ("remote"),
    LOCAL ("local"),
    MAX ("max"),
    MIN ("min"),
    SUM("sum");

    private final String mNativeString;

     
    DbxTable$ResolutionRule(String nativeString) {
        mNativeString = nativeString;
    }

     
    String toNativeString() { return mNativeString; }
}
