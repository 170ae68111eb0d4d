/*
 * Holds immutable metadata for one file or folder and gives it value semantics: equals and
 * hashCode cover all six fields, while compareTo orders entries by path, then modification time,
 * size, folder flag, thumbnail flag and icon name. Instances can only be built through the
 * package-private constructor, so the fields are set once and never change.
 */
package com.dropbox.sync.android;

import java.util.Date;

/**
 * Metadata about a file or folder.
 *
 */
public final class DbxFileInfo implements Comparable {
    public final DbxPath path;
    public final boolean isFolder;

    /**
     * Size of the file in bytes.
     */
    public final long size;

    /**
     * File's modification time.
     */
    public final Date modifiedTime;

    /**
     * {@code true} if a thumbnail is available for this file.
     */
    public final boolean thumbExists;

    /**
     * Name of the icon for this file.
     */
    public final String iconName;

    DbxFileInfo(DbxPath path,
                boolean isFolder,
                long size,
                Date modifiedTime,
                boolean thumbExists,
                String iconName)
    {
        this.path = path;
        this.isFolder = isFolder;
        this.size = size;
        this.modifiedTime = modifiedTime;
        this.thumbExists = thumbExists;
        this.iconName = iconName;
    }

    @Override
    public int compareTo(Object obj) {
        // Raw Comparable entry point: it casts the argument, so anything that is not a DbxFileInfo
        // throws ClassCastException, then defers to the typed overload below.
        return compareTo((DbxFileInfo)obj);
    }

    @Override
    public String toString()
    {
        // Lists every field after the runtime class name; the thumbnail part reads "thumb
        // available" or "no thumb available".
        return this.getClass().getName() +
                "(" + path + "; " +
                ((isFolder) ? "folder" : "file") + "; " +
                size + "bytes; " +
                "lastModified:" + modifiedTime + "; " +
                ((thumbExists) ? "" : "no ") + "thumb available; " +
                "icon=" + iconName + ")";
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + (isFolder ? 1231 : 1237);
        result = prime * result + (path == null ? 0 : path.hashCode());
        // Folds the 64-bit size into 32 bits by XORing its high and low halves; for example, size
        // 5 hashes to 5 and size 2^32 hashes to 1.
        result = prime * result + (int) (size ^ (size >>> 32));
        result = prime * result + (modifiedTime == null ? 0 : modifiedTime.hashCode());
        result = prime * result + (thumbExists ? 9876 : 9821);
        result = prime * result + (iconName == null ? 0 : iconName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        DbxFileInfo other = (DbxFileInfo) obj;
        // Primitive fields are compared first; the object fields then use a null-aware check in
        // which two nulls count as equal, matching the null-as-zero terms in hashCode.
        if (isFolder != other.isFolder)
            return false;
        if (thumbExists != other.thumbExists)
            return false;
        if (size != other.size)
            return false;
        if (modifiedTime == null) {
            if (other.modifiedTime != null)
                return false;
        } else if (!modifiedTime.equals(other.modifiedTime))
            return false;
        if (path== null) {
            if (other.path!= null)
                return false;
        } else if (!path.equals(other.path))
            return false;
        if (iconName == null) {
            if (other.iconName != null)
                return false;
        } else if (!iconName.equals(other.iconName))
            return false;
        return true;
    }

    public int compareTo(DbxFileInfo other)
    {
        int diff;
        if (0 != (diff = path.compareTo(other.path)))
        {
            return diff;
        }
        else if (0 != (diff = modifiedTime.compareTo(other.modifiedTime)))
        {
            return diff;
        }
        else if (size != other.size)
        {
            // Reached only when the sizes differ, so the result is never 0; for example, 10
            // against 4 gives 1 and 4 against 10 gives -1.
            return (size - other.size >= 0L) ? 1 : -1;
        }
        else if (isFolder != other.isFolder)
        {
            // When all earlier keys tie, a folder sorts after a file.
            return (isFolder) ? 1 : -1;
        }
        else if (thumbExists != other.thumbExists)
        {
            return (thumbExists) ? 1 : -1;
        }
        else if (iconName == null)
        {
            // A null icon name ties with another null and sorts before any non-null name; the
            // final branch returns 1 for the mirror case.
            return (other.iconName == null) ? 0 : -1;
        }
        else if (other.iconName != null)
        {
            diff = iconName.compareTo(other.iconName);
            return (diff != 0) ? diff : 0;
        }
        else
        {
            return 1;
        }
    }
}
