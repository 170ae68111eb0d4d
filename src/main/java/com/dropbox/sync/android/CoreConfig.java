package com.dropbox.sync.android;

import java.util.Locale;

/**
 * Configuration objects for the Dropbox core-client API.
 *
 * (Immutable)
 */
class CoreConfig {
    /**
     * The {@link DbxConfig} that matches what the app provided.
     */
    public final DbxConfig publicConfig;

    /**
     * Hosts to connect to.
     */
    public final Hosts hosts;

    /**
     * The default {@link java.util.Locale} at the time this config was created.
     * Never <code>null</code>.
     */
    public final Locale locale;

    /**
     * The user agent the client uses.
     */
    public final String userAgent;

    /**
     * The app version.
     */
    public final String appVersion;

    /**
     * The device ID.
     */
    public final String deviceId;

    CoreConfig(DbxConfig publicConfig, Hosts hosts, String userAgent, String appVersion,
            String deviceId) {

        // Every argument is required; a null throws NullPointerException.
        if (publicConfig == null) {
            throw new NullPointerException("publicConfig shouldn't be null.");
        }
        this.publicConfig = publicConfig;

        if (hosts == null) {
            throw new NullPointerException("hosts shouldn't be null.");
        }
        this.hosts = hosts;

        // The default locale is captured once. Later changes to the default are not reflected in
        // this config.
        this.locale = Locale.getDefault();
        if (this.locale == null) {
            throw new NullPointerException("locale shouldn't be null.");
        }

        this.userAgent = userAgent;
        if (this.userAgent == null) {
            throw new NullPointerException("userAgent shouldn't be null.");
        }

        this.appVersion = appVersion;
        if (this.appVersion == null) {
            throw new NullPointerException("appVersion shouldn't be null.");
        }

        this.deviceId = deviceId;
        if (this.deviceId == null) {
            throw new NullPointerException("deviceId shouldn't be null.");
        }
    }

    /**
     * Hosts used to connect to the Dropbox servers.
     */
    static final class Hosts {
        /**
         * Assigned once in the static block below. With DEBUG_DBDEV_HOSTS false, it is always
         * DROPBOX_HOSTS.
         */
        public static final Hosts DEFAULT;

        /**
         * These constants are declared before the static block, so they are already initialized
         * when the block reads them.
         */
        private static final Hosts DROPBOX_HOSTS = new Hosts(
                "api.dropbox.com", "api-content.dropbox.com", "www.dropbox.com",
                "api-notify.dropbox.com");
        private static final Hosts DBDEV_HOSTS = new Hosts(
                "api-dbdev.dev.corp.dropbox.com", "api-content-dbdev.dev.corp.dropbox.com",
                "meta-dbdev.dev.corp.dropbox.com", "api-dbdev.dev.corp.dropbox.com");

        /** If <code>true</code>, we connect to dbdev. */
        private static final boolean DEBUG_DBDEV_HOSTS = false;

        static {
            Hosts cur = DROPBOX_HOSTS;
            if (DEBUG_DBDEV_HOSTS) {
                // Use the dbdev hosts.
                cur = DBDEV_HOSTS;
            }
            DEFAULT = cur;
        }

        /**
         * Host for the Core API.
         */
        public final String api;

        /**
         * Host for the Core content API.
         */
        public final String content;

        /**
         * Host for the Core web API.
         */
        public final String web;

        /**
         * Host for the Core notification API.
         */
        public final String notify;

        /**
         * All four host names are required.
         */
        public Hosts(String api, String content, String web, String notify) {
            if (api == null) {
                throw new NullPointerException("'api' shouldn't be null");
            }
            if (content == null) {
                throw new NullPointerException("'content' shouldn't be null");
            }
            if (web == null) {
                throw new NullPointerException("'web' shouldn't be null");
            }
            if (notify == null) {
                throw new NullPointerException("'notify' shouldn't be null");
            }
            this.api = api;
            this.content = content;
            this.web = web;
            this.notify = notify;
        }

        @Override
        public String toString() {
            return "{api=" + CoreStringUtil.jq(api) +
                    ", content=" + CoreStringUtil.jq(content) +
                    ", web=" + CoreStringUtil.jq(web) + "}";
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof Hosts)) return false;
            Hosts that = (Hosts) o;
            // Equality compares api, content and web only; notify plays no part.
            return this.api.equals(that.api) && this.content.equals(that.content) &&
                    this.web.equals(that.web);
        }

        @Override
        public int hashCode() {
            // Combines exactly the fields equals compares, so equal Hosts get equal hash codes.
            int result = 17;
            result = 31*result + api.hashCode();
            result = 31*result + content.hashCode();
            result = 31*result + web.hashCode();
            return result;
        }
    }
}
