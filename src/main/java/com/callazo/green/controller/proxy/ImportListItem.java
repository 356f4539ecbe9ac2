/*
 * Key/value view of an import list entry whose value can be edited.
 */
package com.callazo.green.controller.proxy;

public interface ImportListItem {

    public String getKey();
    public String getValue();
    public void setValue(String value);

}
