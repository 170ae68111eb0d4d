package com.dropbox.sync.android;

import java.util.Locale;

/**
 * A path in the user's Dropbox, always absolute: "/" is the root and a name without a leading
 * slash lies in the root. Paths compare without regard to case.
 */
public class DbxPath implements Comparable<DbxPath> {

    public static final DbxPath ROOT = new DbxPath("/");

    private final String mPath;
    private final String mCanonical;

    /**
     * @throws IllegalArgumentException if a component is empty, "." or "..", holds a backslash or
     *         ends with a space.
     */
    public DbxPath(String path) {
        if (path == null) {
            throw new NullPointerException(DbxError.PATH_NULL.getDescription());
        }
        if (!path.startsWith("/")) {
            path = "/" + path;
        }
        if (path.length() > 1 && path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        if (path.length() > 1) {
            for (String name : path.substring(1).split("/", -1)) {
                checkName(name);
            }
        }
        mPath = path;
        mCanonical = path.toLowerCase(Locale.US);
    }

    public DbxPath(DbxPath parent, String name) {
        this(parent.mPath.equals("/") ? "/" + name : parent.mPath + "/" + name);
        if (name.indexOf('/') >= 0) {
            throw new IllegalArgumentException("Name contains a slash: " + name);
        }
    }

    private static void checkName(String name) {
        DbxError err = null;
        if (name.length() == 0) {
            err = DbxError.SLASHSLASH;
        } else if (name.equals(".")) {
            err = DbxError.DOT;
        } else if (name.equals("..")) {
            err = DbxError.DOTDOT;
        } else if (name.indexOf('\\') >= 0) {
            err = DbxError.BACKSLASH;
        } else if (name.endsWith(" ")) {
            err = DbxError.ENDS_WITH_SPACE;
        } else if (name.length() > 255) {
            err = DbxError.COMPONENT_LENGTH;
        }
        if (err != null) {
            throw new IllegalArgumentException(err.getDescription() + ": '" + name + "'");
        }
    }

    /**
     * The path as written in log lines.
     */
    String log() {
        return "'" + mPath + "'";
    }

    @Override
    public String toString() {
        return mPath;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof DbxPath && mCanonical.equals(((DbxPath) obj).mCanonical);
    }

    @Override
    public int hashCode() {
        return mCanonical.hashCode();
    }

    @Override
    public int compareTo(DbxPath other) {
        return mCanonical.compareTo(other.mCanonical);
    }
}
