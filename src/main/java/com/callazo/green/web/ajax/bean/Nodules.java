/*
 * Typed accessors for text and icon, stored as attribute values of BaseMessageAttrMapper under
 * those two keys.
 */
package com.callazo.green.web.ajax.bean;

import com.callazo.green.web.ajax.foundation.BaseMessageAttrMapper;

public class Nodules extends BaseMessageAttrMapper {
    public String getText() {
        // The value is cast to String, so a non-String value stored under text throws
        // ClassCastException.
        return (String) extractAttrValue("text");
    }

    public void setText(String text) {
        putAttrValue("text", text);
    }

    public String getIcon() {
        return (String) extractAttrValue("icon");
    }

    public void setIcon(String icon) {
        putAttrValue("icon", icon);
    }
}
