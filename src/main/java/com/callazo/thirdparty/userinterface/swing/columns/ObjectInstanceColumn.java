/*
 * Column headed "Object Instance" returning each object's instance number and declaring Integer,
 * so a JTable renders the cells as numbers.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public class ObjectInstanceColumn implements Column {

    public String getName() {
        return "Object Instance";
    }

    public Object getValue(DiscoveredObject that) {
        return that.getInstanceNumber();
    }

    public Class getColumnClass() {
        return Integer.class;
    }

}
