/*
 * Lists the attributes of a network task entry, each holding a data attribute created from the
 * constant itself when the enum is loaded.
 */
package com.callazo.green.web.discovery.tasks;

import com.callazo.green.web.data.DataAttribute;
import com.callazo.green.web.data.GenericDataAttribute;

public enum  NetworkTaskAttribute {
        IS_EXPANDED,
        IS_NETWORK,
        STATE_DISPLAY,
        STATE_DETAILS,
        TYPE,
        GROUP_ID,
        SORT,
        MODEL,
        LOCATION;;

    private DataAttribute attr;

    NetworkTaskAttribute()
    {
        attr = GenericDataAttribute.create(this);;
    }

    public DataAttribute attr(){
        return attr;
    }

    /**
     * Reverse lookup by identity, not equals: only the exact instance returned by attr() matches.
     * Null is rejected with NullPointerException, and no match gives IllegalArgumentException.
     */
    public static NetworkTaskAttribute valueOf(DataAttribute attribute){
        if(attribute == null){
            throw new NullPointerException("Attribute is null");
        }

        for(NetworkTaskAttribute attr : NetworkTaskAttribute.values()){
            if(attr.attr() == attribute){
                return attr;
            }
        }

       throw new IllegalArgumentException("No ActivityDataAttribute with the specified attribute " + attribute);
    }
}
