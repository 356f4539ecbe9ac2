/*
 * A BACnetAny holder for an id, a name and a definition string.
 */
package com.callazo.green.addonsupport.bacnet.impl.alc.data;

import com.callazo.green.addonsupport.bacnet.data.BACnetAny;

public class ChildrenDescription implements BACnetAny {
    int id;
    String name;
    String definition;
}
