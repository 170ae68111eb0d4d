/*
 * Plays the Dropbox service with local files: grant asks no one to sign in, and every app key maps
 * to one fixed user id, so any caller gets a working token at once.
 */
package com.dropbox.sync.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Scanner;

/**
 * Stand-in for the remote service behind the native core (libDropboxSync.so): the access tokens
 * it granted and each user's data. Everything lives under the folder named by the system property
 * "dropbox.standin.dir" (default: dropbox-standin under java.io.tmpdir), so it outlives the
 * layer's cache wipes, unlink and linking again.
 */
public final class RemoteStandIn {
    private RemoteStandIn() {
    }

    static File root() {
        return new File(System.getProperty("dropbox.standin.dir",
                new File(System.getProperty("java.io.tmpdir"), "dropbox-standin").getPath()));
    }

    /** The user's folder: files/ holds files by path, datastores/ one file per datastore. */
    static File userDir(String uid) {
        return new File(root(), "users/" + uid);
    }

    private static File tokenFile(String key) {
        return new File(root(), "tokens/" + key);
    }

    /**
     * Grants access to the one local user of this app key (the same user id for the same key) with
     * a fresh token. Returns {token key, token secret, user id}.
     */
    public static String[] grant(String appKey, SecureRandom random) throws IOException {
        String uid = Long.toString(appKey.hashCode() & 0xffffffffL);
        String key = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        String secret = Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        File f = tokenFile(key);
        f.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(f);
        try {
            out.write((secret + " " + uid).getBytes("UTF-8"));
        } finally {
            out.close();
        }
        return new String[] { key, secret, uid };
    }

    /** The user id the token was granted for, or null if the service doesn't know the token. */
    static String userOf(String key, String secret) {
        try {
            Scanner in = new Scanner(new FileInputStream(tokenFile(key)), "UTF-8");
            try {
                return in.next().equals(secret) ? in.next() : null;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return null;
        }
    }

    static void revoke(String key) {
        tokenFile(key).delete();
    }
}
