/*
 * Plain model for one stored media file. It holds its names, type, tag list, MD5, category and
 * optional url, plus a checked selection flag and a date added. DatastoreQuery fills it from
 * datastore records, and IntentLauncher reads it to build intents.
 */
package com.norteren.mediapocket.app.model;

import java.util.List;

public class MediaItem {
    private String fileName;
    private String url;
    private String displayName;
    /**
     * A selection flag that starts false and changes only through setChecked.
     */
    private boolean checked;
    private String type;
    private List tags;
    private String md5;
    private String category;

    /**
     * Not set by either constructor, so it stays 0 until setDateAdded is called.
     */
    private long dateAdded;


    /**
     * This form leaves category null. IntentLauncher calls equals on the category, so it needs
     * items built with the six-argument constructor.
     */
    public MediaItem(String fileName, String displayName, String type, List tags, String md5) {

        this.fileName = fileName;
        this.displayName = displayName;
        this.type = type;
        this.tags = tags;
        this.md5 = md5;
    }

    public MediaItem(String fileName, String displayName, String type, List tags, String md5, String category) {

        this.fileName = fileName;
        this.displayName = displayName;
        this.type = type;
        this.tags = tags;
        this.md5 = md5;
        this.category = category;

    }

    public String getFileName() {
        return fileName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getType() {
        return type;
    }

    /**
     * Returns the stored list itself, so changes made by a caller show up in this item.
     */
    public List getTags() {
        return tags;
    }

    public String getMd5() {
        return md5;
    }

    public long getDateAdded() {
        return dateAdded;
    }

    public void setDateAdded(long dateAdded) {
        this.dateAdded = dateAdded;
    }

    public String getCategory() {
        return category;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
