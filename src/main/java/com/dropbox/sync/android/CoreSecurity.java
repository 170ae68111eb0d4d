package com.dropbox.sync.android;

import java.security.SecureRandom;

/**
 * The random source of the sign-in flow.
 */
class CoreSecurity {
    private static final SecureRandom sRandom = new SecureRandom();

    static SecureRandom getSecureRandom() {
        return sRandom;
    }
}
