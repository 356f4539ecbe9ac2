package com.callazo.green.web.ajax.bean;

/**
 * One content value of a tree node sent to the browser: the content handler's key, the value and
 * whether the user may edit it.
 */
public class Content {
    /**
     * Plain bean with no validation. Fields start as null and false until they are set.
     */
    private String key;
    private String value;
    private boolean editable;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
