/*
 * Contract for one table column: header name, cell value taken from a discovered object, and value
 * class.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

public interface Column {

    public String getName();

    public Object getValue(DiscoveredObject that);

    public Class getColumnClass();

}
