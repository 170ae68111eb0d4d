package com.dropbox.sync.android;

 class NativeApp$AccountInfoBuilder {
    public NativeApp$AccountInfoBuilder() {
    }

    /**
     * Passed to nativeGetAccountInfo as the factory for its returned DbxAccountInfo.
     */
    public DbxAccountInfo create(String displayName, String userId, String country, String referralLink) {
      return new DbxAccountInfo(displayName, userId, country, referralLink);
    }
  }
