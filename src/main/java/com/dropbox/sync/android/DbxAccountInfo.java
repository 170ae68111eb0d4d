/*
 * Holds an immutable account profile: user id, display name and user name, all required, plus an
 * optional orgName. Equality and hashCode cover all four fields. toJSON and fromJSON round-trip
 * them, and a missing orgName is read back as null.
 */
package com.dropbox.sync.android;

import org.json.JSONException;
import org.json.JSONObject;

public class DbxAccountInfo {
    static final String JSON_DISPLAY_NAME = "displayName";
    static final String JSON_ORG_NAME = "orgName";
    static final String JSON_USER_ID = "userId";
    static final String JSON_USER_NAME = "userName";
    final String userId;
    public final String displayName;
    public final String orgName;
    public final String userName;

    /**
     * Each required field is checked in turn, so the first null one throws
     * IllegalArgumentException before later fields are checked.
     */
    DbxAccountInfo(String userId, String displayName, String userName, String orgName) {
        if (userId == null) {
            throw new IllegalArgumentException("userId can't be null");
        }
        this.userId = userId;
        if (displayName == null) {
            throw new IllegalArgumentException("displayName can't be null");
        }
        this.displayName = displayName;
        if (userName == null) {
            throw new IllegalArgumentException("userName can't be null");
        }
        this.userName = userName;
        this.orgName = orgName;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{");
        sb.append("displayName='").append(this.displayName);
        sb.append("', userName=").append(this.userName);
        sb.append("', orgName=").append(this.orgName);
        sb.append("}");
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || ((o instanceof DbxAccountInfo) && equalsAccountInfo((DbxAccountInfo) o));
    }

    private boolean equalsAccountInfo(DbxAccountInfo other) {
        if (this.userId.equals(other.userId) && this.displayName.equals(other.displayName)) {
            return (this.userName == null ? other.userName == null : this.userName.equals(other.userName)) && (this.orgName == null ? other.orgName == null : this.orgName.equals(other.orgName));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Folds userId, displayName and userName with a factor of 31, starting from 527, then
        // multiplies by 31 once more and adds the orgName hash, or 0 when orgName is null.
        return (this.orgName == null ? 0 : this.orgName.hashCode()) + (((((this.userId.hashCode() + 527) * 31) + this.displayName.hashCode()) * 31) + this.userName.hashCode()) * 31;
    }

    JSONObject toJSON() {
        try {
            JSONObject json = new JSONObject();
            json.put(JSON_USER_ID, this.userId);
            json.put(JSON_DISPLAY_NAME, this.displayName);
            json.put(JSON_USER_NAME, this.userName);
            json.put(JSON_ORG_NAME, this.orgName);
            return json;
        } catch (JSONException e) {
            throw CoreAssert.unrecoverable("Bug in JSON generation.", e);
        }
    }

    static DbxAccountInfo fromJSON(JSONObject json) throws JSONException {
        // userId, displayName and userName must be present, or getString throws JSONException;
        // orgName falls back to null when absent.
        return new DbxAccountInfo(json.getString(JSON_USER_ID), json.getString(JSON_DISPLAY_NAME), json.getString(JSON_USER_NAME), json.optString(JSON_ORG_NAME, null));
    }
}
