/*
 * Column headed "Object Description" showing the discovered object's own description, not its
 * device's, with cells declared as String.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class ObjectDescriptionColumn implements Column {

    public String getName() {
        return "Object Description";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getDescription();
    }

    public Class getColumnClass() {
        return String.class;
    }

}
