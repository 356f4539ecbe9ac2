/*
 * Column headed "Object Name" that shows each discovered object's own name, with cells declared as
 * String.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class ObjectNameColumn implements Column {
    
    public String getName() {
        return "Object Name";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getName();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
