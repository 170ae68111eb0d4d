package com.dropbox.sync.android;

import java.io.File;
import java.util.Locale;

/**
 * Immutable settings passed to nativeInit. Every field is required, and the constructor throws
 * NullPointerException naming the first missing one.
 */
public class NativeEnv$Config {
    public final String apiHost;
    public final String appKey;
    public final String appSecret;
    public final String contentHost;
    public final String locale;
    public final String logAppVersion;
    public final String logDeviceId;
    public final String logDir;
    public final String logSystemModel;
    public final String logSystemVersion;
    public final String notifyHost;
    public final String userAgent;
    public final String webHost;

    /**
     * The order of the checks decides which name is reported when several values are missing.
     */
    NativeEnv$Config(CoreConfig coreConfig, File appDir) {
        if (coreConfig == null) {
            throw new NullPointerException("coreConfig");
        }
        this.apiHost = coreConfig.hosts.api;
        if (this.apiHost == null) {
            throw new NullPointerException("apiHost");
        }
        this.contentHost = coreConfig.hosts.content;
        if (this.contentHost == null) {
            throw new NullPointerException("contentHost");
        }
        this.webHost = coreConfig.hosts.web;
        if (this.webHost == null) {
            throw new NullPointerException("webHost");
        }
        this.notifyHost = coreConfig.hosts.notify;
        if (this.notifyHost == null) {
            throw new NullPointerException("notifyHost");
        }
        this.appKey = coreConfig.publicConfig.appKey;
        if (this.appKey == null) {
            throw new NullPointerException("appKey");
        }
        this.appSecret = coreConfig.publicConfig.appSecret;
        if (this.appSecret == null) {
            throw new NullPointerException("appSecret");
        }
        // The default locale is read once here, so later changes are not seen.
        Locale locale = Locale.getDefault();
        if (locale == null) {
            throw new NullPointerException("Locale.getDefault()");
        }
        // Language and country joined with an underscore. For example, "en" and "US" give "en_US",
        // and an empty country gives "en_".
        this.locale = locale.getLanguage() + "_" + locale.getCountry();
        this.userAgent = coreConfig.userAgent;
        if (this.userAgent == null) {
            throw new NullPointerException("userAgent");
        }
        this.logSystemModel = CoreAndroidUtil.getSystemModel();
        if (this.logSystemModel == null) {
            throw new NullPointerException("logSystemModel");
        }
        this.logSystemVersion = CoreAndroidUtil.getSystemVersion();
        if (this.logSystemVersion == null) {
            throw new NullPointerException("logSystemVersion");
        }
        this.logAppVersion = coreConfig.appVersion;
        if (this.logAppVersion == null) {
            throw new NullPointerException("logAppVersion");
        }
        this.logDeviceId = coreConfig.deviceId;
        if (this.logDeviceId == null) {
            throw new NullPointerException("logDeviceId");
        }
        this.logDir = appDir.toString();
        if (this.logDir == null) {
            throw new NullPointerException("logDeviceId");
        }
    }
}
