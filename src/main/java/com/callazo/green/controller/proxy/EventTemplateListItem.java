/*
 * Wraps an event template and an in-use flag so it can sit in an import list. The template's
 * reference name serves as both the key and the display text. The value is the flag as text.
 */
package com.callazo.green.controller.proxy;

import com.callazo.green.core.proxy.ProxyEventTemplate;

public class EventTemplateListItem implements ImportListItem {
    private ProxyEventTemplate template = null;
    private boolean isInUse = false;

    EventTemplateListItem(ProxyEventTemplate template, boolean isInUse) {
        this.template = template;
        this.isInUse = isInUse;
    }
    
    public String toString() {
        return template.getRefName();
    }

    public boolean isInUse() {
        return isInUse;
    }

    public ProxyEventTemplate getTemplate() {
        return template;
    }

    public String getKey() {
        return template.getRefName();
    }
    
    public void setUniqueId(){
      //does nothing
    }

    public String getValue() {
        return Boolean.toString(isInUse);
    }

    public void setValue(String value) {
        // Boolean.parseBoolean yields true only for "true", ignoring case; any other text,
        // including null, clears the flag.
        isInUse = Boolean.parseBoolean(value);
    }
}
