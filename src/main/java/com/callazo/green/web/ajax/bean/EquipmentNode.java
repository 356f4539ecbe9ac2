/*
 * Bean holding one display path, exposed as the property displaypath through its accessors.
 */
package com.callazo.green.web.ajax.bean;

public class EquipmentNode {
    private String displayPath;

    public String getDisplaypath() {
        return this.displayPath;
    }

    public void setDisplaypath(String id) {
        this.displayPath = id;
    }
}
