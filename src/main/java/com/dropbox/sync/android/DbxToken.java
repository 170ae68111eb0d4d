package com.dropbox.sync.android;

/**
 * An access token key and secret. Both parts are checked on construction, so a built token never
 * has a null or empty part, a space, or a bar.
 */
final class DbxToken {
    public final String key;
    public final String secret;

    public DbxToken(String key, String secret) {
        checkTokenArg(key, "key");
        checkTokenArg(secret, "secret");
        
        this.key = key;
        this.secret = secret;
    }

    /**
     * Tests whether the specified token component is valid.  Returns an error
     * message if <code>s</code> is null, empty, or contains any spaces or
     * vertical bars (<code>|</code>).
     *
     * @param s the token component to test for validity
     * @return an error message if <code>s</code> looks invalid, or
     *            <code>null</code> if it seems valid.
     */
    private static String getTokenPartError(String s) {
        if (s == null) return "can't be null";
        if (s.length() == 0) return "can't be empty";
        if (s.contains(" ")) return "can't contain a space: " + s;
        if (s.contains("|")) return "can't contain a \"|\": " + s;
        return null;
    }

    /*package*/
    static void checkTokenArg(String s, String name) {
        String error = getTokenPartError(s);
        if (error != null) {
            throw new IllegalArgumentException("Bad '" + name + "': " + error);
        }
    }
    
    @Override
    public String toString() {
        // Don't print the full secret, since that's bad for security.
        return "{key=" + CoreStringUtil.jq(key) +
               ", secret=...}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DbxToken)) {
            return false;
        }
        
        DbxToken that = (DbxToken) o;
        return this.key.equals(that.key) && this.secret.equals(that.secret);
    } 
    
    @Override
    public int hashCode() {
        int result = 17;
        result = 31 * result + key.hashCode();
        result = 31 * result + secret.hashCode();
        return result;
    }

    /**
     * Returns the token as a string in a format suitable for storing
     * and later calling <code>parse</code>.
     */
    public String serialize() {
        // Neither part can contain a bar, so parse splits this at its only bar and gets back an
        // equal token; key a and secret b give a|b.
        return key + "|" + secret;
    }

    public static DbxToken parse(String s) throws DbxToken.FormatException {
        // Splits at the first bar. A second bar ends up in the secret, which the constructor
        // rejects, and that is reported as a format error.
        int divider = s.indexOf('|');
        if (divider < 0) {
            throw new DbxToken.FormatException("missing \"|\" divider");
        }
        String key = s.substring(0, divider);
        String secret = s.substring(divider + 1);
        // Empty halves are checked here to give a specific message before the constructor's own
        // check.
        if (key.length() == 0) {
            throw new DbxToken.FormatException("first half is empty");
        }
        if (secret.length() == 0) {
            throw new DbxToken.FormatException("second half is empty");
        }
        try {
            return new DbxToken(key, secret);
        } catch (IllegalArgumentException ex) {
            // Rethrows the constructor's validation failure as a format error, so callers of parse
            // handle a single exception type.
            throw new DbxToken.FormatException(ex);
        }

    }

    /**
     * A serialized token that parse cannot read.
     */
    public static class FormatException extends Exception {
        private static final long serialVersionUID = 1L;

        FormatException(String message) {
            super(message);
        }

        FormatException(Throwable cause) {
            super(cause.getMessage(), cause);
        }
    }
}
