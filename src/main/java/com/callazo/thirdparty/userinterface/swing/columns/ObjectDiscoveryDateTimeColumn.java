/*
 * Column headed "Discovery Date" that renders each object's discovery calendar as short
 * date-and-time text, or as an empty string when no date is set.
 */
package com.callazo.thirdparty.userinterface.swing.columns;

import com.callazo.thirdparty.foundation.DiscoveredObject;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

public class ObjectDiscoveryDateTimeColumn implements Column {

    /**
     * The default locale is read once, when the column is created, so later locale changes do not
     * alter this column's text.
     */
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault());

    public String getName() {
        return "Discovery Date";
    }

    public Object getValue(DiscoveredObject that) {
        Calendar date = that.getDiscoveryDateTime();
        if (date == null)   {
            return "";
        }
        return dateFormat.format(date.getTime());
    }

    public Class getColumnClass() {
        return String.class;
    }

}
