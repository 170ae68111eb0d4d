package com.dropbox.sync.android;

/**
 * Initial settings for initializing your {@link DbxAccountManager}.  This tells Dropbox the
 * app key you're using so that you can communicate with the Dropbox servers.
 */
final class DbxConfig {
    /**
     * Zero means no limit; the constructor accepts it because only negatives are rejected.
     */
    static final long UNLIMITED_CACHE_SIZE = 0L;
    /**
     * 536,870,912 bytes. The long literals keep the multiplication in long arithmetic.
     */
    static final long DEFAULT_CACHE_SIZE = 512L * 1024L * 1024L;  // 512MiB
    static final boolean DEFAULT_VALIDATE_DAUTH_CONFIG = true;

    public final String appKey;
    public final String appSecret;
    final long userCacheSizeLimit;
    final boolean validateApplicationDAuthConfig;

    /**
     * @param appKey Your app key.
     * @param appSecret Your app secret.
     *
     * @throws NullPointerException if any of the arguments are null.
     */
    public DbxConfig(String appKey, String appSecret) {
        this(appKey, appSecret, DEFAULT_CACHE_SIZE, DEFAULT_VALIDATE_DAUTH_CONFIG);
    }

    /**
     * @param appKey Your app key.
     * @param appSecret Your app secret.
     * @param userCacheSizeLimit The maximum number of bytes the Dropbox Sync API is allowed
     *     to use.  The default value is {@link #DEFAULT_CACHE_SIZE}.  If you want unlimited
     *     storage, use {@link #UNLIMITED_CACHE_SIZE}.
     * @param validateApplicationDAuthConfig Indicates if you want the Sync library to ensure that
     *     your {@code AndroidManifest.xml} is set up correctly for direct authentication using
     *     your application key.  The default is {@code true}.
     *
     * @throws NullPointerException if any of the string arguments are null.
     * @throws IllegalArgumentException if {@code userCacheSizeLimit} is negative.
     */
    DbxConfig(String appKey, String appSecret, long userCacheSizeLimit,
        boolean validateApplicationDAuthConfig) {

        // Each null check comes before DbxToken.checkTokenArg for the same argument.
        if (appKey == null) throw new NullPointerException("'appKey' shouldn't be null");
        DbxToken.checkTokenArg(appKey, "appKey");
        if (appSecret == null) throw new NullPointerException("'appSecret' shouldn't be null");
        DbxToken.checkTokenArg(appSecret, "appSecret");
        // Zero passes and means unlimited.
        if (userCacheSizeLimit < 0) throw new IllegalArgumentException(
            "'userCacheSizeLimit' must be non-negative: " + userCacheSizeLimit);
        this.appKey = appKey;
        this.appSecret = appSecret;
        this.userCacheSizeLimit = userCacheSizeLimit;
        this.validateApplicationDAuthConfig = validateApplicationDAuthConfig;
    }

    /**
     * Will return a string containing diagnostic information intended for humans to read.  You
     * shouldn't depend on the contents of this string because it may change in the future.
     */
    public String toString() {
        // The secret and the validation flag are left out, so printing a config never shows the
        // secret.
        return "{appKey=" + this.appKey + ", userCacheSizeLimit=" + userCacheSizeLimit + "}";
    }

    /**
     * Compare to another {@link DbxConfig}.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof DbxConfig)) return false;

        DbxConfig that = (DbxConfig)other;
        // All four fields must match. getInstance uses this to detect a second, different
        // configuration.
        return this.appKey.equals(that.appKey) &&
            this.appSecret.equals(that.appSecret) &&
            (this.userCacheSizeLimit == that.userCacheSizeLimit) &&
            this.validateApplicationDAuthConfig == that.validateApplicationDAuthConfig;

    }

    @Override
    public int hashCode() {
        // 0x1F is 31, and 1231/1237 are the same constants Boolean.hashCode uses.
        int prime = 0x1F;
        int result = 17;
        result = prime * result + appKey.hashCode();
        result = prime * result + appSecret.hashCode();
        result = prime * result + (int)(userCacheSizeLimit ^ (userCacheSizeLimit >> 32));
        result = prime * result + (validateApplicationDAuthConfig ? 1231 : 1237);
        return result;
    }
}
