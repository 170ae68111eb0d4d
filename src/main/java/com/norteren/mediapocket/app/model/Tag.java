/*
 * Tag value with an enabled flag. Equality depends on the value alone.
 */
package com.norteren.mediapocket.app.model;

public class Tag {
    private String value;
    private boolean enabled;
    private String className = Tag.class.getSimpleName();

    public Tag(String value) {
        this.value = value;

    }

    /**
     * The one-argument constructor leaves enabled false. This one sets the flag explicitly.
     */
    public Tag(String value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }

    public String getValue() {
        return value;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }


    /**
     * Only value is compared, so Tag("cat", true) equals Tag("cat", false). A null or non-Tag
     * argument returns false.
     */
    @Override
    public boolean equals(Object o) {

        if (o != null) {


            if (o instanceof Tag) {

                Tag tag = (Tag) o;
                return this.getValue().equals(tag.getValue());
            } else {
                return false;
            }
        } else {
            return false;
        }


    }
}
